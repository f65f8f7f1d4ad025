/*
 * Builds the index tree and the Index sheet from a small mapa.xml with IndexBuilder.build, then
 * tries a file whose root is not a book. Setting needs the output folder and the estadistica
 * before the build, and the book row reads Libro 2012. The tree keeps the book, the chapter and
 * its sections and leaves out the appendix. Each section records its xi:include href and whether
 * that names an expand_deploy file.
 */
package es.selbezo.sete.jgenerator.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.selbezo.sete.jgenerator.Contexto;
import es.selbezo.sete.jgenerator.Setting;
import es.selbezo.sete.util.TreeNode;

/**
 * El arbol del mapa: solo book, part, chapter y section; la hoja de un elemento es su xi:include.
 */
public class IndexBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void construyeElArbolYElIndice() throws Exception {
		Setting.getInstance().setFolderOut(tmp.getRoot());
		Setting.getInstance().setEstadistica("irpf/2012");
		File mapa = tmp.newFile("mapa.xml");
		FileUtils.writeStringToFile(mapa, "<book xml:id=\"b\"><title>Libro</title><chapter xml:id=\"c\"><title>Cap\n\t  1</title>"
				+ "<titleabbrev>C</titleabbrev><section xml:id=\"s1\"><title>S1</title><xi:include href=\"jrubik_poi1.xml\"/></section>"
				+ "<appendix><section xml:id=\"x\"><title>X</title></section></appendix>"
				+ "<section xml:id=\"s2\"><title>S2</title><xi:include href=\"expand_deploy_poi2.xml\"/></section></chapter></book>", "UTF-8");
		Sheet sheet = new XSSFWorkbook().createSheet("Index");
		TreeNode<IndexData> book = IndexBuilder.build(mapa, sheet);
		assertEquals("b", book.getData().getId());
		assertEquals(1, book.getChildCount());
		IndexData cap = book.get(0).getData();
		// The newline, tab and spaces in the chapter title collapse into a single space.
		assertEquals("Cap 1", cap.getTitle());
		assertEquals("C", cap.getTitleabbrev());
		assertNull(cap.getInclude());
		// The appendix and its section are skipped, so only s1 and s2 are under the chapter.
		assertEquals(2, book.get(0).getChildCount());
		IndexData s1 = book.get(0).get(0).getData();
		assertEquals("jrubik_poi1.xml", s1.getInclude());
		assertFalse(s1.isExpandDeploy());
		// s2 is flagged because its include is an expand_deploy file.
		assertTrue(book.get(0).get(1).getData().isExpandDeploy());

		assertEquals("Libro 2012", sheet.getRow(1).getCell(0).getStringCellValue());
		// Row 3 is s1 and links to cell A2 of sheet 1.1.1. Its own address, 'Index'!A4, is that
		// 0-based row plus one. Row 2, the chapter, has no link.
		assertEquals("'1.1.1'!A2", sheet.getRow(3).getCell(0).getHyperlink().getAddress());
		assertEquals("'Index'!A4", s1.getAdress());
		assertNull(sheet.getRow(2).getCell(0).getHyperlink());

		// Sin book no hay arbol y queda un error de generacion
		FileUtils.writeStringToFile(mapa, "<article><title>T</title></article>", "UTF-8");
		// The generation error count is static in Contexto, so the check compares it with its
		// value before the call.
		int errores = Contexto.getGenerationErrorsCount();
		assertNull(IndexBuilder.build(mapa, new XSSFWorkbook().createSheet("Index")));
		assertEquals(errores + 1, Contexto.getGenerationErrorsCount());
	}
}
