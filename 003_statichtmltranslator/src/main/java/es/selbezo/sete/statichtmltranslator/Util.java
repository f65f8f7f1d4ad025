/*
 * Reads a text file line by line and turns it into a key/value map or a list of values, splitting
 * each line at the first separator. Lines where the separator is missing or comes first (index 0)
 * are skipped. Each method reads the whole file through FileUtils.readLines, and the methods share
 * no state.
 */
package es.selbezo.sete.statichtmltranslator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class Util {

	public static Map<String,String> getMapWords(File f, String separator) throws IOException {
		Map<String,String>	words= new HashMap<String,String>();
		List<String> lines = FileUtils.readLines(f);
		int i;
		for (String line: lines) {
			i= line.indexOf(separator);
			if (i > 0) {
				String key = line.substring(0, i);
				String value = line.substring(i+separator.length());
				// A later line with the same key overwrites the earlier one. For example, "a=b=c"
				// with "=" gives key "a" and value "b=c".
				words.put(key, value);
			}
		}
		return words;
	}
	public static Map<String,String> getMapWordsGlosaDeInternacional(File f) throws IOException {
		int errores=0,repetidas=0;
		Map<String,String>	words= new HashMap<String,String>();
		List<String> lines = FileUtils.readLines(f);
		int i;
		for (String line: lines) {
			i= line.indexOf('\t');
			if (i > 0) {
				String key = line.substring(0, i).trim();
				String value = line.substring(i+1).trim();
				// Here the first occurrence of a key wins, and later duplicates are only counted.
				if (words.containsKey(key)) {
					repetidas++;
				} else {
					words.put(key, value);
				}
			} else {
				// The post-increment prints the count before adding, so the first bad line shows
				// as 0.
				System.out.println("Error: " + errores++ + " :" + line);
			}
		}
		System.out.println("Errores en getMapWordsGlosaDeInternacional: " + errores + " repetidas: " + repetidas);
		return words;
	}
	public static Map<String,String> getMapWords(File f, char separator) throws IOException {
		Map<String,String>	words= new HashMap<String,String>();
		List<String> lines = FileUtils.readLines(f);
		int i;
		for (String line: lines) {
			i= line.indexOf(separator);
			if (i > 0) {
				String key = line.substring(0, i);
				String value = line.substring(i+1);
				words.put(key, value);
			}
		}
		return words;
	}
	public static List<String> getWords(File f, char separator) throws IOException {
		List<String>	words= new ArrayList<String>();
		List<String> lines = FileUtils.readLines(f);
		int i;
		for (String line: lines) {
			i= line.indexOf(separator);
			if (i > 0) {
				String value = line.substring(i+1);
				// Keys are dropped, and values are deduplicated by a linear scan that keeps
				// first-seen order.
				if (!words.contains(value)) {
					words.add(value);
				}
			}
		}
		return words;
	}

}
