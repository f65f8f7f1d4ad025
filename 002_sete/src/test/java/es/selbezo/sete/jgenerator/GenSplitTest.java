package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import es.selbezo.sete.jrubikweb.JRubikWeb;

/**
 * Gen -e irpf/2012 -split -cal: una copia y un libro por cada valor de deploy_irpf.
 */
public class GenSplitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generaUnaCopiaPorValor() throws Exception {
		File stub = new File("../stubs/jrubikweb");
		HttpServer server = new JRubikWeb("JRubikWeb_V1_1_Dev", new File(stub, "pages"), new File(stub, "tomcat")).start(0);
		try {
			Setting.getInstance().setPort(String.valueOf(server.getAddress().getPort()));
			Gen.main(new String[] { "-e", "irpf/2012", "-o", tmp.getRoot().getPath(), "-split", "-cal" });
		} finally {
			server.stop(0);
		}
		File base = new File(tmp.getRoot(), "irpf");
		String[] excel = new File(base, "irpf-2012_excel").list();
		Arrays.sort(excel);
		assertEquals(Arrays.asList("irpf-2012_Norte.xlsx", "irpf-2012_Sur.xlsx"), Arrays.asList(excel));
		for (String deploy : new String[] { "Norte", "Sur" }) {
			File mapa = new File(base, "irpf-2012/" + deploy + "/mapa.xml");
			assertTrue(FileUtils.readFileToString(mapa, "UTF-8").contains("<xi:include href=\"jrubik_poi"));
		}
		String mensajes = FileUtils.readFileToString(new File(base, "irpf-2012_logs/mensajes.txt"), "UTF-8");
		assertTrue(mensajes.contains("index_menu=%5BZona%5D.%5BSur%5D&writePoi=true&split=true"));
		assertEquals(2, mensajes.split("Chequeados 5 ficheros").length - 1);
		assertTrue(mensajes.contains("Proceso termiado sin errores."));
	}
}
