// Stand-in for the OLAP web application (JRubikWeb on Tomcat) that Gen downloads from.
package es.selbezo.sete.jrubikweb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Servidor HTTP que sirve las paginas de ejemplo de una carpeta:
 * /&lt;appname&gt;/&lt;pagina&gt;.jsp?...&amp;idactual=N como &lt;pagina&gt;_N.jsp si existe, si no
 * &lt;pagina&gt;.jsp; DisplayChart y DisplayMap ?filename=X desde &lt;tomcatHome&gt;/temp/X; el resto
 * desde &lt;tomcatHome&gt;/webapps/&lt;appname&gt;.
 * Uso: JRubikWeb [puerto] [appname] [carpeta paginas] [tomcatHome]
 */
public class JRubikWeb {

	private final String appname;
	private final File pages;
	private final File tomcatHome;

	public JRubikWeb(String appname, File pages, File tomcatHome) {
		this.appname = appname;
		this.pages = pages;
		this.tomcatHome = tomcatHome;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String appname = args.length > 1 ? args[1] : "JRubikWeb_V1_1_Dev";
		File pages = new File(args.length > 2 ? args[2] : "pages");
		File tomcat = new File(args.length > 3 ? args[3] : "tomcat");
		HttpServer server = new JRubikWeb(appname, pages, tomcat).start(port);
		System.out.println("JRubikWeb en http://localhost:" + server.getAddress().getPort() + "/" + appname
				+ "/ paginas: " + pages.getAbsolutePath() + " tomcat: " + tomcat.getAbsolutePath());
	}

	/** Arranca en el puerto dado (0: uno libre) de esta maquina. */
	public HttpServer start(int port) throws IOException {
		// Binds to localhost only, so other machines cannot reach it, whereas Tomcat's connectors
		// listen on all interfaces by default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> params = params(ex.getRequestURI().getRawQuery());
			String prefix = "/" + appname + "/";
			String name = path.startsWith(prefix) ? path.substring(prefix.length()) : path.substring(1);
			File f;
			if (name.equals("DisplayChart") || name.equals("DisplayMap")) {
				f = new File(new File(tomcatHome, "temp"), String.valueOf(params.get("filename")));
			} else if (name.endsWith(".jsp")) {
				String page = name.substring(0, name.length() - 4);
				f = new File(pages, page + "_" + params.get("idactual") + ".jsp");
				if (!params.containsKey("idactual") || !f.isFile()) {
					f = new File(pages, name);
				}
			} else {
				f = new File(new File(tomcatHome, "webapps/" + appname), name);
			}
			if (name.contains("..") || !f.isFile()) {
				send(ex, 404, "text/html", ("<html><body><h1>Estado HTTP 404 - " + path
						+ "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] body = Files.readAllBytes(f.toPath());
				String type = Files.probeContentType(f.toPath());
				// Only <%-- --%> comments are removed: directives, scriptlets and expressions
				// reach the client as written, where Tomcat would compile and run the page.
				if (f.getName().endsWith(".jsp")) {
					// Como en una jsp, los comentarios <%-- --%> no llegan al cliente
					String page = new String(body, StandardCharsets.UTF_8).replaceAll("(?s)<%--.*?--%>\\R?", "");
					body = page.getBytes(StandardCharsets.UTF_8);
					// Every page goes out as UTF-8 HTML, whatever contentType or pageEncoding its
					// page directive sets, whereas Tomcat follows the directive.
					type = "text/html; charset=UTF-8";
				}
				send(ex, 200, type == null ? "application/octet-stream" : type, body);
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
				}
			}
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
