package es.selbezo.sete.jgenerator.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


import es.selbezo.sete.jgenerator.GenStandIn;

/**
 * Gen -e irpf/2012 -cal -m: el libro irpf-2012.xlsx con el indice, los metadatos y una hoja por
 * tabla de mapa_poi.jsp.
 */
public class PoibuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generaElLibroDeCalculo() throws Exception {
		GenStandIn.gen(GenStandIn.PAGES, "-e", "irpf/2012", "-o", tmp.getRoot().getPath(), "-cal", "-m");
		File estad = new File(tmp.getRoot(), "irpf/irpf-2012");
		assertTrue(FileUtils.readFileToString(new File(estad, "catalogo.xml"), "UTF-8").contains("<hoja href=\"jrubik_poi"));
		Workbook wb = new XSSFWorkbook(new File(tmp.getRoot(), "irpf/irpf-2012_excel/irpf-2012.xlsx"));
		String[] nombres = { "Index", "Metadatos", "Variables Clasificación", "1.1.1", "1.2.1" };
		assertEquals(nombres.length, wb.getNumberOfSheets());
		for (int i = 0; i < nombres.length; i++) {
			assertEquals(nombres[i], wb.getSheetName(i));
		}
		assertEquals("'1.1.1'!A2", wb.getSheet("Index").getRow(4).getCell(0).getHyperlink().getAddress());
		Row total = find(wb.getSheet("1.1.1"), "Total");
		assertEquals(1234.5, total.getCell(5).getNumericCellValue(), 0);
		assertEquals("#,##0.00", total.getCell(5).getCellStyle().getDataFormatString());
		assertEquals("*", total.getCell(6).getStringCellValue());
		assertEquals(325, find(wb.getSheet("1.2.1"), "Hasta 6000", 2).getCell(5).getNumericCellValue(), 0);
		assertEquals("Tramo", wb.getSheet("Metadatos").getRow(4).getCell(0).getCellComment().getString().getString());
		assertEquals("Mas de 6000", find(wb.getSheet("Variables Clasificación"), "Mas de 6000").getCell(2).getStringCellValue());
		wb.close();
	}

	private static Row find(Sheet sheet, String text) {
		return find(sheet, text, 1);
	}

	/** La fila de la n-esima celda cuyo texto, sin espacios, es text. */
	private static Row find(Sheet sheet, String text, int n) {
		for (Row row : sheet) {
			for (Cell cell : row) {
				if (cell.getCellType() == Cell.CELL_TYPE_STRING && cell.getStringCellValue().trim().equals(text) && --n == 0) {
					return row;
				}
			}
		}
		throw new AssertionError(text + " no esta en " + sheet.getSheetName());
	}
}
