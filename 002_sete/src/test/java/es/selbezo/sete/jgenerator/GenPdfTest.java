/*
 * Runs Gen with -pdf end to end and reads the PDFs back as text with the external pdftotext
 * command, which must be installed. A plain run writes an .fo and a .pdf, and -split adds two
 * files for each deploy value. A run whose download contains errors stops without creating the PDF
 * folder.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;



/**
 * Gen -e irpf/2012 -pdf (y -split) contra el sustituto de la aplicacion web, con xsltproc y FOP.
 */
public class GenPdfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String texto(File pdf) throws Exception {
		Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
		// The '-' argument sends the text to stdout, and reading to the end of the stream collects
		// all of it.
		return IOUtils.toString(p.getInputStream(), "UTF-8");
	}

	@Test
	public void generaElPdfDeLaEstadistica() throws Exception {
		String out = tmp.getRoot().getPath();
		GenStandIn.gen(GenStandIn.PAGES, "-e", "irpf/2012", "-o", out, "-pdf");
		File pdfs = new File(tmp.getRoot(), "irpf/irpf-2012_pdf");
		String fo = FileUtils.readFileToString(new File(pdfs, "irpf-2012.fo"), "UTF-8");
		// The .fo refers to charts by paths under the estadistica folder, using the chart0 names
		// given to local chart images.
		assertTrue(fo.contains("irpf-2012/img/graficos/chart0"));
		String pdf = texto(new File(pdfs, "irpf-2012.pdf"));
		assertTrue(pdf, pdf.contains("Rendimientos por tramos") && pdf.contains("Aragon") && pdf.contains("67.890.123"));

		GenStandIn.gen(GenStandIn.PAGES, "-e", "irpf/2012", "-o", out, "-pdf", "-split");
		for (String deploy : Setting.getInstance().getDeploys()) {
			// The deploy value must be set before getSimpleValueDeploy, which builds the file
			// suffix from it.
			Setting.getInstance().setValueDeploy(deploy);
			File f = new File(pdfs, "irpf-2012_" + Setting.getInstance().getSimpleValueDeploy() + ".pdf");
			assertTrue(f.getName(), texto(f).contains("Rendimientos por comunidad"));
		}
		// This is the plain pair plus two files per deploy value; any other file in the folder
		// breaks the count.
		assertEquals(2 + 2 * Setting.getInstance().getDeploys().size(), pdfs.list().length);

		// Una copia con errores (una pagina que no existe) no llega al pdf
		File pages = tmp.newFolder("pages");
		FileUtils.copyFileToDirectory(new File(GenStandIn.PAGES, "mapa_pdf.jsp"), pages);
		// The folder is deleted first, so the final check shows that this run creates nothing.
		FileUtils.deleteDirectory(pdfs);
		GenStandIn.gen(pages, "-e", "irpf/2012", "-o", out, "-pdf");
		File mensajes = new File(tmp.getRoot(), "irpf/irpf-2012_logs/mensajes.txt");
		assertTrue(FileUtils.readFileToString(mensajes, "UTF-8").contains("La descarga contiene errores. No es posible continuar."));
		assertFalse(pdfs.exists());
	}
}
