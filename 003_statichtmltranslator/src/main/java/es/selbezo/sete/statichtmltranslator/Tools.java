/*
 * Command-line helper that builds the list of words to translate from a text file, using the
 * corrections and no-translation tables read through TableReader. It also counts matches against a
 * tab-separated glossary file and writes the sorted result plus two case-related lists. Lists are
 * deduplicated with contains, which scans the whole list on every check.
 */
package es.selbezo.sete.statichtmltranslator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class Tools {
	private Tools() {
	}

	public static void main(String[] args) {

		File fNewWords = new File("words_2.txt");
		File out = new File("all_words.txt");
		// An instance is needed because IgnoreCaseComparator is an inner class and can only be
		// created from a Tools instance.
		new Tools().createAllWordsToTranslate(fNewWords, out);

	}

	/**
	 * Builds a deduplicated word list from fNewWords, applies corrections, drops words listed as
	 * untranslatable, and writes it sorted case-insensitively to out. Lowercase forms and case
	 * variants go to two extra files. Exceptions are printed, not rethrown.
	 */
	private void createAllWordsToTranslate(File fNewWords, File out) {
		try {
			TableReader tableReader = new TableReader();
			List<String> allWords = new ArrayList<String>(5000);
			List<String> wordsInFileAll = Util.getWords(fNewWords, ':');
			for (String word : wordsInFileAll) {
				// Keeps only the first occurrence of each word, so each later remove deletes the
				// single copy.
				if (!allWords.contains(word))
					allWords.add(word);
			}
			Map<String, String> corrections = tableReader.getCorrections();
			for (Map.Entry<String, String> entry : corrections.entrySet()) {
				if (allWords.contains(entry.getKey())) {
					System.out.println("removed bad: " + entry.getKey());
					allWords.remove(entry.getKey());
					// A correction only adds its replacement when the bad word was present and the
					// replacement is not already listed.
					if (!allWords.contains(entry.getValue())) {
						System.out.println("added: " + entry.getValue());
						allWords.add(entry.getValue());
					}
				}
			}
			// This clears the same map the reader cached, so calling getCorrections again on this
			// reader would return the empty map without rereading it.
			corrections.clear();
			Set<String> no_translation = tableReader.getNoTranslations();
			for (Iterator<String> it = no_translation.iterator(); it.hasNext();) {
				String next = it.next();
				if (allWords.contains(next)) {
					System.out.println("removeed no translates: " + next);
					allWords.remove(next);
				}
			}
			no_translation.clear();
			List<String> all_glosa_de_internacional = FileUtils
					.readLines(new File("glosa_de_internacional.txt"));
			List<String> glosa_de_internacional = new ArrayList<String>(
					all_glosa_de_internacional.size());
			for (String line : all_glosa_de_internacional) {
				String[] parts = line.split("\t");
				// Only lines with exactly one tab are used. For example, "casa\thouse" contributes
				// "casa", while lines with no tab or two tabs are skipped.
				if (parts.length != 2)
					continue;
				if (!glosa_de_internacional.contains(parts[0].trim()))
					glosa_de_internacional.add(parts[0].trim());
			}
			System.out.println("glosa_de_internacional size: "
					+ glosa_de_internacional.size());
			int contenidasEnInternacional = 0;
			for (String glosaWord : glosa_de_internacional) {
				if (allWords.contains(glosaWord)) {
					System.out.println("Internacional: " + glosaWord);
					contenidasEnInternacional++;
				}
			}
			System.out
					.println("Total palabras contenidas en glosarion de Internacional: "
							+ contenidasEnInternacional);
			// Collections.sort is stable, so words equal ignoring case, such as "Casa" and "casa",
			// keep their order from allWords. That order decides which spelling the loop below
			// treats as first.
			Collections.sort(allWords, new IgnoreCaseComparator());
			FileUtils.writeLines(out, allWords);

			List<String> allWordsLowerCase = new ArrayList<String>(
					allWords.size());
			List<String> repeatedWords = new ArrayList<String>();
			for (String w : allWords) {
				// Keeps the first spelling per lowercase form. For ["Casa", "casa"],
				// allWordsLowerCase gets "casa" and repeatedWords gets "casa".
				if (!allWordsLowerCase.contains(w.toLowerCase()))
					allWordsLowerCase.add(w.toLowerCase());
				else
					repeatedWords.add(w);
			}
			FileUtils.writeLines(new File("all_words_lowerCase.txt"),
					allWordsLowerCase);
			FileUtils.writeLines(new File("all_words_repetidas.txt"),
					repeatedWords);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	class IgnoreCaseComparator implements Comparator<String> {
		@Override
		public int compare(final String o1, final String o2) {
			// Compares the lowercased forms. For example, "apple" sorts before "Banana" because
			// "apple" is less than "banana".
			return o1.toLowerCase().compareTo(o2.toLowerCase());
		}
	}

}
