/*
 * Runs Translator.processFile in the same JVM in extract and restore modes, and checks the id
 * rules, the number format switch and unknown ids. Also tests Util.getMapWords parsing,
 * StringNormalizer encoding, how Setting derives folders from the input folder, and
 * JDBCBase.escape.
 */
package es.selbezo.sete.statichtmltranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.selbezo.sete.statichtmltranslator.db.JDBCBase;

public class RulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String processFile(String html, boolean restore) throws Exception {
		// The restore flag lives in the Setting singleton and stays set after the call.
		Setting.getInstance().setRestore(restore);
		File in = tmp.newFile();
		File out = tmp.newFile();
		FileUtils.writeStringToFile(in, html, "ISO-8859-1");
		new Translator().processFile(in, out);
		return FileUtils.readFileToString(out, "ISO-8859-1");
	}

	@Test
	public void extractGivesOneIdPerTextAndKeepsAffixes() throws Exception {
		// The same text in div and li must get the same id. The leading "1. " stays outside the
		// id, while a lone short word and a number are not replaced.
		String out = processFile("<html><body><div>Casa blanca</div><li>Casa blanca</li>"
				+ "<div> 1. Ayuda general. </div><div>y</div><div>12,5</div></body></html>", false);
		Matcher m = Pattern.compile("<div>(\\[Cadena\\.id\\d{4,}\\])</div>").matcher(out);
		assertTrue(out, m.find());
		assertTrue(out, out.contains("<li>" + m.group(1) + "</li>"));
		assertTrue(out, Pattern.compile("<div>\\s*1\\. \\[Cadena\\.id\\d{4,}\\]\\s*</div>").matcher(out).find());
		assertTrue(out, out.contains("<div>y</div>"));
		assertTrue(out, out.contains("<div>12,5</div>"));
	}

	@Test
	public void restoreSwitchesNumbersAndKeepsUnknownIds() throws Exception {
		// In restore mode 1.234,56 becomes 1,234.56 and 12,5% becomes 12.5%. An id missing from
		// the translations is written unchanged.
		String out = processFile("<html><body><table><tr><td>1.234,56</td><td>12,5%</td>"
				+ "<td>[Cadena.id9999]</td></tr></table></body></html>", true);
		assertTrue(out, out.contains("<td>1,234.56</td>"));
		assertTrue(out, out.contains("<td>12.5%</td>"));
		assertTrue(out, out.contains("<td>[Cadena.id9999]</td>"));
	}

	@Test
	public void mapWordsSplitsOnFirstSeparator() throws Exception {
		File f = tmp.newFile();
		// a::b::c splits at the first separator into a → b::c. An empty key and a line without a
		// separator are dropped, and for the repeated key x the later value 2 wins, leaving 2
		// entries.
		FileUtils.writeStringToFile(f, "a::b::c\n::sinclave\nsinseparador\nx::1\nx::2\n", "UTF-8");
		Map<String, String> m = Util.getMapWords(f, "::");
		assertEquals(2, m.size());
		assertEquals("b::c", m.get("a"));
		assertEquals("2", m.get("x"));
	}

	@Test
	public void normalizerEncodesAndDecodesSpanishLetters() {
		// ñ and Á become entities, an existing entity is left alone and <br /> becomes <br/>.
		// removeAcutes turns the entities back into letters.
		assertEquals("a&ntilde;o &Aacute;rbol &uuml;<br/>", StringNormalizer.toHtml("año Árbol &uuml;<br />"));
		assertEquals("año Árbol ü", StringNormalizer.removeAcutes(StringNormalizer.toHtml("año Árbol ü")));
	}

	@Test
	public void settingDerivesFoldersFromInput() {
		Setting s = Setting.getInstance();
		// With folderOut null and restore on, the output folder is derived as irpf_en. It keeps
		// that value after restore is switched off, until folderOut is reset to null, after which
		// irpf_lang is derived.
		s.setFolderIn(new File("/data/irpf"));
		s.setFolderOut(null);
		s.setFolderWords(null);
		s.setRestore(true);
		assertEquals(new File("/data/irpf_en"), s.getFolderOut());
		s.setRestore(false);
		assertEquals(new File("/data/irpf_en"), s.getFolderOut());
		assertEquals(new File("/data/irpf_words/words_en.txt"), s.getFileFor_En_Words());
		s.setFolderOut(null);
		assertEquals(new File("/data/irpf_lang"), s.getFolderOut());
	}

	@Test
	public void escapeQuotesAndBackslashes() {
		// The input is a'b\ and the output is a\'b\\: each quote and each backslash gets a
		// backslash in front.
		assertEquals("a\\'b\\\\", new JDBCBase() {}.escape("a'b\\"));
	}
}
