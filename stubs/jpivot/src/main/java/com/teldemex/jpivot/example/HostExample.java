// Stand-in for the host web application: registers the 001_es extensions and renders one table.
package com.teldemex.jpivot.example;

import com.teldemex.jpivot.core.Extension;
import com.teldemex.jpivot.mondrian.MondrianModel;
import com.teldemex.jpivot.mondrian.MondrianResult;
import com.teldemex.jpivot.olap.model.Axis;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.Member;
import com.teldemex.jpivot.olap.model.Position;
import com.teldemex.jpivot.table.SpanBuilder;
import com.teldemex.jpivot.table.TableComponent;
import com.teldemex.jpivot.table.TableComponentExtensionSupport;
import com.teldemex.jpivot.table.span.Span;
import com.teldemex.jpivot.tags.MondrianModelFactory;
import com.teldemex.jpivot.tags.OlapModelProxy;
import com.teldemex.wcf.controller.RequestContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Settings (system properties): irpf.url (fact data), secreto.url (secret database), db.user,
 * db.password; by default MariaDB on localhost, user web.
 */
public class HostExample {
	/** What the host's configuration names: the model extensions, then the table extensions. */
	static final String[] EXTENSIONS = { "com.teldemex.jpivot.mondrian.MondrianCellsWrite",
			"com.teldemex.jpivot.mondrian.MondrianSecret", "com.teldemex.jpivot.mondrian.MondrianMeta",
			"com.teldemex.jpivot.mondrian.MondrianPoi" };
	static final String[] TABLE_UIS = { "com.teldemex.jpivot.table.navi.LabelUI",
			"com.teldemex.jpivot.table.navi.MetadataUI", "com.teldemex.jpivot.table.navi.PoiUI",
			"com.teldemex.jpivot.table.navi.SecretUI", "com.teldemex.jpivot.table.navi.SecretWriterUI" };

	public static final String SCHEMA = "/WEB-INF/queries/Irpf.xml";
	public static final String MDX = "SELECT {[Measures].[Declarantes], [Measures].[Rendimientos], "
			+ "[Measures].[Base], [Measures].[Mujeres], [Measures].[Media]} ON COLUMNS, "
			+ "CrossJoin({[Territorio].[Alava], [Territorio].[Alava].Children, [Territorio].[Burgos].Children}, "
			+ "[Tramo].[Tramo].Members) ON ROWS FROM [Renta]";

	static final String USER = System.getProperty("db.user", "web");
	static final String PASSWORD = System.getProperty("db.password", "<PASSWORD>");

	private static final Map<String, Object> JNDI = new HashMap<String, Object>();

	/** The naming context of the container: what it binds, and nothing else. */
	public static class Naming implements InitialContextFactory {
		/**
		 * The environment is ignored: every InitialContext gets a Context over the same static
		 * map.
		 */
		public Context getInitialContext(Hashtable<?, ?> environment) {
			return proxy(Context.class, JNDI, null);
		}
	}

	/** Binds the secret data source as the container does for java:comp/env/jdbc/secretoDS. */
	public static void bindSecretDataSource() {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("com.mysql.jdbc.Driver");
		ds.setUrl(System.getProperty("secreto.url", "jdbc:mysql://localhost/secreto?useSSL=false"));
		ds.setUsername(USER);
		ds.setPassword(PASSWORD);
		JNDI.put("java:comp/env/jdbc/secretoDS", ds);
	}

	/** A model on the sample schema with the extensions registered, its query initialized. */
	public static MondrianModel model(File webRoot, String mdx) throws Exception {
		MondrianModel model = MondrianModelFactory.instance();
		String catalog = "file:" + new File(webRoot, SCHEMA).getAbsolutePath();
		model.setConnectString("Provider=mondrian;JdbcDrivers=com.mysql.jdbc.Driver;Jdbc='"
				+ System.getProperty("irpf.url", "jdbc:mysql://localhost/irpf?useSSL=false") + "';JdbcUser=" + USER
				+ ";JdbcPassword='" + PASSWORD + "';Catalog='" + catalog + "'");
		model.setMdxQuery(mdx);
		model.initialize();
		for (String name : EXTENSIONS) {
			model.addExtension((Extension) Class.forName(name).getDeclaredConstructor().newInstance());
		}
		return model;
	}

	/** A request with the given parameters and request attributes, in the given session. */
	public static RequestContext context(File webRoot, Map<String, Object> session, Map<String, Object> request) {
		HttpSession httpSession = proxy(HttpSession.class, session, webRoot);
		HttpServletRequest httpRequest = proxy(HttpServletRequest.class, request, webRoot);
		ServletContext servletContext = proxy(ServletContext.class, new HashMap<String, Object>(), webRoot);
		return new RequestContext() {
			public HttpSession getSession() {
				return httpSession;
			}

			public HttpServletRequest getRequest() {
				return httpRequest;
			}

			public String getParameter(String name) {
				return httpRequest.getParameter(name);
			}

			public ServletContext getServletContext() {
				return servletContext;
			}
		};
	}

	/**
	 * Renders the model's result: root element, every startBuild, the headings through the axis
	 * span builders, then the cells through the cell builder chain.
	 */
	public static Element render(MondrianModel model, RequestContext context) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("mdxtable");
		doc.appendChild(root);
		TableComponent table = new TableComponent(new OlapModelProxy(model), root);
		List<TableComponentExtensionSupport> uis = new ArrayList<TableComponentExtensionSupport>();
		for (String name : TABLE_UIS) {
			TableComponentExtensionSupport ui = (TableComponentExtensionSupport) Class.forName(name)
					.getDeclaredConstructor().newInstance();
			ui.initialize(context, table);
			uis.add(ui);
		}
		for (TableComponentExtensionSupport ui : uis) {
			ui.startBuild(context);
		}
		MondrianResult result = (MondrianResult) model.getResult().getRootDecoree();
		Axis[] axes = result.getAxes();
		List<Position> columns = axes[0].getPositions();
		Element head = doc.createElement("head");
		root.appendChild(head);
		for (Position p : columns) {
			heading(head, table.getColumnAxisBuilder().getSpanBuilder(), p);
		}
		List<Cell> cells = result.getCells();
		List<Position> rows = axes[1].getPositions();
		for (int r = 0; r < rows.size(); r++) {
			Element row = doc.createElement("row");
			root.appendChild(row);
			heading(row, table.getRowAxisBuilder().getSpanBuilder(), rows.get(r));
			for (int c = 0; c < columns.size(); c++) {
				row.appendChild(table.getCellBuilder().build(cells.get(r * columns.size() + c), r % 2 == 0));
			}
		}
		return root;
	}

	private static void heading(Element parent, SpanBuilder builder, Position p) {
		for (Member m : p.getMembers()) {
			parent.appendChild(builder.build(null, new Span(m), false));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Object> values, File webRoot) {
		return (T) Proxy.newProxyInstance(HostExample.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			switch (m.getName()) {
			// For a name that is not bound, lookup returns null here, while a JNDI Context throws
			// NameNotFoundException. Parameters and attributes also share one map here, while a
			// servlet request keeps them apart.
			case "getAttribute": case "getParameter": case "lookup":
				return values.get(String.valueOf(a[0]));
			case "setAttribute":
				values.put(String.valueOf(a[0]), a[1]);
				return null;
			case "getRealPath":
				return new File(webRoot, (String) a[0]).getPath();
			// Any other method throws UnsupportedOperationException here, where a container's
			// session, request or context implements it.
			default:
				throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
			}
		});
	}

	/** args: [web root folder, default stubs/jpivot/example/webroot] */
	public static void main(String[] args) throws Exception {
		if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			LogManager.getRootLogger().setLevel(Level.ERROR);
		}
		File webRoot = new File(args.length > 0 ? args[0] : "stubs/jpivot/example/webroot");
		bindSecretDataSource();
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("estad", "irpf/2012");
		session.put("secreto__irpf_2012__Irpf__Renta__keys", "\"Declarantes\",\"Base\"");
		session.put("debugSecret", "true");
		session.put("titulo_pagina", "Declarantes por municipio y tramo");
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("idactual", "1");
		MondrianModel model = model(webRoot, MDX);
		Element root = render(model, context(webRoot, session, request));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(System.out));
	}
}
