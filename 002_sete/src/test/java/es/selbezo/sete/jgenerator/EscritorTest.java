/*
 * Runs Escritor on a page held in memory and checks the file it writes and the Contexto it fills.
 * Chart and map sources are rewritten to local image names recorded in the Contexto. The HTML
 * comment markers for title, idHoja and hierarchies are removed from the output and turned into
 * Metadata. Setting must be configured first, with writeMetadata on, because the metadata is
 * asserted afterwards.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EscritorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imagenesLocalesYMetadatos() throws Exception {
		Setting setting = Setting.getInstance();
		setting.setEstadistica("irpf/2012");
		setting.setFolderOut(tmp.getRoot());
		setting.setWriteMetadata(true);
		// Chart and map sources use this application's own context path, as in a page it would
		// serve.
		String app = "/" + setting.getAppname();
		String page = "<ul class=\"menu\" id=\"liveMenu2\"><li><a href=\"#\">Carpeta</a></li></ul>\n<table>\n"
				+ "<!--titleVentastitle--><!--idHoja7idHoja--><!--membersHier_$_Dim[a][b_|_c]_$_membersHier-->"
				+ "<!--hierarchies_$_Dim_$_hierarchies-->\n"
				+ "<img src=\"" + app + "/DisplayChart?filename=g1.png\"><img src=\"" + app + "/DisplayMap?filename=m1.png\">\n"
				+ "<!--idHoja8idHoja-->\n<!--hierarchies_$_Otra_$_hierarchies-->\n</table>\n";
		File file = new File(tmp.getRoot(), "p.html");
		Contexto contexto = new Contexto();
		new Escritor(file, new StringBuilder(page), contexto, new URL("http://h" + app + "/jrubik.jsp?idactual=2")).run();

		String out = FileUtils.readFileToString(file, "UTF-8");
		// getGraficos maps each server file name to a new local name: chart0 plus 16 hex digits.
		// getMapas does the same for maps.
		String chart = contexto.getGraficos().get("g1.png");
		assertTrue(chart, chart.matches("chart0[0-9a-f]{16}\\.png"));
		assertTrue(out, out.contains("<img src=\"img/graficos/" + chart + "\"><img src=\"img/mapas/"
				+ contexto.getMapas().get("m1.png") + "\">"));
		// No comment marker is left in the written page.
		assertFalse(out, out.contains("<!--"));

		// There is only one Metadata, for sheet 7; the idHoja 8 block neither adds an entry nor
		// puts its Otra hierarchy on sheet 7.
		assertEquals(1, contexto.getMetadatos().size());
		Metadata meta = contexto.getMetadataByIdHoja("7");
		assertEquals("Ventas", meta.getTitle());
		// href is the name of the output file, and the tree path is the menu link text Carpeta.
		assertEquals("p.html", meta.getHref());
		assertEquals(Arrays.asList("Dim"), meta.getHierarchies());
		assertEquals(Arrays.asList("Carpeta"), meta.getTreePaths());
	}
}
