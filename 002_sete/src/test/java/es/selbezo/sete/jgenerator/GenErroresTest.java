/*
 * Runs Gen on a copy of the pages whose jrubik.jsp carries a server exception text and a link to a
 * missing PDF, then reads the log folder. It checks that two URLs are listed as failed and that
 * the errors file starts with the server error and names the missing file. It also checks that the
 * messages report one retried page and two possible errors.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;



/**
 * Una pagina con un error del servidor se reintenta y se anota; el chequeo anota el enlace roto.
 */
public class GenErroresTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reintentaYAnotaLosErrores() throws Exception {
		File pages = tmp.newFolder("pages");
		FileUtils.copyDirectory(GenStandIn.PAGES, pages);
		File jrubik = new File(pages, "jrubik.jsp");
		String page = FileUtils.readFileToString(jrubik, "UTF-8");
		// replace changes every <h2> in the page, so each one gets the broken link and the
		// exception text.
		FileUtils.writeStringToFile(jrubik, page.replace("<h2>", "<a href=\"docs/irpf/falta.pdf\">x</a> javax.servlet.ServletException<h2>"), "UTF-8");
		File out = tmp.newFolder("out");
		GenStandIn.gen(pages, "-e", "irpf/2012", "-o", out.getPath(), "-nh");
		File logs = new File(out, "irpf/irpf-2012_logs");
		List<String> urls = FileUtils.readLines(new File(logs, "urlsConErrores.txt"), "UTF-8");
		// The second failed URL is the jrubik page with idactual=3, written with its full query.
		assertEquals(2, urls.size());
		assertTrue(urls.get(1), urls.get(1).endsWith("/jrubik.jsp?estad=irpf/2012&tema=azul&lang=es&idactual=3"));
		String errores = FileUtils.readFileToString(new File(logs, "ErroresDeGeneracion.txt"), "UTF-8");
		assertTrue(errores, errores.startsWith("Error en el servidor:"));
		assertTrue(errores, errores.contains("No existe el fichero:\tdocs/irpf/falta.pdf"));
		String mensajes = FileUtils.readFileToString(new File(logs, "mensajes.txt"), "UTF-8");
		assertTrue(mensajes.contains("Reintentando 1 paginas"));
		assertTrue(mensajes.contains("Descarga con 2 posibles errores."));
	}
}
