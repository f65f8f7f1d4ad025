/*
 * Tests TableBuilder.build on a parsed table element. The first test covers cell placement under
 * rowspan and colspan with merged regions, numeric cells and their formats, secret and '-' cells
 * kept as text, and indentation from margin-left. The second shows that a row with more cells than
 * the first is rejected and counted as a generation error.
 */
package es.selbezo.sete.jgenerator.poi;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import es.selbezo.sete.jgenerator.Contexto;
import es.selbezo.sete.jgenerator.Setting;

/**
 * Las celdas de una tabla: posicion con rowspan y colspan, numeros con su formato, secretos y '-'
 * como texto, sangria por margin-left.
 */
public class TableBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parses the XML string with a default factory and returns the root table element.
	 */
	private static Element table(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
	}

	@Test
	public void colocaLasCeldas() throws Exception {
		Sheet sheet = new XSSFWorkbook().createSheet("1.1");
		// Start row and column are 0, yet the cells land from row 1 and column 1 (B2). The
		// returned value is the row after the table: rows 1 to 3 give 4.
		int next = new TableBuilder().build(table("<table numRowsCabeceraHorizontal=\"1\" numColsCabeceraVertical=\"1\">"
				+ "<tr><th rowspan=\"2\">A</th><th colspan=\"2\">B</th></tr>"
				+ "<tr><td number=\"1.5\" numberClass=\"java.lang.Double\" format=\"0.0\">1,5</td>"
				+ "<td secret=\"true\" number=\"2\" numberClass=\"java.lang.Double\">*</td></tr>"
				+ "<tr><th style=\"margin-left:2em\">C</th><td>-</td><td number=\"7\" numberClass=\"java.lang.Integer\">7</td></tr>"
				+ "</table>"), sheet, 0, 0);
		assertEquals(4, next);
		// Header "A" with rowspan 2 sits at column 1 over rows 1 and 2, which gives B2:B3. "B"
		// with colspan 2 takes columns 2 and 3 of row 1, giving C2:D2. In the next row column 1 is
		// still taken, so 1.5 goes to column 2.
		assertEquals("B2:B3", sheet.getMergedRegion(0).formatAsString());
		assertEquals("C2:D2", sheet.getMergedRegion(1).formatAsString());
		Row r1 = sheet.getRow(1), r2 = sheet.getRow(2), r3 = sheet.getRow(3);
		assertEquals("A", r1.getCell(1).getStringCellValue());
		assertEquals("B", r1.getCell(2).getStringCellValue());
		assertEquals(1.5, r2.getCell(2).getNumericCellValue(), 0);
		assertEquals("0.0", r2.getCell(2).getCellStyle().getDataFormatString());
		assertEquals("*", r2.getCell(3).getStringCellValue());
		// margin-left:2em becomes a no-break space plus two spaces in front of the text.
		assertEquals("\u00a0  C", r3.getCell(1).getStringCellValue());
		assertEquals(Cell.CELL_TYPE_STRING, r3.getCell(2).getCellType());
		assertEquals(7, r3.getCell(3).getNumericCellValue(), 0);
		// An Integer cell with no format attribute still gets #,##0.00.
		assertEquals("#,##0.00", r3.getCell(3).getCellStyle().getDataFormatString());
	}

	@Test
	public void filaConMasCeldasQueLaPrimera() throws Exception {
		// Setting is a singleton, so these values stay set for any later test in the JVM.
		Setting.getInstance().setFolderOut(tmp.getRoot());
		Setting.getInstance().setEstadistica("irpf/2012");
		int errores = Contexto.getGenerationErrorsCount();
		Sheet sheet = new XSSFWorkbook().createSheet("1.1");
		// Started at row 10, the build returns 10: nothing is laid out, and the error counter
		// rises by exactly one.
		assertEquals(10, new TableBuilder().build(table("<table><tr><td>1</td></tr><tr><td>2</td><td>3</td></tr></table>"),
				sheet, 10, 0));
		assertEquals(errores + 1, Contexto.getGenerationErrorsCount());
	}
}
