/*
 * Runs Gen with -split -cal twice: on irpf/2012, which has deploy values, and on otra/2012, which
 * has none. For irpf it checks one workbook per value, named by the simple value. It also checks a
 * mapa.xml in each value's subfolder, the escaped index_menu value in the listed URLs, and one
 * check pass of five files per value. For otra it checks that there is a single copy with no
 * subfolder.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;



/**
 * Gen -e irpf/2012 -split -cal: una copia y un libro por cada valor de deploy_irpf; sin valores, una
 * copia simple.
 */
public class GenSplitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generaUnaCopiaPorValor() throws Exception {
		GenStandIn.gen(GenStandIn.PAGES, "-e", "irpf/2012", "-o", tmp.getRoot().getPath(), "-split", "-cal");
		File base = new File(tmp.getRoot(), "irpf");
		String[] excel = new File(base, "irpf-2012_excel").list();
		// list() returns names in no fixed order, so they are sorted before the comparison.
		Arrays.sort(excel);
		assertEquals(Arrays.asList("irpf-2012_Norte.xlsx", "irpf-2012_Sur.xlsx"), Arrays.asList(excel));
		String urls = FileUtils.readFileToString(new File(base, "irpf-2012_logs/listadoURLs.txt"), "UTF-8");
		String chequeados = FileUtils.readFileToString(new File(base, "irpf-2012_logs/listadoChequeados.txt"), "UTF-8");
		for (String deploy : new String[] { "Norte", "Sur" }) {
			File mapa = new File(base, "irpf-2012/" + deploy + "/mapa.xml");
			assertTrue(FileUtils.readFileToString(mapa, "UTF-8").contains("<xi:include href=\"jrubik_poi"));
			// In the listed URLs the brackets of [Zona].[Norte] appear as %5B and %5D.
			assertTrue(urls, urls.contains("index_menu=%5BZona%5D.%5B" + deploy + "%5D"));
			assertTrue(chequeados, chequeados.contains("/irpf-2012/" + deploy + "/mapa.xml"));
		}
		String mensajes = FileUtils.readFileToString(new File(base, "irpf-2012_logs/mensajes.txt"), "UTF-8");
		assertTrue(mensajes.contains("index_menu=%5BZona%5D.%5BSur%5D&writePoi=true&split=true"));
		// Splitting on the phrase gives one more piece than occurrences, so 2 means exactly two
		// check passes, one per value.
		assertEquals(2, mensajes.split("Chequeados 5 ficheros").length - 1);
		assertTrue(mensajes.contains("Proceso termiado sin errores."));

		// Sin valores deploy_<estad> -split no tiene efecto: una copia simple
		GenStandIn.gen(GenStandIn.PAGES, "-e", "otra/2012", "-o", tmp.getRoot().getPath(), "-split", "-cal");
		// The otra copy has no Norte or Sur subfolder and a single workbook named without a
		// suffix.
		assertTrue(new File(tmp.getRoot(), "otra/otra-2012/mapa.xml").exists());
		assertTrue(new File(tmp.getRoot(), "otra/otra-2012_excel/otra-2012.xlsx").exists());
	}
}
