/*
 * Runs Gen with -s, -translate, -params and -pdf, and the TestGenerator and Escritor programs,
 * each in its own JVM. Every run uses a temporary working folder and the local HTTP server started
 * for each test. Before each test the folder gets properties.xml rewritten for the server's port
 * and the absolute ../stubs path, plus watermark.gif. After each test the server is stopped and
 * the translation row that -translate adds is deleted from the database. run stores the child's
 * exit code in estado and returns its combined output, so every check on estado must follow the
 * run it refers to.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import es.selbezo.sete.jrubikweb.JRubikWeb;
import es.selbezo.sete.secret.ConnectionFactory;
import es.selbezo.sete.statichtmltranslator.db.JDBCBase;

/**
 * Gen -s, Gen -translate y los programas TestGenerator y Escritor, cada uno en su propio proceso
 * desde una carpeta de trabajo con properties.xml, contra el sustituto de la aplicacion web.
 */
public class ProgramasTest {

	private static final String GEN = "es.selbezo.sete.jgenerator.Gen";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File dir;
	/**
	 * Exit code of the latest run; each call to run overwrites it.
	 */
	private int estado;

	@Before
	public void arranca() throws Exception {
		File stub = new File("../stubs/jrubikweb");
		// Port 0 lets the system pick a free port, which is then written into properties.xml.
		server = new JRubikWeb("JRubikWeb_V1_1_Dev", new File(stub, "pages"), new File(stub, "tomcat")).start(0);
		dir = tmp.getRoot();
		// Results are written under target/Resultado_Generator in the working folder, as the estad
		// helper expects.
		new File(dir, "target").mkdir();
		// >8080< matches only the port written as element text. ../stubs is made absolute because
		// the child runs in dir, where the relative path would point elsewhere.
		String props = FileUtils.readFileToString(new File("properties.xml"), "UTF-8")
				.replace(">8080<", ">" + server.getAddress().getPort() + "<")
				.replace("../stubs", new File("../stubs").getAbsolutePath());
		FileUtils.writeStringToFile(new File(dir, "properties.xml"), props, "UTF-8");
		FileUtils.copyFileToDirectory(new File("watermark.gif"), dir);
	}

	@After
	public void para() throws Exception {
		server.stop(0);
		// felixiva como estaba: sin la traduccion que carga -translate en
		new JDBCBase() {
			{
				// The anonymous subclass calls writeBatch in its initialiser, so constructing it
				// runs the delete.
				writeBatch(Arrays.asList("DELETE FROM translations WHERE words_es = 'Rendimientos por tramos' AND words_en = 'Income by bracket'"));
			}
		};
	}

	private String run(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dtranslator.url=" + System.getProperty("translator.url"), "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "salida.txt");
		// stdout and stderr go to one file in dir, and the file is read back after the process
		// ends.
		estado = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		return FileUtils.readFileToString(out);
	}

	private File estad(String name) {
		return new File(dir, "target/Resultado_Generator/irpf/" + name);
	}

	private String pagina(File folder, String prefix) throws Exception {
		// Returns the first file in listing order whose name starts with prefix, or null if none
		// does; listFiles has no fixed order, so each prefix should match a single file.
		for (File f : folder.listFiles()) {
			if (f.getName().startsWith(prefix)) {
				return FileUtils.readFileToString(f);
			}
		}
		return null;
	}

	@Test
	public void genSecretoInformaDeLasCeldasPrimarias() throws Exception {
		Connection c = ConnectionFactory.getConnectionStandalone();
		try {
			// The table is created if absent and then emptied, so every run starts from the same
			// two cells.
			c.createStatement().execute("CREATE TABLE IF NOT EXISTS irpf_2099__Celdas (signature VARCHAR(200), medida VARCHAR(30),"
					+ " valor DECIMAL(22,6), primario DECIMAL(1,0), scheme VARCHAR(30), cube VARCHAR(30))");
			c.createStatement().execute("DELETE FROM irpf_2099__Celdas");
			PreparedStatement ps = c.prepareStatement("INSERT INTO irpf_2099__Celdas (signature, medida, valor, primario, scheme, cube)"
					+ " VALUES (?, 'Declarantes', ?, ?, 'Irpf', 'Renta')");
			// Each row holds a signature, a value and a primary flag: Alto has value 3 and is
			// primary, while Bajo has value 40 and is not.
			for (Object[] celda : new Object[][] { { "[Tramo].[Alto]", 3, 1 }, { "[Tramo].[Bajo]", 40, 0 } }) {
				ps.setString(1, (String) celda[0]);
				ps.setInt(2, (Integer) celda[1]);
				ps.setInt(3, (Integer) celda[2]);
				ps.executeUpdate();
			}
		} finally {
			c.close();
		}
		run(GEN, "-e", "irpf/2099", "-s");
		assertEquals(0, estado);
		Sheet sheet = new XSSFWorkbook(new FileInputStream(new File(estad("irpf-2099_excel"), "irpf_2099_Informe_primarios.xlsx"))).getSheetAt(0);
		// Last row 1 means a header row plus one data row, so only Alto is reported, with its
		// signature in column C and its value 3 in column E.
		assertEquals(1, sheet.getLastRowNum());
		assertEquals("[Tramo].[Alto]", sheet.getRow(1).getCell(2).getStringCellValue());
		assertEquals(3.0, sheet.getRow(1).getCell(4).getNumericCellValue(), 0);
	}

	@Test
	public void genExtraeYTraduce() throws Exception {
		run(GEN, "-e", "irpf/2012", "-translate");
		assertEquals(0, estado);
		File words = estad("irpf-2012_words");
		String id = null;
		// Lines have the form id:text; the id kept is the one on the last line ending with the
		// phrase, and a null id makes the matches call below fail.
		for (String line : FileUtils.readLines(new File(words, "words_all.txt"))) {
			if (line.endsWith(":Rendimientos por tramos")) {
				id = line.substring(0, line.indexOf(':'));
			}
		}
		// An id is [Cadena.id followed by four digits and a closing bracket.
		assertTrue(id, id.matches("\\[Cadena\\.id[0-9]{4}\\]"));
		assertTrue(new File(words, "words_para_traducir.txt").exists());
		// The lang copy shows the ids where the texts were.
		assertTrue(pagina(estad("irpf-2012_lang"), "home").contains(">" + id + "</a>"));

		// words_en.txt gives the English text for that id before the run that translates to en.
		FileUtils.writeStringToFile(new File(words, "words_en.txt"), id + ":Income by bracket\n");
		assertTrue(run(GEN, "-e", "irpf/2012", "-translate", "en").contains("Traduciendo:"));
		// This run exits with 1, yet the English page is written.
		assertEquals(1, estado);
		assertTrue(pagina(estad("irpf-2012_en"), "home").contains(">Income by bracket</a>"));

		// A year with no extracted folder and an unsupported language each exit with 1 and print
		// their own message.
		assertTrue(run(GEN, "-e", "irpf/2011", "-translate", "en").contains("No existe la carpeta"));
		assertEquals(1, estado);
		assertTrue(run(GEN, "-e", "irpf/2012", "-translate", "fr").contains("no soportada"));
		assertEquals(1, estado);
		// sin docBook/fop en la carpeta de trabajo -pdf es una opcion desconocida
		assertTrue(run(GEN, "-e", "irpf/2012", "-pdf").contains("UnrecognizedOptionException"));
		assertEquals(1, estado);
		// The failed run for 2011 leaves no irpf-2011_en folder.
		assertFalse(estad("irpf-2011_en").exists());
	}

	@Test
	public void genParamsSinValor() throws Exception {
		assertTrue(run(GEN, "-e", "irpf/2012", "-params").contains("Proceso termiado sin errores."));
		assertEquals(0, estado);
	}

	@Test
	public void testGeneratorAvisaDeLasPaginasConError() throws Exception {
		String app = "http://localhost:" + server.getAddress().getPort() + "/JRubikWeb_V1_1_Dev/";
		// TestGenerator reads listadoURLs.txt from dir; each line is a local name, a tab and a
		// URL, and the third URL names a page that does not exist.
		FileUtils.writeStringToFile(new File(dir, "listadoURLs.txt"), "home0.html\t" + app + "home.jsp?estad=irpf/2012\n"
				+ "jrubik0.html\t" + app + "jrubik.jsp?idactual=1\nnoexiste0.html\t" + app + "noexiste.jsp\n");
		String out = run("es.selbezo.sete.jgenerator.TestGenerator");
		// Only the missing page is reported, and each error has its own line.
		assertTrue(out, out.contains("Error en:" + app + "noexiste.jsp\n"));
		assertFalse(out, out.contains("Error en:" + app + "home") || out.contains("Error en:" + app + "jrubik"));
		assertTrue(FileUtils.readFileToString(new File(dir, "mensajes.txt")).contains("Cerrando conexion"));
	}

	@Test
	public void escritorCambiaLasUrlsDeGraficosYMapas() throws Exception {
		// Escritor's main runs with prueba.txt placed beside it in dir.
		FileUtils.copyFileToDirectory(new File("prueba.txt"), dir);
		String out = run("es.selbezo.sete.jgenerator.Escritor");
		assertEquals(0, estado);
		assertTrue(out, out.contains("result: <p>Sin graficos</p>"));
		// Each result line shows either a chart or map source rewritten to chart0 or map0 plus 16
		// hex digits, or, for a line without images, the text unchanged.
		assertTrue(out, out.matches("(?s).*result: <img src=\"img/graficos/chart0[0-9a-f]{16}\\.png\" alt=\"Grafico\">.*"));
		assertTrue(out, out.matches("(?s).*result: <img src=\"img/mapas/map0[0-9a-f]{16}\\.png\" alt=\"Mapa\">.*"));
	}
}
