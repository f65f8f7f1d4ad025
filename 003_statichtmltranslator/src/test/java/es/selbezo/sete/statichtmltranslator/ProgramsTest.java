/*
 * Runs the translator programs Main, TableCreator and Tools as separate JVMs in a temporary
 * working folder, against the database at translator.url. seed creates the tables and adds one row
 * each for a correction, a no-translation, a translation and a pattern. removeRows deletes those
 * rows and the ones the runs add, before seeding and after every test. extractThenRestore runs
 * Main twice: first to replace texts by ids and write word lists, then with -i to write the
 * English pages from words_en.txt.
 */
package es.selbezo.sete.statichtmltranslator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.selbezo.sete.statichtmltranslator.db.JDBCBase;

/**
 * Each program started from its main in a working folder, against the MariaDB of
 * this machine (translator.url).
 */
public class ProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds one text per seeded rule (correction, no-translation, translation, pattern), plus an
	 * entity in the title and a number in Spanish format.
	 */
	private static final String HOME = "<html><head><title>Estad&iacute;stica de prueba</title></head><body>"
			+ "<h1>Resultados por comunidad</h1><div>Ayuda generalx</div>"
			+ "<table><tr><th>Comunidadx</th><th>Importe mediox</th></tr>"
			+ "<tr><td>Ceutax</td><td>1.234,56</td></tr></table>"
			+ "<a href=\"x.html\" title=\"Ir al mapa\">Plano del sitiox</a></body></html>";

	/** Plain SQL on the translator's database, through its own connection. */
	static class Db extends JDBCBase {
		/**
		 * Runs all statements as one batch through JDBCBase's own connection.
		 */
		void sql(String... statements) throws Exception {
			writeBatch(Arrays.asList(statements));
		}
	}

	/**
	 * Builds java -Dtranslator.url=... -cp <classpath> main args. For args {"-e","irpf"}, all has
	 * 7 slots: the main class goes to slot 4 and the args follow from slot 5. Output and errors go
	 * to out.txt in dir, and the result is the exit code.
	 */
	private int run(File dir, String main, String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-Dtranslator.url=" + System.getProperty("translator.url");
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		String[] all = Arrays.copyOf(cmd, cmd.length + 1);
		all[4] = main;
		System.arraycopy(args, 0, all, 5, args.length);
		Process p = new ProcessBuilder(all).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		return p.waitFor();
	}

	private void seed() throws Exception {
		// TableCreator is fed empty data first. removeRows then clears rows left by an earlier
		// run, so the inserts do not stack on old ones.
		TableCreator tc = new TableCreator();
		tc.addToTableCorrections(java.util.Collections.<String, String>emptyMap());
		tc.addToTableNoTranslations(java.util.Collections.<String>emptyList());
		tc.createTablePatternsTranslationsIfNoExit();
		tc.createTableTranslationsIfNoExit();
		removeRows();
		// The doubled backslashes reach SQL as \\, which MariaDB stores as one backslash, so the
		// stored pattern is ^Importe (\w+)$.
		new Db().sql("INSERT INTO corrections (word_bad, word_ok) VALUES ('Ayuda generalx', 'Ayuda Generalx')",
				"INSERT INTO no_translations VALUES ('Ceutax')",
				"INSERT INTO translations (words_es, words_en) VALUES ('Comunidadx', 'Regionx')",
				"INSERT INTO patterns_translations VALUES ('^Importe (\\\\w+)$', 'Amount $1')");
	}

	/** The rows that the tests add, so that the user's felixiva is left as it was. */
	@After
	public void removeRows() throws Exception {
		// Also removes the "Plano del sitiox" translation that the restore run saves, and the
		// Tabla pattern that TableCreator loads. As @After, it runs even when a test fails.
		new Db().sql("DELETE FROM corrections WHERE word_bad = 'Ayuda generalx'",
				"DELETE FROM no_translations WHERE no_translations = 'Ceutax'",
				"DELETE FROM translations WHERE words_es IN ('Comunidadx', 'Plano del sitiox')",
				"DELETE FROM patterns_translations WHERE patterns_es IN ('^Importe (\\\\w+)$', '^Tabla (\\\\d+)$')");
	}

	@Test
	public void extractThenRestore() throws Exception {
		seed();
		File in = tmp.newFolder("irpf");
		FileUtils.writeStringToFile(new File(in, "home.html"), HOME, "ISO-8859-1");
		// Binary content that is not text: the output copy must match it byte for byte.
		byte[] gif = { 'G', 'I', 'F', 0, 1, 2, (byte) 0xff };
		FileUtils.writeByteArrayToFile(new File(in, "logo.gif"), gif);
		FileUtils.writeStringToFile(new File(in, "tablas/t1.htm"), "<html><body><div>Precio unox</div></body></html>", "ISO-8859-1");

		// Extract mode writes irpf_lang and irpf_words next to the input folder irpf.
		assertEquals(0, run(tmp.getRoot(), "es.selbezo.sete.statichtmltranslator.Main", "-e", "irpf"));
		String lang = FileUtils.readFileToString(new File(tmp.getRoot(), "irpf_lang/home.html"), "ISO-8859-1");
		assertTrue(lang, lang.contains("<h1>[Cadena.id"));
		assertFalse(lang, lang.contains("Resultados"));
		assertArrayEquals(gif, FileUtils.readFileToByteArray(new File(tmp.getRoot(), "irpf_lang/logo.gif")));
		Map<String, String> all = Util.getMapWords(new File(tmp.getRoot(), "irpf_words/words_all.txt"), ':');
		// The word list holds the title with its entity decoded.
		assertTrue(all.containsValue("Estadística de prueba"));
		assertTrue(all.containsValue("Ceutax"));
		String toTranslate = FileUtils.readFileToString(new File(tmp.getRoot(), "irpf_words/words_para_traducir.txt"), "UTF-8");
		// The correction is applied, so the corrected form is listed for translation.
		assertTrue(toTranslate, toTranslate.contains(":Ayuda Generalx\n"));
		// None of these may be offered for translation: a no-translation, a database translation,
		// a pattern match, or the uncorrected form.
		for (String gone : new String[] { "Ceutax", "Comunidadx", "Importe mediox", "Ayuda generalx" }) {
			assertFalse(gone, toTranslate.contains(":" + gone + "\n"));
		}

		// English is given only for two ids. The second value carries $1 and a backslash, which
		// must reach the page literally and not as regex replacement syntax.
		StringBuilder en = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet()) {
			if (e.getValue().equals("Plano del sitiox")) {
				en.append(e.getKey()).append(":Site mapx\n");
			} else if (e.getValue().equals("Precio unox")) {
				en.append(e.getKey()).append(":Price $1 C:\\x\n");
			}
		}
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "irpf_words/words_en.txt"), en.toString(), "UTF-8");
		// -i switches Main to restore: irpf_en is built from the ids and words_en.txt.
		assertEquals(0, run(tmp.getRoot(), "es.selbezo.sete.statichtmltranslator.Main", "-e", "irpf", "-i"));
		String out = FileUtils.readFileToString(new File(tmp.getRoot(), "irpf_en/home.html"), "ISO-8859-1");
		assertTrue(out, out.contains("<th>Regionx</th>"));
		// The pattern ^Importe (\w+)$ with Amount $1 keeps the captured word mediox.
		assertTrue(out, out.contains("<th>Amount mediox</th>"));
		assertTrue(out, out.contains("<td>1,234.56</td>"));
		assertTrue(out, out.contains(">Site mapx</a>"));
		assertTrue(out, out.contains("Ayuda Generalx"));
		String htm = FileUtils.readFileToString(new File(tmp.getRoot(), "irpf_en/tablas/t1.htm"), "ISO-8859-1");
		assertTrue(htm, htm.contains("<div>Price $1 C:\\x</div>"));
		// The restore run stores the words-file translation in the database.
		assertEquals("Site mapx", new TableReader().getDbTranslation("Plano del sitiox"));
	}

	@Test
	public void failedStatementReleasesItsConnection() throws Exception {
		// A one-slot array lets the anonymous subclass record the connection it was handed.
		final java.sql.Connection[] used = new java.sql.Connection[1];
		Db db = new Db() {
			@Override
			protected java.sql.Connection getConnection() throws java.sql.SQLException {
				return used[0] = super.getConnection();
			}
		};
		try {
			db.sql("INSERT INTO no_such_tablex VALUES (1)");
			fail("the statement must fail");
		} catch (java.sql.SQLException e) {
			// Even when the batch fails, the connection it used must be closed.
			assertTrue(used[0].isClosed());
		}
	}

	@Test
	public void tableCreatorLoadsPatterns() throws Exception {
		seed();
		// One line is split by a tab, and one has no tab. The run must still exit 0 and load the
		// tabbed pattern.
		FileUtils.writeStringToFile(tmp.newFile("pattern_translations.txt"), "^Tabla (\\d+)$\tTable $1\nsin tabulador\n", "UTF-8");
		assertEquals(0, run(tmp.getRoot(), "es.selbezo.sete.statichtmltranslator.TableCreator"));
		assertEquals("Table $1", new TableReader().getPatternsTranslations().get("^Tabla (\\d+)$"));
	}

	@Test
	public void toolsWritesWordLists() throws Exception {
		seed();
		// The file holds duplicate "casa", both cases of Casa, a no-translation word and a
		// correctable word, each written as id:text.
		FileUtils.writeStringToFile(tmp.newFile("words_2.txt"),
				"[Cadena.id0001]:casa\n[Cadena.id0002]:Casa\n[Cadena.id0003]:Ceutax\n[Cadena.id0004]:Ayuda generalx\n[Cadena.id0005]:casa\n", "UTF-8");
		FileUtils.writeStringToFile(tmp.newFile("glosa_de_internacional.txt"), "Casa\tHouse\n", "UTF-8");
		assertEquals(0, run(tmp.getRoot(), "es.selbezo.sete.statichtmltranslator.Tools"));
		// Ceutax is dropped, "Ayuda generalx" appears corrected and the duplicate "casa" appears
		// once. The lower-case list merges casa and Casa.
		assertEquals(Arrays.asList("Ayuda Generalx", "casa", "Casa"),
				Files.readAllLines(new File(tmp.getRoot(), "all_words.txt").toPath()));
		assertEquals(Arrays.asList("ayuda generalx", "casa"),
				Files.readAllLines(new File(tmp.getRoot(), "all_words_lowerCase.txt").toPath()));
		assertEquals(Arrays.asList("Casa"), Files.readAllLines(new File(tmp.getRoot(), "all_words_repetidas.txt").toPath()));
	}

	@Test
	public void usageWithoutFolder() throws Exception {
		// With no folder, Main prints its usage and exits 0, but -i alone exits 1.
		assertEquals(0, run(tmp.getRoot(), "es.selbezo.sete.statichtmltranslator.Main"));
		assertTrue(FileUtils.readFileToString(new File(tmp.getRoot(), "out.txt"), "UTF-8").contains("Uso: Translator"));
		assertEquals(1, run(tmp.getRoot(), "es.selbezo.sete.statichtmltranslator.Main", "-i"));
	}
}
