/*
 * Covers the spreadsheet output in three tests. The first runs the whole generator with -cal -m
 * for irpf/2012 and checks the workbook's sheet order, index hyperlink, number format, the text
 * beside a total, a cell comment and a classification value. The second checks that every new
 * workbook gets its own logo picture. The third builds one section sheet through SectionBuilder
 * and checks that a menu linking included sections fills rows while the included files' texts are
 * left out. The helper find locates rows by trimmed string-cell text.
 */
package es.selbezo.sete.jgenerator.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


import es.selbezo.sete.jgenerator.GenStandIn;
import es.selbezo.sete.util.TreeNode;

/**
 * Gen -e irpf/2012 -cal -m: el libro irpf-2012.xlsx con el indice, los metadatos y una hoja por
 * tabla de mapa_poi.jsp.
 */
public class PoibuilderTest {

	/**
	 * Each test gets a fresh folder, deleted afterwards. It holds the generator output, the POI
	 * temp folder and the hand-written XML files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generaElLibroDeCalculo() throws Exception {
		File poiTmp = tmp.newFolder("poifiles");
		// The temp file strategy is static in POI, so this routes every POI temp file, from any
		// thread, into poiTmp; the empty-folder check below relies on it.
		TempFile.setTempFileCreationStrategy(new TempFile.DefaultTempFileCreationStrategy(poiTmp));
		try {
			GenStandIn.gen(GenStandIn.PAGES, "-e", "irpf/2012", "-o", tmp.getRoot().getPath(), "-cal", "-m");
		} finally {
			// This restores the default in finally, because otherwise later tests in the same JVM
			// would keep writing into this test's deleted folder.
			TempFile.setTempFileCreationStrategy(new TempFile.DefaultTempFileCreationStrategy());
		}
		assertEquals(0, poiTmp.list().length); // sin las filas volcadas a disco
		// For estadistica irpf/2012 the output goes to irpf/irpf-2012, and the workbook goes to
		// the sibling folder irpf/irpf-2012_excel.
		File estad = new File(tmp.getRoot(), "irpf/irpf-2012");
		assertTrue(FileUtils.readFileToString(new File(estad, "catalogo.xml"), "UTF-8").contains("<hoja href=\"jrubik_poi"));
		Workbook wb = new XSSFWorkbook(new File(tmp.getRoot(), "irpf/irpf-2012_excel/irpf-2012.xlsx"));
		// The fixed sheets (index, metadata, classification variables) come first, then one sheet
		// per table in map order.
		String[] nombres = { "Index", "Metadatos", "Variables Clasificación", "1.1.1", "1.2.1" };
		assertEquals(nombres.length, wb.getNumberOfSheets());
		for (int i = 0; i < nombres.length; i++) {
			assertEquals(nombres[i], wb.getSheetName(i));
		}
		// Row 4 is the fifth row of Index. Its link targets the first table sheet, quoted because
		// the name holds dots.
		assertEquals("'1.1.1'!A2", wb.getSheet("Index").getRow(4).getCell(0).getHyperlink().getAddress());
		Row total = find(wb.getSheet("1.1.1"), "Total");
		// A delta of 0 demands the exact stored double, not a rounded display value.
		assertEquals(1234.5, total.getCell(5).getNumericCellValue(), 0);
		assertEquals("#,##0.00", total.getCell(5).getCellStyle().getDataFormatString());
		assertEquals("*", total.getCell(6).getStringCellValue());
		// With n = 2 the first "Hasta 6000" cell on the sheet is skipped and the row of the second
		// one is used.
		assertEquals(325, find(wb.getSheet("1.2.1"), "Hasta 6000", 2).getCell(5).getNumericCellValue(), 0);
		assertEquals("Tramo", wb.getSheet("Metadatos").getRow(4).getCell(0).getCellComment().getString().getString());
		assertEquals("Mas de 6000", find(wb.getSheet("Variables Clasificación"), "Mas de 6000").getCell(2).getStringCellValue());
		wb.close();
	}

	/** Cada libro recibe su logo, aunque otro constructor ya lo haya puesto en otro libro. */
	@Test
	public void unLogoPorLibro() throws Exception {
		// Two rounds, each with a new Builder and a new workbook. Each workbook must end with
		// exactly one picture, so state kept by earlier builders must neither skip nor repeat the
		// logo.
		for (int i = 0; i < 2; i++) {
			Workbook wb = new XSSFWorkbook();
			new Builder().createLogo(wb.createSheet("Index").createRow(0).createCell(0), "logo1.jpg");
			assertEquals(1, wb.getAllPictures().size());
		}
	}

	/**
	 * Hoja sin despliegue cuyo menu enlaza secciones incluidas: el menu ocupa sus filas y solo se
	 * escribe el fichero de la hoja, debajo.
	 */
	@Test
	public void hojaSinDespliegueConMenu() throws Exception {
		// Writes a.xml, b.xml and c.xml, each a section with its own xml:id. The menu links to
		// them by linkend, and the includes pull them in.
		StringBuilder menu = new StringBuilder(), includes = new StringBuilder();
		for (String s : new String[] { "a", "b", "c" }) {
			menu.append("<listitem><link linkend=\"" + s + "\">Zona " + s + "</link></listitem>");
			includes.append("<xi:include href=\"" + s + ".xml\"/>");
			FileUtils.writeStringToFile(tmp.newFile(s + ".xml"), "<section xml:id=\"" + s + "\"><title>Seccion " + s
					+ "</title><para>Texto " + s + "</para></section>", "UTF-8");
		}
		FileUtils.writeStringToFile(tmp.newFile("p.xml"), "<section xmlns:xi=\"http://www.w3.org/2001/XInclude\" xml:id=\"p\">"
				+ "<title>Principal</title><para><orderedlist>" + menu + "</orderedlist></para>" + includes + "</section>", "UTF-8");
		// The tree is a book root with one section child. Its include path is resolved against the
		// folder given to SectionBuilder.build.
		TreeNode<IndexData> book = new TreeNode<IndexData>(new IndexData("book", "b"));
		IndexData hoja = new IndexData("section", "p");
		hoja.setTitle("Principal");
		hoja.setInclude("p.xml");
		hoja.setAdress("'Index'!A4");
		book.add(new TreeNode<IndexData>(hoja));
		Workbook wb = new XSSFWorkbook();
		SectionBuilder.build(book, wb, tmp.getRoot(), new TableBuilder());
		Sheet sheet = wb.getSheet("1.1");
		// Menu items occupy rows 3 to 5 in column 0. endsWith allows text in front of each "Zona
		// x" label.
		for (int i = 0; i < 3; i++) {
			assertTrue(sheet.getRow(3 + i).getCell(0).getStringCellValue().endsWith("Zona " + "abc".charAt(i)));
		}
		// The second cell reading "Principal" must sit below row 5, that is, after the three menu
		// rows.
		assertTrue(find(sheet, "Principal", 2).getRowNum() > 5); // tras el menu
		StringBuilder textos = new StringBuilder();
		// getStringCellValue throws in POI for numeric cells, so this loop also requires every
		// written cell to hold text or be blank.
		for (Row row : sheet) {
			for (Cell cell : row) {
				textos.append(cell.getStringCellValue()).append('|');
			}
		}
		// The message shows all collected texts when the check fails.
		assertFalse(textos.toString(), textos.toString().contains("Seccion") || textos.toString().contains("Texto"));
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
