/*
 * Runs Gen with no options and checks the static copy. Every listed URL has its file, and no html
 * page mentions .jsp. A table page reached from mapa.html has the expected cells and a local
 * chart. Only the current theme and the estadistica's own images are copied. The second test puts
 * a theme into the private temas map of the Setting singleton by reflection, which changes state
 * that other tests also use.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;



/**
 * Gen -e irpf/2012 contra el sustituto de la aplicacion web (stubs/jrubikweb).
 */
public class GenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generaLaCopiaEstatica() throws Exception {
		GenStandIn.gen(GenStandIn.PAGES, "-e", "irpf/2012", "-o", tmp.getRoot().getPath());
		File estad = new File(tmp.getRoot(), "irpf/irpf-2012");
		File logs = new File(tmp.getRoot(), "irpf/irpf-2012_logs");
		String mensajes = FileUtils.readFileToString(new File(logs, "mensajes.txt"), "UTF-8");
		assertTrue(mensajes.startsWith("Paso 1 descargando paginas."));
		assertTrue(mensajes.contains("Proceso termiado sin errores."));
		List<String> listado = FileUtils.readLines(new File(logs, "listadoURLs.txt"), "UTF-8");
		assertTrue(listado.size() >= 5);
		for (String linea : listado) {
			// Each line is a local file name, a tab, then the URL; only the file name is checked.
			assertTrue(linea, new File(estad, linea.split("\t")[0]).exists());
		}
		for (File f : FileUtils.listFiles(estad, new String[] { "html" }, false)) {
			assertFalse(f.getName(), FileUtils.readFileToString(f, "UTF-8").contains(".jsp"));
		}
		String mapa = FileUtils.readFileToString(new File(estad, "mapa.html"), "UTF-8");
		// replaceFirst with a pattern over the whole text leaves only the captured file name of
		// the Por comunidad link; if the link is missing, the whole mapa text is kept and reading
		// it as a file fails.
		String pagina = mapa.replaceFirst("(?s).*<a href=\"(jrubik[0-9a-f]{16}\\.html)\">Por comunidad.*", "$1");
		String tabla = FileUtils.readFileToString(new File(estad, pagina), "UTF-8");
		assertTrue(tabla.contains("<th id=\"f1\">Andaluc&iacute;a</th><td headers=\"c1 f1 \">3.210</td>"));
		assertTrue(tabla.matches("(?s).*src=\"img/graficos/(chart0[0-9a-f]{16}\\.png)\".*"));
		// Exactly one chart and one map are saved for the whole copy.
		assertEquals(1, new File(estad, "img/graficos").list().length);
		assertEquals(1, new File(estad, "img/mapas").list().length);
		assertTrue(new File(estad, "Temas/azul/tema.css").exists());
		// Only the azul theme is copied, not rojo, and of the image folders only 2012 is copied,
		// not 2011.
		assertFalse(new File(estad, "Temas/rojo").exists());
		assertTrue(new File(estad, "img/irpf/2012/logo.gif").exists());
		assertFalse(new File(estad, "img/irpf/2011").exists());
		File pdf = new File(estad, "docs/irpf/metodologia.pdf");
		// The copied PDF is larger than the one in the served folder, so the generator writes a
		// changed file, not a plain copy.
		assertTrue(pdf.length() > new File(GenStandIn.STUB, "tomcat/webapps/JRubikWeb_V1_1_Dev/docs/irpf/metodologia.pdf").length());
	}

	/** Un tema con mayusculas (tema_mayus = Azul): se copian los ficheros de su carpeta. */
	@Test
	@SuppressWarnings("unchecked")
	public void temaConMayusculas() throws Exception {
		Setting setting = Setting.getInstance();
		Field temas = Setting.class.getDeclaredField("temas");
		temas.setAccessible(true);
		((Map<String, String>) temas.get(setting)).put("mayus", "Azul");
		// The key mayus matches the first part of mayus/2012, so this estadistica uses the theme
		// Azul.
		setting.setEstadistica("mayus/2012");
		// FilterTemas accepts a file under the capitalised folder Azul, so the theme's case is
		// kept when folders are matched.
		assertTrue(new JGenerator().new FilterTemas().accept(new File(tmp.getRoot(), "Temas/Azul/tema.css")));
		// estilo_azul: [th.row-heading-span=B0E6F2]
		assertEquals("B0E6F2", setting.getEstilos().get("th.row-heading-span"));
	}
}
