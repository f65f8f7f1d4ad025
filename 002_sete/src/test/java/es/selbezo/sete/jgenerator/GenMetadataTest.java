/*
 * Tests the metadata output in two ways: a full Gen run with -m, checked through the files it
 * writes, and MetadataBuilder.build called directly on a Contexto filled by hand. The catalogue is
 * XML inside a single-quoted JavaScript string, so the single quotes in titles and hierarchies
 * must come out as \'. Metadata.getAllHierarchies is static, so it holds whatever the run has
 * collected.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;



/**
 * Gen -e irpf/2012 -m: metadata.js, metadatos.html y variables.html desde las plantillas.
 */
public class GenMetadataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generaLosMetadatos() throws Exception {
		GenStandIn.gen(GenStandIn.PAGES, "-e", "irpf/2012", "-o", tmp.getRoot().getPath(), "-m");
		File estad = new File(tmp.getRoot(), "irpf/irpf-2012");
		String js = FileUtils.readFileToString(new File(estad, "Temas/js/metadata.js"), "UTF-8");
		// (?s) lets .* cross lines: the XML sits on one line after a newline and a tab, and the
		// escribeMetadatos function comes later.
		assertTrue(js, js.matches("(?s).*\n\tvar xml='<\\?xml[^\n]*<estadistica><hoja href=\"jrubik[0-9a-f]{16}\\.html\" id=\"1\">"
				+ "<titulo><!\\[CDATA\\[Rendimientos por tramos\\]\\]></titulo><path><!\\[CDATA\\[Rendimientos\\]\\]></path>.*"
				+ "<hierarchy>Tramo</hierarchy></hoja>.*</estadistica>'\n.*function escribeMetadatos.*"));
		String metadatos = FileUtils.readFileToString(new File(estad, "metadatos.html"), "UTF-8");
		assertTrue(metadatos.contains("href=\"Temas/azul/css/hoja.css\""));
		String variables = FileUtils.readFileToString(new File(estad, "variables.html"), "UTF-8");
		// Splitting on the table marker gives one more piece than there are tables, so this says
		// there is one include table per collected hierarchy.
		assertEquals(Metadata.getAllHierarchies().size(), variables.split("<table class=\"include\"").length - 1);
		// The Tramo table is present and the template's placeholder text is gone.
		assertTrue(variables.contains(">Tramo</th>") && !variables.contains("replace by varibles tables"));
		assertTrue(FileUtils.readFileToString(new File(estad.getParentFile(), "irpf-2012_logs/mensajes.txt"), "UTF-8")
				.contains("Proceso termiado sin errores."));
	}

	/**
	 * El catalogo: una hoja por metadato, los atributos que tiene, y las comillas simples escapadas
	 * para la cadena var xml='...'.
	 */
	@Test
	public void escribeElXmlDeLosMetadatos() throws Exception {
		Setting.getInstance().setEstadistica("irpf/2012");
		Contexto contexto = new Contexto();
		Metadata m = new Metadata("Renta de l'Alcudia", "a.html", "t1");
		m.getTreePaths().add("Carpeta");
		m.getHierarchies().add("Tramo");
		contexto.getMetadatos().add(m);
		// A Metadata with a null href and a null id is still written, as a bare hoja holding only
		// its title.
		contexto.getMetadatos().add(new Metadata("Sin id", null, null));
		File fout = tmp.newFile("catalogo.xml");
		MetadataBuilder.build(contexto, fout);
		String xml = FileUtils.readFileToString(fout, "UTF-8");
		// The hoja elements follow insertion order; href, id, path and hierarchy appear only when
		// they have values.
		assertTrue(xml, xml.endsWith("<estadistica><hoja href=\"a.html\" id=\"t1\"><titulo><![CDATA[Renta de l\\'Alcudia]]></titulo>"
				+ "<path><![CDATA[Carpeta]]></path><hierarchy>Tramo</hierarchy></hoja>"
				+ "<hoja><titulo><![CDATA[Sin id]]></titulo></hoja></estadistica>"));

		// Sin fichero: metadata.js, tambien con la comilla de la jerarquia escapada
		m.getHierarchies().add("Municipio d'Alcudia");
		// With a null file, build writes metadata.js under the output folder, so FolderOut has to
		// be set first.
		Setting.getInstance().setFolderOut(tmp.getRoot());
		// This build reads the Metadata as it is now, so the hierarchy added after the first build
		// is included.
		MetadataBuilder.build(contexto, null);
		String js = FileUtils.readFileToString(new File(tmp.getRoot(), "irpf/irpf-2012/Temas/js/metadata.js"), "UTF-8");
		assertTrue(js, js.contains("<titulo><![CDATA[Renta de l\\'Alcudia]]></titulo>")
				&& js.contains("<hierarchy>Municipio d\\'Alcudia</hierarchy>"));
	}
}
