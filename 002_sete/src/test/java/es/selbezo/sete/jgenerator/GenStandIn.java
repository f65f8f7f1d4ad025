package es.selbezo.sete.jgenerator;

import java.io.File;
import java.io.IOException;

import com.sun.net.httpserver.HttpServer;

import es.selbezo.sete.jrubikweb.JRubikWeb;

/**
 * Arranca el sustituto de la aplicacion web (stubs/jrubikweb) en un puerto libre para las pruebas
 * que ejecutan Gen.
 */
public class GenStandIn {

	public static final File STUB = new File("../stubs/jrubikweb");
	public static final File PAGES = new File(STUB, "pages");

	/**
	 * Sirve pages con el Tomcat del sustituto y apunta Setting a su puerto. Setting lee
	 * properties.xml tal cual, no la copia de usr/ del usuario.
	 */
	public static HttpServer arranca(File pages) throws IOException {
		System.setProperty("user.name", "gentest");
		new File("usr/gentest_properties.xml").delete();
		HttpServer server = new JRubikWeb("JRubikWeb_V1_1_Dev", pages, new File(STUB, "tomcat")).start(0);
		Setting.getInstance().setPort(String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Gen con args contra el sustituto sirviendo pages. */
	public static void gen(File pages, String... args) throws Exception {
		HttpServer server = arranca(pages);
		try {
			Gen.main(args);
		} finally {
			server.stop(0);
		}
	}
}
