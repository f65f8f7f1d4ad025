/*
 * Runs the table transformers on sample files from testFiles and on inline HTML.
 * AccessibilityTransformer gives header cells ids and gives data cells headers lists built from
 * rowspan and colspan. DocBookTransformer and PoiTransformer reshape the same tables for their
 * outputs, and malformed tables raise AccessibilityException. The transformers read static mode
 * flags, so each test sets MODE_CREATE_TEST_HTML itself and restores MODE_CHANGE_HTML after
 * changing it.
 */
package es.selbezo.sete.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Los programas de prueba de las tablas (testFiles/) y las reglas de marcado en que descansan.
 */
public class AccessibilityTransformerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Outputs are written next to their input, so copying the input into the temporary folder
	 * keeps them there.
	 */
	private File copia(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileUtils.copyFile(new File("testFiles", name), f);
		return f;
	}

	@Test
	public void mainAccesibilidadEscribeTableR9Out() throws Exception {
		AccessibilityTransformer.MODE_CREATE_TEST_HTML = true;
		boolean cambia = AccessibilityTransformer.MODE_CHANGE_HTML;
		AccessibilityTransformer.MODE_CHANGE_HTML = true; // como main
		try {
			new AccessibilityTransformer().createTestFiles(copia("TableR9.xml"), true);
		} finally {
			AccessibilityTransformer.MODE_CHANGE_HTML = cambia;
		}
		// The output is named after the input plus "_out.html", and each cell carries its id or
		// headers as visible text, such as "id(c1)" or "h(c1 c3 f1 )".
		String out = FileUtils.readFileToString(new File(tmp.getRoot(), "TableR9_out.html"));
		assertTrue(out.startsWith("<html><body><p>Renta por periodo</p>"));
		assertTrue(out.contains("<th colspan=\"2\" id=\"c1\" style=\"border:solid #000000;\"> id(c1)</th>"));
		assertTrue(out.contains("<td headers=\"c1 c3 f1 \"> h(c1 c3 f1 )</td>"));
	}

	@Test
	public void mainDocBookEscribeTablaYLibro() throws Exception {
		// libro.xml is written into testFiles, not the temporary folder, so finally has to delete
		// it.
		File libro = new File("testFiles", "libro.xml");
		try {
			new DocBookTransformer().createTestFiles(copia("table4_DocBook.xml"), true);
			String out = FileUtils.readFileToString(new File(tmp.getRoot(), "table4_DocBook_out_DocBook.html"));
			assertTrue(out.contains("<col width=\"50.0%\"/><col width=\"25.0%\"/>"));
			assertTrue(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(libro)
					.getElementsByTagName("table").getLength() == 2);
		} finally {
			libro.delete();
		}
	}

	@Test
	public void mainPoiImprimeElTextoSinTabla() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// main's printed text is captured; with no arguments it finds no table and prints the
		// no-data message.
		System.setOut(new PrintStream(bytes));
		try {
			PoiTransformer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("<b>No existen datos para el cruce seleccionado</b>", bytes.toString().trim());
	}

	/** ids de th y headers de td con rowspan y colspan; href, &nbsp; y el texto fuera de la tabla. */
	@Test
	public void processMarcaCabecerasConSpans() throws Exception {
		// With this flag off, process returns the marked table without the visible id and headers
		// text.
		AccessibilityTransformer.MODE_CREATE_TEST_HTML = false;
		String out = new AccessibilityTransformer().process(FileUtils.readFileToString(new File("testFiles/TableR9.xml")));
		// c1 spans two columns, and its sub-headers c2 and c3 fill the next row; the &amp; in the
		// href is kept escaped.
		assertTrue(out.contains("<th rowspan=\"2\">Periodo</th><th colspan=\"2\" id=\"c1\"><a href=\"jrubik.jsp?a=1&amp;b=2\">Renta</a></th>"));
		assertTrue(out.contains("<tr><th id=\"c2\">Bruta</th><th id=\"c3\">Neta</th></tr>"));
		// A headers list gives the column headers top down, then the row header, each followed by
		// a space.
		assertTrue(out.contains("<th id=\"f1\" rowspan=\"2\">2012</th><td headers=\"c1 c2 f1 \">10</td>"));
		// f1 has rowspan 2, so it also labels the data cells of the following row.
		assertTrue(out.contains("<tr><td headers=\"c1 c2 f1 \">12</td><td headers=\"c1 c3 f1 \">9</td></tr>"));
		assertTrue(out.endsWith("</table>\n</body></html>\n"));
	}

	/** Con los modos por defecto las celdas guardan sus datos; una tabla anidada no se lleva la siguiente. */
	@Test
	public void transformConservaLasCeldasYCierraCadaTabla() throws Exception {
		AccessibilityTransformer.MODE_CREATE_TEST_HTML = true;
		// Ids restart at c1 for each table, and the cells of the nested table get no headers,
		// which shows it is not marked as a table of its own.
		String out = AccessibilityTransformer.transform("<table><tr><th><a href=\"r.jsp\">A</a></th></tr>"
				+ "<tr><td><table><tr><td>1</td></tr></table></td></tr></table><p>x</p><table><tr><th>B</th></tr><tr><td>2</td></tr></table>");
		assertTrue(out, out.startsWith("<table numColsCabeceraVertical=\"0\" numRowsCabeceraHorizontal=\"1\"><tr><th id=\"c1\"><a href=\"r.jsp\">A</a></th></tr>"
				+ "<tr><td headers=\"c1 \"><table><tr><td>1</td></tr></table></td></tr></table>"));
		assertTrue(out, out.contains("<p>x</p><table numColsCabeceraVertical=\"0\" numRowsCabeceraHorizontal=\"1\"><tr><th id=\"c1\">B</th></tr><tr><td headers=\"c1 \">2</td></tr></table>"));
	}

	@Test
	public void processRechazaTablasMalFormadas() throws Exception {
		// The cases are a missing </table>, header columns (colspan 2 plus 1 makes 3) that do not
		// match the 2 data columns, and a data column with no header above it.
		String[][] casos = {
				{ "<table><tr><td>1</td></tr>", "No se encuentra el cierre de la tabla." },
				{ "<table><tr><th colspan=\"2\">A</th><th>B</th></tr><tr><td>1</td><td>2</td></tr></table>", "Error en cabecera horizontal" },
				{ "<table><tr><th>A</th></tr><tr><td>1</td><td>2</td></tr></table>", "Celda sin identificar en la cabecera horizontal" } };
		for (String[] caso : casos) {
			try {
				new AccessibilityTransformer().process(caso[0]);
				fail(caso[0]);
			} catch (AccessibilityTransformer.AccessibilityException e) {
				// Only the message prefix is checked.
				assertTrue(e.getMessage(), e.getMessage().startsWith(caso[1]));
			}
		}
	}

	@Test
	public void transformDocBookYPoi() throws Exception {
		String tabla = FileUtils.readFileToString(new File("testFiles/table4_DocBook.xml"));
		String doc = DocBookTransformer.transform(tabla);
		assertTrue(doc.contains("Renta<subscript>1</subscript>"));
		assertTrue(doc.contains("Cuota<superscript>2</superscript>"));
		assertTrue(doc.contains("<td align=\"right\" headers=\"c1 f1 \" valign=\"middle\">10</td>"));
		assertTrue(doc.contains("</table>\n<?hard-pagebreak?>\n<table"));
		assertTrue(doc.contains("Tipo &lt; 5") && doc.contains(">12<?linebreak?>13</td>"));
		// Text outside any table becomes a para.
		assertEquals("<para>Sin datos</para>", DocBookTransformer.transform("<p>Sin datos</p>").trim());

		// The second argument holds settings: its col widths go before the first row, its
		// attributes go on the table, and its rows are appended at the end.
		String conAjustes = DocBookTransformer.transform("<table><tr><th>A</th></tr><tr><th>x</th><td>1</td></tr></table>",
				"<s><col width=\"9%\"/><attributes frame=\"all\"/><tr><td>Fuente</td></tr></s>");
		assertTrue(conAjustes.contains("frame=\"all\""));
		assertTrue(conAjustes.contains("<col width=\"9%\"/><tr>"));
		assertTrue(conAjustes.endsWith("<tr><td align=\"right\" valign=\"middle\">Fuente</td></tr></table>"));

		// A link inside a header is reduced to its text.
		assertTrue(DocBookTransformer.transform("<table><tr><th>Zona</th><th>Renta <a href=\"r.jsp\">bruta</a></th></tr><tr><th>2012</th><td>10</td></tr></table>")
				.contains(">Renta bruta</th>"));

		// Poi writes sub instead of subscript, adds class "num" to the data cell, and writes no
		// col elements.
		String poi = PoiTransformer.transform(tabla);
		assertTrue(poi.contains("<td align=\"right\" class=\"num\" headers=\"c1 f1 \" valign=\"middle\">10</td>"));
		assertTrue(poi.contains("Renta<sub>1</sub>"));
		assertFalse(poi.contains("<col"));
		assertTrue(PoiTransformer.transform("<table><tr><th>Zona</th><th>Renta <a href=\"r.jsp\">bruta</a></th></tr><tr><th>2012</th><td>10</td></tr></table>")
				.contains(">Renta bruta</th>"));
	}
}
