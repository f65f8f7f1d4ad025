/*
 * Converts a tree of static HTML pages in two passes that share the static words map. In
 * extraction mode, each eligible page is parsed with HtmlCleaner. NodeVisitor replaces the text of
 * selected tags and attributes with [Cadena.idNNNN] markers while words collects text-to-marker
 * pairs, and other files are copied byte for byte. saveWords then writes the full word list and a
 * filtered list still needing translation, using tables read through TableReader. In restore mode,
 * readWords first loads marker-to-text entries and applies corrections, patterns and known
 * translations; the same walk over the language folder then swaps each marker back for its text.
 */
package es.selbezo.sete.statichtmltranslator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlNode;
import org.htmlcleaner.PrettyHtmlSerializer;
import org.htmlcleaner.Serializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagNodeVisitor;

/**
 * Esta clase sera la responsable de obtener la lista de palabras a traducir de los ficheros HTML del procesto.
 *
 */
public class Translator {

	/**
	 * Counts files seen across all process calls, only to print progress; being static and never
	 * reset, it keeps growing across runs in the same JVM.
	 */
	private static int FILE_COUNTER = 0;

	private static final String EMPTY_STRING = "";
	private static final String NL_REMPLACE = "_$RN$_";
	private static final String NL_REMPLACE_1 = "_$N$_";

	//[Cadena.id0000]
	private static final String CADENA_PREFIX = "[Cadena.id";
	private static final String CADENA_SUFIX = "]";
	/**
	 * Matches one marker as built by nextEntry, e.g. "[Cadena.id0042]"; getWords uses it to find
	 * markers in restored text.
	 */
	private static final Pattern patron = Pattern.compile("\\[Cadena\\.id[0-9]+\\]");

	/**
	 * Tags whose own text and attributes are never rewritten; the traversal still enters their
	 * children.
	 */
	private static final String[] TO_IGNORE = new String[] { "body", "br", "form", "script", "head", "html", "link", "span", "table" };

	/**
	 * Both patterns are literal and case-insensitive, so "</BR>" and "<Br >" are rewritten too.
	 */
	private static final Pattern patternBr = Pattern.compile("</br>", Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
	private static final Pattern patternBr2 = Pattern.compile("<br >", Pattern.LITERAL | Pattern.CASE_INSENSITIVE);

	/**
	 * Shared integer format for marker numbers: at least four digits and no grouping, so 7 becomes
	 * "0007" and 12345 stays "12345".
	 */
	private static final NumberFormat NF = NumberFormat.getIntegerInstance();
	static {
		NF.setMinimumIntegerDigits(4);
		NF.setGroupingUsed(false);
	}

	private HtmlCleaner cleaner;
	private CleanerProperties properties;

	/**
	 * Static, so all Translator instances share it. During extraction it maps source text to its
	 * marker; after readWords in restore mode it maps marker to target text, the orientation
	 * getWords expects.
	 */
	private static final Map<String, String> words = new HashMap<String, String>();

	/**
	 * Element names listed, sorted, by printElementsNames.
	 */
	private Set<String> names = new HashSet<String>();

	private static Setting setting = Setting.getInstance();

	/**
	 * The output folder is deleted first so no stale pages survive. In restore mode the word table
	 * must be loaded before the walk because every marker lookup reads it; in extraction mode the
	 * lists are saved only after the walk has filled words.
	 */
	public void translate() throws Exception {
		FileUtils.deleteDirectory(setting.getFolderOut());

		File folderIn;

		if (setting.isRestore()) {
			readWords();
			folderIn = setting.getFolderLang();
		} else {
			folderIn = setting.getFolderIn();
		}

		long t1 = System.currentTimeMillis();
		process(folderIn, setting.getFolderOut());
		if (!setting.isRestore()) {
			saveWords();
		}

		long t2 = System.currentTimeMillis();

		// The elapsed milliseconds are shown as minutes and seconds, e.g. 125000 ms prints
		// "02:05".
		Date time = new Date(t2 - t1);
		DateFormat formatter = new SimpleDateFormat("mm:ss");

		Log.println("\nTiempo empleado: " + formatter.format(time) + " mm:ss");
	}

	/**
	 * Steps run in order: corrections replace wrong source texts, regex patterns rewrite whole
	 * matching texts, the English word file feeds TableCreator, and finally exact entries of the
	 * translations table replace texts. Each step sees the output of the earlier ones, so a
	 * corrected text can then match a pattern or a translation.
	 */
	private void readWords() throws IOException, SQLException {
		Map<String, String> idKeywords = Util.getMapWords(setting.getFileForAllWords(), ':');

		TableReader tableReader = new TableReader();

		/*Correccion de las palabras*/
		Map<String, String> corrections = tableReader.getCorrections();
		Map<String, String> usedCorrections = new HashMap<String, String>();

		// Corrections are keyed by the wrong text and matched against values; matches are gathered
		// first and applied afterwards.
		for (Map.Entry<String, String> entry : idKeywords.entrySet()) {
			if (corrections.containsKey(entry.getValue())) {
				usedCorrections.put(entry.getKey(), corrections.get(entry.getValue()));
			}
		}
		corrections.clear();

		for (Map.Entry<String, String> entry : usedCorrections.entrySet()) {
			if (usedCorrections.containsKey(entry.getKey())) {
				idKeywords.put(entry.getKey(), entry.getValue());
			}
		}
		usedCorrections.clear();

		/*
		 * Se comprabam el patron de las palabras. Las palabras cuyos patron coinsida
		 * no tiene la traviccion explicita, es el patron aplicado a la palabras. Patron
		 * tipo "^Ayuda(\w+\s)$" salida: "Help $1."
		 */
		Map<String, String> patterns = tableReader.getPatternsTranslations();

		// Each pattern must match the whole text; replaceFirst then applies its replacement with
		// group references, and texts changed by one pattern are what later patterns see.
		for (Map.Entry<String, String> entry : patterns.entrySet()) {
			Pattern p = Pattern.compile(entry.getKey());

			for (Map.Entry<String, String> entryWord : idKeywords.entrySet()) {
				Matcher m = p.matcher(entryWord.getValue());

				if (m.matches()) {
					String key = entryWord.getKey();

					String translated = entryWord.getValue().replaceFirst(entry.getKey(), entry.getValue());

					if (key != null) {
						idKeywords.put(key, translated);
					}
				}
			}
		}

		/*Contruir la tablas de translations*/
		TableCreator tc = new TableCreator();

		/*Creamos un Map con las palabras en espanol para cada palabra en ingles*/
		Map<String, String> words_en = Util.getMapWords(setting.getFileFor_En_Words(), ':');
		// Pairs each entry of the English word file with the current text for the same identifier;
		// an identifier missing from idKeywords yields a null value.
		Map<String, String> words_es = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : words_en.entrySet()) {
			words_es.put(entry.getKey(), idKeywords.get(entry.getKey()));
		}

		tc.addToTableTranslations(words_es, words_en);

		/*
		 * Se sustituyen las palabras que ya tienen traduccion.
		 */
		Set<String> usedTranslations = new HashSet<String>();
		Map<String, String> translations = tableReader.getTranslations();

		// Translations are keyed by the text as it stands after corrections and patterns.
		for (Map.Entry<String, String> entry : idKeywords.entrySet()) {
			if (translations.containsKey(entry.getValue())) {
				usedTranslations.add(entry.getKey());
			}
		}

		for (Iterator<String> it = usedTranslations.iterator(); it.hasNext();) {
			String idWord = it.next();

			String word = idKeywords.get(idWord);
			String en_word = translations.get(word);

			if (en_word != null) {
				idKeywords.put(idWord, en_word);
			} else {
				System.out.println("Error No se encuentra la traduccion de: " + word);
			}
		}

		usedTranslations.clear();

		// The shared table is replaced as a whole under its lock, the same lock getWords holds
		// while reading it.
		synchronized (words) {
			words.clear();
			words.putAll(idKeywords);
		}

	}

	/**
	 * Mirrors fIn into fOut recursively: a folder becomes a folder of the same name, an eligible
	 * page is rewritten by processFile and any other file is copied unchanged. A folder that
	 * cannot be created is only logged and the walk continues.
	 */
	public void process(File fIn, File fOut) throws Exception {

		if (fIn.isDirectory()) {
			// Before a new folder line, closes the previous progress line with the running count.
			if (FILE_COUNTER > 0) {
				Log.print(" " + FILE_COUNTER);
			}
			Log.println("\nProcesando:\t" + fIn.getAbsolutePath());

			if (!fOut.exists()) {
				if (!fOut.mkdir()) {
					Log.println("No se pudo crear la carpeta: " + fOut.getAbsolutePath());
				}
			}
			File[] files = fIn.listFiles();

			for (int i = 0; i < files.length; i++) {
				File fi = files[i];
				File fo = new File(fOut, fi.getName());
				process(fi, fo);
			}
		} else {
			FILE_COUNTER++;

			// One dot per file, and the running total every hundred files, e.g. the 200th file
			// prints " 200." and ends the line.
			if (FILE_COUNTER % 100 == 0) {
				Log.print(" " + FILE_COUNTER);
				Log.println(".");
			} else {
				Log.print(".");
			}

			if (isProcesable(fIn)) {
				processFile(fIn, fOut);
			} else {
				binaryCopy(fIn, fOut);
			}
		}
	}

	/**
	 * Con esta función eliminamos los ficheros que no se tiene que procesar y copiamos como binario.
	 * 
	 * @param f
	 * @return <code>True<code> si el fiechero se tiene que procesar.
	 */
	private boolean isProcesable(File f) {
		String[] names;
		String name = f.getName().toLowerCase();

		// Names are compared in lower case. A name ending in "html" is eligible only with one of
		// three prefixes, e.g. "Home.HTML" yes and "index.html" no. A name ending in "htm" is
		// eligible unless it or a folder above it starts with a listed prefix, so
		// "ayuda/index.htm" is copied unchanged.
		if (name.endsWith("html")) {
			return name.startsWith("jrubik") || name.startsWith("home") || name.startsWith("mapa");
		} else if (name.endsWith("htm")) {
			names = new String[] { "ayuda", "doc", "metodologia", "metod", "pr" };
			return !parentContains(f, names);
		} else {
			return false;
		}
	}

	/**
	 * True as soon as any prefix matches f or one of its ancestors below the processed root.
	 */
	boolean parentContains(File f, String[] names) {
		for (int i = 0; i < names.length; i++) {
			if (parentContains(f, names[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tests the prefix against f's own name first, then repeats on each parent; a path that does
	 * not exist stops the walk with false.
	 */
	boolean parentContains(File f, String name) {
		if (f != null && f.exists()) {
			if (f.getName().toLowerCase().startsWith(name)) {
				return true;
			}

			File fParent = f.getParentFile();
			// The walk stops below the folder being processed (the _lang folder when restoring),
			// so that folder's own name is never tested. File.equals compares paths, not canonical
			// files.
			if (!fParent.equals(setting.isRestore() ? setting.getFolderLang() : setting.getFolderIn())) {
				return parentContains(f.getParentFile(), name);
			}
		}

		return false;
	}

	/**
	 * Copies src to des in 1 KB chunks, overwriting des. Both streams are closed in finally even
	 * when the copy fails; errors while closing are ignored so they cannot replace the copy's own
	 * exception.
	 */
	public final void binaryCopy(File src, File des) throws IOException {
		byte[] bytes = new byte[1024];

		InputStream istream = null;
		OutputStream ostream = null;

		try {
			istream = new FileInputStream(src);
			ostream = new FileOutputStream(des);

			int count;
			while ((count = istream.read(bytes)) != -1) {
				ostream.write(bytes, 0, count);
			}
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
				}
			}

			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Parses the page after preProcess, lets NodeVisitor rewrite the tree in place and writes it
	 * with the pretty serializer in ISO-8859-1. The cleaner and its properties are made once per
	 * Translator and reused for every page. Comments are dropped and the doctype is kept; the
	 * cleaner does not translate entities, because the visitor unescapes and escapes text itself.
	 */
	public void processFile(File fIn, File fOut) throws Exception {

		if (cleaner == null) {
			cleaner = new HtmlCleaner();

			properties = cleaner.getProperties();
			properties.setAdvancedXmlEscape(false);
			properties.setTranslateSpecialEntities(false);
			properties.setOmitComments(true);
			properties.setOmitDoctypeDeclaration(false);
		}

		TagNode node = cleaner.clean(preProcess(fIn));
		node.traverse(new NodeVisitor());

		Serializer serializer = new PrettyHtmlSerializer(cleaner.getProperties());
		serializer.writeToFile(node, fOut.getAbsolutePath(), "ISO-8859-1");
	}

	/**
	 * Reads the whole file into memory with the platform default charset, rewrites the two break
	 * forms as "<br/>" line by line and rejoins lines with "\n", so CR LF endings become LF. The
	 * file stream is closed before returning, and the returned reader works on the in-memory copy.
	 */
	private Reader preProcess(File file) throws IOException {
		String line;

		InputStream instream = new FileInputStream(file);

		try {
			InputStreamReader inputStreamReader = new InputStreamReader(instream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuilder sb = new StringBuilder(100000);

			while ((line = bufferedReader.readLine()) != null) {

				line = patternBr.matcher(line).replaceAll("<br/>");
				line = patternBr2.matcher(line).replaceAll("<br/>");
				sb.append(line);
				sb.append("\n");
			}
			return new BufferedReader(new StringReader(sb.toString()));
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				instream.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Both steps work on the same sorted map; saveWordsForTranslate removes entries from it, so it
	 * must run after saveAllWords has written the full list.
	 */
	public void saveWords() throws IOException, SQLException {
		Map<String, String> wordsSorted = saveAllWords();

		saveWordsForTranslate(wordsSorted);
	}

	/**
	 * Guarda todas las palabras en el fichero de palabras.
	 * 
	 * @return Las palabras en un <code>TreeMap</code>.
	 * @throws IOException
	 */
	private Map<String, String> saveAllWords() throws IOException {

		// Sorted by source text, so the files list words alphabetically; each line is written as
		// "marker:text".
		Map<String, String> wordsSorted = new TreeMap<String, String>(words);

		if (!setting.getFolderWords().exists()) {
			setting.getFolderWords().mkdir();
		}

		File fOut = setting.getFileForAllWords();

		FileWriter fw = new FileWriter(fOut);

		for (Map.Entry<String, String> entry : wordsSorted.entrySet()) {
			fw.append(entry.getValue() + ":" + entry.getKey() + "\n");
		}

		fw.flush();

		fw.close();

		// In debug mode, words_en.txt gets every line with the text wrapped as "EN_text_EN", in
		// the same "marker:text" format.
		if (setting.isDebugMode()) {
			// for traslator
			File fOut2 = new File(setting.getFolderWords(), "words_en.txt");

			fw = new FileWriter(fOut2);

			for (Map.Entry<String, String> entry : wordsSorted.entrySet()) {
				fw.append(entry.getValue() + ":EN_" + entry.getKey() + "_EN\n");
			}

			fw.flush();

			fw.close();
		}

		return wordsSorted;
	}

	/**
	 * Guarda en un fichero las palabras que se tiene que traducir.
	 * 
	 * @param wordsSorted
	 *           Ordenada alfabéticamente
	 * @throws IOException
	 */
	private void saveWordsForTranslate(Map<String, String> wordsSorted) throws IOException, SQLException {

		// Filters the sorted map down to texts still lacking a translation and writes them as
		// "marker:text". Corrections run first and rename texts, so the no-translation list, the
		// translations table and the patterns are all checked against corrected texts.
		System.out.println();

		if (!setting.getFolderWords().exists()) {
			setting.getFolderWords().mkdir();
		}

		TableReader tableReader = new TableReader();

		/*Correccion de las palabras*/
		Map<String, String> corrections = tableReader.getCorrections();
		Set<String> usedCorrections = new HashSet<String>();

		// Matches are collected first because adding or removing keys while iterating the TreeMap
		// would throw ConcurrentModificationException.
		for (Map.Entry<String, String> entry : wordsSorted.entrySet()) {
			if (corrections.containsKey(entry.getKey())) {
				usedCorrections.add(entry.getKey());
			}
		}

		for (Iterator<String> it = usedCorrections.iterator(); it.hasNext();) {
			String correction = it.next();
			String idWord = wordsSorted.get(correction);
			String wordOk = corrections.get(correction);

			// The corrected text takes the wrong text's marker; if the corrected text was already
			// a key, its previous marker is overwritten.
			wordsSorted.remove(correction);

			wordsSorted.put(wordOk, idWord);
		}

		usedCorrections.clear();

		/*
		 * Se eliminan de la palabras las que no tiene traviccion.
		 */
		for (Iterator<String> it = tableReader.getNoTranslations().iterator(); it.hasNext();) {
			String word = it.next();

			if (wordsSorted.containsKey(word)) {
				System.out.println("Eliminando sin traduccion->" + word);
				if (wordsSorted.remove(word) == null) {
					System.out.println("Fallo Eliminando->" + word);
				}
			}
		}

		/*
		 * Se eliminan de la palabras las que ya tiene traviccion.
		 */
		Set<String> usedTranslations = new HashSet<String>();
		Map<String, String> translations = tableReader.getTranslations();

		// Already translated texts are only queued here and removed after the pattern scan.
		for (Map.Entry<String, String> entry : wordsSorted.entrySet()) {
			if (translations.containsKey(entry.getKey())) {
				System.out.println("Eliminando ya esta traducida->" + entry.getKey());
				usedTranslations.add(entry.getKey());
			}
		}

		/*
		 * Se comprabam el patron de las palabras. Las palabras cuyos patron coinsida no
		 * tiene la traviccion explicita, es el patron aplicado a la palabras. Patron
		 * tipo "^Ayuda(\w+\s)$" salida: "Help $1."
		 */
		Map<String, String> patterns = tableReader.getPatternsTranslations();

		// Any text fully matched by a pattern is also queued for removal; the replaceAll result is
		// only printed, and nothing is stored.
		for (Map.Entry<String, String> entry : patterns.entrySet()) {
			Pattern p = Pattern.compile(entry.getKey());

			for (Map.Entry<String, String> entryWord : wordsSorted.entrySet()) {
				Matcher m = p.matcher(entryWord.getKey());

				if (m.matches()) {
					String key = entryWord.getKey();

					if (!usedTranslations.contains(key)) {
						System.out.println("Eliminando por patron= '" + entry.getKey() + "' -> '" + key + "' traducida por: " + key.replaceAll(entry.getKey(), entry.getValue()));
						usedTranslations.add(key);
					}

				}
			}
		}

		// All queued texts are removed after both scans, outside any iteration of the map.
		for (Iterator<String> it = usedTranslations.iterator(); it.hasNext();) {
			String word = it.next();
			wordsSorted.remove(word);
		}

		usedTranslations.clear();

		File fOut = setting.getFileForTranslateWords();

		FileWriter fw = new FileWriter(fOut);

		for (Map.Entry<String, String> entry : wordsSorted.entrySet()) {
			fw.append(entry.getValue() + ":" + entry.getKey() + "\n");

		}

		fw.flush();

		fw.close();
	}

	public static void close() {
		Log.close();
	}

	/**
	 * Escribe en el log las palabras a traducir con sus identificadores.
	 */
	private void printWordsToTranslate() {
		// Inverts words into a map sorted by its values, so with the extraction orientation it
		// logs "marker:text" lines in marker order.
		synchronized (words) {

			Log.println("******************** Pa traducir ************");
			Map<String, String> wordsSort = new TreeMap<String, String>();

			for (Map.Entry<String, String> entry : words.entrySet()) {
				wordsSort.put(entry.getValue(), entry.getKey());
			}

			for (Map.Entry<String, String> entry : wordsSort.entrySet()) {
				Log.println(entry.getKey() + ":" + entry.getValue());
			}

			Log.println("Total palabras: " + words.size());
			Log.println("Resultado en: " + setting.getFolderOut().getAbsolutePath());
			Log.println("******************** En Pa traducir ************\n\n\n\n");
		}
	}

	public void printElementsNames() {
		Log.println("******************* Nobres de los distitos Elementos *******************");
		// Copies the set before sorting so the set itself is left as is.
		List<String> namesSort = new ArrayList<String>(names);
		Collections.sort(namesSort);
		for (String name : namesSort) {
			Log.println(name);
		}
		Log.println("******************* Fin Nobres de los distitos Elementos *******************");
	}

	/**
	 * Esta clase sera la responsable de parsear los nodos.
	 * 
	 *
	 */
	class NodeVisitor implements TagNodeVisitor {

		/**
		 * Always returns true, so HtmlCleaner keeps walking into the children of every tag,
		 * ignored ones included. Each handler only rewrites direct text children of its own tag,
		 * or named attributes, so text placed directly inside an ignored tag such as span is left
		 * untouched. Anchors also get alt and title; images get only alt.
		 */
		public boolean visit(TagNode tagNode, HtmlNode htmlNode) {
			if (htmlNode instanceof TagNode) {
				TagNode tagnode = (TagNode) htmlNode;

				if (ignore(tagnode)) {
					return true;
				}

				String tagname = tagnode.getName().toLowerCase();
				if ("a".equals(tagname)) {
					translateTextContent(tagnode);
					translateAttribute(tagnode, "alt");
					translateAttribute(tagnode, "title");
				} else if ("div".equals(tagname)) {
					translateTextContent(tagnode);
				} else if ("h1".equals(tagname) || "h2".equals(tagname) || "h3".equals(tagname)) {
					translateTextContent(tagnode);
				} else if ("img".equals(tagname)) {
					translateAttribute(tagnode, "alt");
				} else if ("li".equals(tagname)) {
					translateTextContent(tagnode);
				} else if ("meta".equals(tagname)) {
					// Meta tags with http-equiv are skipped, so values such as a content type are
					// not turned into markers.
					if (tagnode.getAttributeByName("http-equiv") != null) {
						return true;
					}

					translateAttribute(tagnode, "content");
				} else if ("title".equals(tagname)) {
					translateTextContent(tagnode);
				} else if ("td".equals(tagname)) {
					translateTextCellContent(tagnode);
				} else if ("th".equals(tagname)) {
					translateTextContent(tagnode);
				} else if ("ul".equals(tagname)) {
					translateTextContent(tagnode);
				}
			}

			return true;
		}

		/**
		 * getText includes descendant text, so the check only skips tags with no visible text at
		 * all. Each direct text child is replaced at the same index. In extraction, entities are
		 * unescaped and the text becomes markers; in restore, markers become target text, which is
		 * then escaped. In extraction, text already starting with the marker prefix is left alone
		 * so it is not tokenized again.
		 */
		private void translateTextContent(TagNode tagnode) {
			String textContent = tagnode.getText().toString();

			if (textContent.trim().length() > 0) {
				List<?> hijos = tagnode.getChildren();

				for (int i = 0; i < hijos.size(); i++) {
					Object o = hijos.get(i);

					if (o instanceof ContentNode) {
						ContentNode cn = (ContentNode) o;
						String cnText = cn.getContent().toString();

						if (setting.isRestore() || !cnText.startsWith(CADENA_PREFIX)) {
							tagnode.removeChild(cn);

							if (setting.isRestore()) {
								cnText = StringEscapeUtils.escapeHtml(getWords(cnText));
								cn = new ContentNode(cnText);
							} else {
								cnText = StringEscapeUtils.unescapeHtml(cnText);
								cnText = addWords(cnText);
								cn = new ContentNode(cnText);
							}

							tagnode.insertChild(i, cn);
						}
					}
				}
			}
		}

		/**
		 * Same as translateTextContent, except that in restore mode a cell holding only a number
		 * has its separators swapped instead of being looked up. Such cells keep their digits
		 * during extraction, since addWord leaves text without letters unchanged.
		 */
		private void translateTextCellContent(TagNode tagnode) {
			String textContent = tagnode.getText().toString();

			if (textContent.trim().length() > 0) {
				List<?> hijos = tagnode.getChildren();

				for (int i = 0; i < hijos.size(); i++) {
					Object o = hijos.get(i);

					if (o instanceof ContentNode) {
						ContentNode cn = (ContentNode) o;

						String cnText = cn.getContent().toString();

						if (setting.isRestore() || !cnText.startsWith(CADENA_PREFIX)) {
							tagnode.removeChild(cn);

							if (setting.isRestore()) {
								if (isNumericContent(cnText)) {
									cnText = translateNumberToEn(cnText);
									cn = new ContentNode(cnText);

								} else {
									cnText = StringEscapeUtils.escapeHtml(getWords(cnText));
									cn = new ContentNode(cnText);
								}
							} else {
								cnText = StringEscapeUtils.unescapeHtml(cnText);
								cnText = addWords(cnText);
								cn = new ContentNode(cnText);
							}

							tagnode.insertChild(i, cn);
						}
					}
				}
			}
		}

		/**
		 * Swaps comma and period, e.g. "1.234,5" becomes "1,234.5"; every other character,
		 * including '%', is kept.
		 */
		private String translateNumberToEn(String str) {
			StringBuilder sb = new StringBuilder();
			int size = str.length();
			for (int i = 0; i < size; i++) {
				char c = str.charAt(i);

				if (c == ',') {
					sb.append('.');
				} else if (c == '.') {
					sb.append(',');
				} else {
					sb.append(c);
				}
			}

			return sb.toString();
		}

		/**
		 * Trims first; true only for non-empty text made of digits, '%', '.' and ','. "12,5 %" is
		 * false because of the inner space, and blank text is false.
		 */
		private boolean isNumericContent(String str) {
			str = str.trim();
			int size = str.length();
			boolean result = size > 0;

			for (int i = 0; i < size; i++) {
				char c = str.charAt(i);

				if (!Character.isDigit(c) && c != '%' && c != '.' && c != ',') { return false; }
			}

			return result;
		}

		/**
		 * An absent attribute is left as is; an empty one goes through addWords or getWords and
		 * comes back empty.
		 */
		private void translateAttribute(TagNode tagnode, String name) {
			String valor = tagnode.getAttributeByName(name);

			if (valor != null) {
				if (setting.isRestore()) {
					valor = StringEscapeUtils.escapeHtml(getWords(valor));
					tagnode.setAttribute(name, valor);
				} else {
					valor = addWords(StringEscapeUtils.unescapeHtml(valor));
					tagnode.setAttribute(name, valor);
				}
			}
		}

		/**
		 * The tag name is lowercased before matching the list, so "BODY" is ignored like "body".
		 */
		private boolean ignore(HtmlNode htmlNode) {
			if (htmlNode instanceof TagNode) {
				TagNode tagNode = (TagNode) htmlNode;

				for (int i = 0; i < TO_IGNORE.length; i++) {
					if (TO_IGNORE[i].equals(tagNode.getName().toLowerCase())) { return true; }
				}
			}

			return false;
		}

		/**
		 * Cambia el contenido de las cadenas por una referencia a las cadenas.
		 * 
		 * @param textContent
		 * @return el texto con los identificadores en lugar de las palabras.
		 */
		private String addWords(String textContent) {
			// Delimiters are returned as tokens, and every one-character token is copied verbatim,
			// which also leaves single letters such as "y" untranslated. Spaces are not
			// delimiters, so "Nombre: Juan (jefe)" gives "Nombre", ":", " Juan ", "(", "jefe",
			// ")", and addWord moves the spaces around "Juan" outside the marker.
			StringBuilder sb = new StringBuilder();
			String delimiters = ":\t\n\r,()";

			StringTokenizer st = new StringTokenizer(textContent, delimiters, true);

			while (st.hasMoreTokens()) {
				String part = st.nextToken();

				if (part.length() == 1) {
					sb.append(part);
				} else {
					sb.append(addWord(part));
				}
			}

			return sb.toString();
		}

		/**
		 * Remplaza los identificadores por las palabras en la lengua destino.
		 * 
		 * @param textContent
		 * @return el texto con las palabras en lugar de los identificadores.
		 */
		private String getWords(String textContent) {

			// For each marker found, all literal occurrences are replaced with the stored text;
			// quoteReplacement keeps '$' and '\' in translations literal. An unknown marker is
			// logged and left in the text. The matcher scans the original string, so a repeated
			// marker is found again, but its replaceAll then changes nothing.
			synchronized (words) {
				String text = textContent;

				Matcher matcher = patron.matcher(text);

				while (matcher.find()) {
					String key = matcher.group();

					Pattern pKey = Pattern.compile(key, Pattern.LITERAL);

					Matcher matcherKey = pKey.matcher(text);
					String remplacement = words.get(key);

					if (remplacement == null) {
						Log.println("No se encontro la clave: " + key);
						remplacement = key;
					}
					text = matcherKey.replaceAll(Matcher.quoteReplacement(remplacement));
				}

				return text;
			}
		}

		/**
		 * Esta funieon guarda la cadena en un hashtable y pone en su lugar un
		 * identificador de la forma [Cadena.idNNNN].
		 * 
		 * @param texto
		 * @return el texto con el identificador en lugar de la cadena.
		 */
		private String addWord(String texto) {
			// Returns text without letters unchanged. Otherwise everything before the first letter
			// becomes the prefix, and everything after the last letter, or after a period that
			// follows a letter, becomes the suffix; only the middle is stored. For "  Hola mundo.
			// " the prefix is "  ", the stored text "Hola mundo." and the suffix " ". A known text
			// reuses its marker, so equal texts share one identifier.
			synchronized (words) {
				String text = texto;

				if (!containsText(text)) {
					return text;
				}

				String prefix = EMPTY_STRING;
				String sufix = EMPTY_STRING;

				for (int i = 0; i < text.length(); i++) {

					if (Character.isLetter(text.charAt(i))) {
						prefix = text.substring(0, i);
						text = text.substring(i, text.length());
						break;
					}
				}

				for (int i = text.length() - 1; i > -1; i--) {
					if (isValidLetter(text, i)) {
						sufix = text.substring(i + 1, text.length());
						text = text.substring(0, i + 1);
						break;
					}
				}

				text = text.replaceAll("\r\n", NL_REMPLACE);
				text = text.replaceAll("\n", NL_REMPLACE_1);

				String id;

				if (words.containsKey(text)) {
					id = words.get(text);
				} else {
					id = nextEntry();
					words.put(text, id);
				}

				return prefix + id + sufix;
			}
		}

		/**
		 * A period counts only right after a letter: for "Pág. 3." the scan skips the final
		 * period, '3' and the space, and stops at the period after 'g', leaving " 3." as suffix.
		 */
		private boolean isValidLetter(String text, int i) {
			char c = text.charAt(i);

			if (Character.isLetter(c)) {
				return true;
			} else if (c == '.' && i > 0) {
				return Character.isLetter(text.charAt(i - 1));
			} else {
				return false;
			}
		}

		/**
		 * The number is the current table size, and addWord only ever adds an entry after calling
		 * this, so successive new texts get "[Cadena.id0000]", "[Cadena.id0001]" and so on.
		 */
		private String nextEntry() {
			synchronized (words) {
				return CADENA_PREFIX + NF.format(words.size()) + CADENA_SUFIX;
			}
		}

		/**
		 * Null or blank gives false; otherwise true when any letter is present, so "123,45" or
		 * "--" are never stored.
		 */
		private boolean containsText(String s) {
			if (s == null || s.trim().length() == 0) { return false; }

			for (char c : s.trim().toCharArray()) {
				if (Character.isLetter(c)) { return true; }
			}

			return false;
		}

	}
}
