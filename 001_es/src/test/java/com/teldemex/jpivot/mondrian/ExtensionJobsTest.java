/*
 * Integration tests that render the host example pivot against the sample schema and check its
 * effects. The @BeforeClass step removes the statistic's registration and secrets table, so no
 * secrets table exists at first. Each test renders with the session built by session() and then
 * checks one of these: the rows written to the cells table, the secret and title attributes of the
 * rendered cells, the member and hierarchy text nodes, the number attributes, or the heading
 * captions. The SQL checks go through the same data source the render writes to.
 */
package com.teldemex.jpivot.mondrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teldemex.jpivot.example.HostExample;

import es.selbezo.sete.secret.ConnectionFactory;
import es.selbezo.sete.secret.TableNameManagement;
import es.selbezo.sete.secret.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The extension jobs as the host example joins them, on the sample schema (irpf) and the secret
 * database (secreto), for the statistic test/2012.
 */
public class ExtensionJobsTest {

	/**
	 * JNDI name under which HostExample.bindSecretDataSource registers the secret database, before
	 * any SQL runs.
	 */
	private static final String DS = "java:comp/env/jdbc/secretoDS";
	/**
	 * Prefix that is combined with "keys", "pairs" or "members" to name the session attributes the
	 * render reads.
	 */
	private static final String KEY = "secreto__test_2012__Irpf__Renta__";
	/**
	 * Signature of the Declarantes cell at Llodio, Medio, Total, which is row 5, column 0 of the
	 * rendered table.
	 */
	private static final String LLODIO_MEDIO = "[Measures].[Declarantes][Territorio].[Alava].[Llodio][Tramo].[Medio][Sexo].[Total]";

	@BeforeClass
	public static void secretDatabase() throws Exception {
		HostExample.bindSecretDataSource();
		new TableNameManagement(DS, null);
		sql("DELETE FROM secreto_Databases WHERE estadistica = 'test_2012'");
		sql("DROP TABLE IF EXISTS test_2012__secretos");
	}

	/**
	 * Returns the first column of the first row, or null for a statement without a result set or
	 * with an empty result; both the connection and the statement are closed.
	 */
	private static String sql(String sql) throws SQLException {
		try (Connection c = ConnectionFactory.getConnection(DS); Statement st = c.createStatement()) {
			if (!st.execute(sql)) {
				return null;
			}
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Builds a new map on each call so that pairs and members added by one test do not carry over.
	 * The alias renames Sexo to Genero, as the hierarchies text expects.
	 */
	private static Map<String, Object> session() {
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("estad", "/test/2012/");
		session.put(KEY + "keys", "\"Declarantes\",\"Base\"");
		session.put("debugSecret", "true");
		session.put("titulo_pagina", "Renta\nIRPF<br/>2012");
		session.put("metadata_alias", "[Sexo->Genero]");
		return session;
	}

	private static Element render(Map<String, Object> session) throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("idactual", "7");
		// The path is relative, so the tests must run from the module directory.
		File webRoot = new File("../stubs/jpivot/example/webroot");
		return HostExample.render(HostExample.model(webRoot, HostExample.MDX),
				HostExample.context(webRoot, session, request));
	}

	/** Rows: Alava, Llodio, Vitoria, Burgos, each by Alto, Bajo, Medio; columns: Declarantes,
	 * Rendimientos, Base, Mujeres, Media. */
	private static Element cell(Element root, int row, int column) {
		// Row indexes count every row element. With three Tramo rows per place, Llodio Alto, Bajo
		// and Medio are rows 3, 4 and 5, and Vitoria Bajo is row 7.
		return (Element) ((Element) root.getElementsByTagName("row").item(row)).getElementsByTagName("cell").item(column);
	}

	@Test
	public void writeCells() throws Exception {
		render(session());
		String where = "SELECT %s FROM test_2012__Celdas WHERE signature = '%s'";
		assertEquals("4.000000 1 [false][false][false][true] Irpf Renta", sql(String.format(where,
				"CONCAT_WS(' ', valor, primario, isSum, scheme, cube)", LLODIO_MEDIO)));
		// The formula of Base keeps its half coefficient in the form Term.append writes.
		assertEquals("[Rendimientos]-1/2[Deducciones] [Rendimientos][Deducciones]", sql(String.format(where,
				"CONCAT_WS(' ', formula, measures)", "[Measures].[Base][Territorio].[Alava][Tramo].[Alto][Sexo].[Total]")));
		// the Mujeres tuple is written as Declarantes; a null cell and Rendimientos (no key) are not
		assertEquals("8.000000 0", sql(String.format(where, "CONCAT_WS(' ', valor, primario)",
				"[Measures].[Declarantes][Territorio].[Alava].[Vitoria][Tramo].[Alto][Sexo].[Total]")));
		assertEquals("0", sql("SELECT COUNT(*) FROM test_2012__Celdas WHERE medida = 'Rendimientos' OR signature LIKE '%[Llodio][Tramo].[Medio][Sexo].[Mujer]'"));
		// The total number of rows the render writes for this view.
		assertEquals("31", sql("SELECT COUNT(*) FROM test_2012__Celdas"));
		assertEquals("Irpf", sql("SELECT scheme FROM secreto_keys WHERE estadistica = 'test_2012'"));
		// registered once per class loader, under the statistic of the first writer
		assertTrue(sql("SELECT file FROM secreto_Mondrian_Schemes WHERE scheme = '/WEB-INF/queries/Irpf.xml'") != null);
	}

	@Test
	public void isSecret() throws Exception {
		// no secrets table yet: every cell is "false"
		Element root = render(session());
		// Row 5, column 0 is the Llodio Medio Declarantes cell.
		assertEquals("false", cell(root, 5, 0).getAttribute("secret"));

		// The registration names a table that does not exist yet, so this session cannot read any
		// secrets on the next render.
		sql("INSERT INTO secreto_Databases VALUES ('test_2012', 'Irpf', 'Renta', 'test_2012__secretos')");
		Map<String, Object> session = session();
		// the named table cannot be read yet: the same session reads it again on the next request
		assertEquals("false", cell(render(session), 5, 0).getAttribute("secret"));
		sql("CREATE TABLE test_2012__secretos (hashCode CHAR(51))");
		// The secrets table holds only the hash of the signature, so this single row marks the
		// Llodio Medio Declarantes cell.
		sql("INSERT INTO test_2012__secretos VALUES ('" + Util.bigHashCode(LLODIO_MEDIO) + "')");
		root = render(session);
		assertEquals("true", cell(root, 5, 0).getAttribute("secret"));
		assertEquals(LLODIO_MEDIO, cell(root, 5, 0).getAttribute("title"));
		assertEquals("false", cell(root, 5, 1).getAttribute("secret"));
		assertEquals("false", cell(root, 4, 0).getAttribute("secret"));
		assertEquals("false", cell(root, 5, 3).getAttribute("secret")); // null cell

		// pairs: Rendimientos is looked up as Declarantes; members: [Tramo].[Bajo] as [Tramo].[Medio]
		session = session();
		session.put(KEY + "pairs", "\"Rendimientos\"-\"Declarantes\"");
		session.put(KEY + "members", "\"[Tramo].[Bajo]-[Tramo].[Medio]\"");
		root = render(session);
		// Through the pair, Rendimientos at row 5 is looked up as Declarantes, which is the stored
		// secret.
		assertEquals("true", cell(root, 5, 1).getAttribute("secret"));
		assertEquals("true", cell(root, 4, 0).getAttribute("secret"));
		// Vitoria Bajo maps to Vitoria Medio, and that cell is not stored, so it stays not secret.
		assertEquals("false", cell(root, 7, 0).getAttribute("secret"));
		// a cell found secret through the pairs stays secret when the member keys occur too
		session = session();
		session.put(KEY + "pairs", "\"Rendimientos\"-\"Declarantes\"");
		session.put(KEY + "members", "\"[Tramo].[Medio]-[Tramo].[Alto]\"");
		assertEquals("true", cell(render(session), 5, 1).getAttribute("secret"));
	}

	@Test
	public void getMembersByHierarchies() throws Exception {
		Element root = render(session());
		// The root's first four child text nodes are the title, the sheet id, the members and the
		// hierarchies, each wrapped in its marker.
		assertEquals("titleRenta IRPFtitle", root.getChildNodes().item(0).getNodeValue());
		assertEquals("idHoja7idHoja", root.getChildNodes().item(1).getNodeValue());
		String members = root.getChildNodes().item(2).getNodeValue();
		assertTrue(members, members.startsWith("membersHier_$_Genero[Total_|_Mujer]_$_Territorio[Total_|_Alava][Total_|_Alava_|_Llodio]"));
		assertTrue(members, members.endsWith("_$_Tramo[Total_|_Alto][Total_|_Bajo][Total_|_Medio]_$_membersHier"));
		assertEquals("hierarchies_$_Genero_$_Territorio_$_Tramo_$_hierarchies", root.getChildNodes().item(3).getNodeValue());
	}

	@Test
	public void poi() throws Exception {
		Element root = render(session());
		Element declarantes = cell(root, 5, 0);
		assertEquals("java.lang.Double", declarantes.getAttribute("numberClass"));
		assertEquals("#,##0", declarantes.getAttribute("format"));
		assertEquals("4.0", declarantes.getAttribute("number"));
		// The Mujer column has no value in this row, so no number attribute is written.
		assertFalse(cell(root, 5, 3).hasAttribute("number"));
	}

	@Test
	public void labels() throws Exception {
		Element root = render(session());
		Element llodio = (Element) ((Element) root.getElementsByTagName("row").item(3)).getElementsByTagName("heading").item(0);
		Element caption = (Element) llodio.getElementsByTagName("caption").item(0);
		assertEquals("Municipio de Alava", llodio.getAttribute("title"));
		assertEquals("Laudio-Llodio", caption.getAttribute("caption"));
		assertEquals("Laudio", caption.getAttribute("caption1"));
		assertEquals(" ", cell(root, 3, 4).getAttribute("value")); // 5000 / 0 declarantes
		// The display value uses a comma as the thousands separator and two decimals.
		assertEquals("5,000.00", cell(root, 3, 1).getAttribute("value"));
	}
}
