/*
 * Tests the batch programs against the secret database, using a cells table for one statistic with
 * three cells where the two zones add up to the total and only the first cell is primary.
 * CargaResultadosSecreto loads solution files into a numbered secrets table and writes the full
 * Excel report, which GeneraExcelReport also checks. Other tests cover IndexCreator's indexes, the
 * numbering of secrets tables per statistic, and connections closing when statements fail. All
 * tests share the database prepared in @BeforeClass.
 */
package es.selbezo.sete.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.selbezo.sete.secret.report.GeneraExcelReport;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Programas batch sobre la base de datos del secreto (properties.xml de 001_es): CargaResultadosSecreto
 * (-excel), IndexCreator, los informes y los nombres de las tablas de secretos.
 */
public class SecretBatchTest {

	static final String E = "prueba_2000";
	/**
	 * The value of the All zone, 53, is the sum of zones A and B (3+50).
	 */
	static final String[] SIG = { "[Measures].[M1][Zona].[A]", "[Measures].[M1][Zona].[B]", "[Measures].[M1][Zona].[All]" };
	static final double[] VALOR = { 3, 50, 53 };

	/**
	 * Collects the trimmed first column into a Set, so duplicate values collapse. Statements
	 * without a result set return an empty set.
	 */
	static Set<String> query(String sql, String... params) throws Exception {
		Set<String> result = new HashSet<String>();
		Connection c = ConnectionFactory.getConnectionStandalone();
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setString(i + 1, params[i]);
		}
		if (ps.execute()) {
			ResultSet rs = ps.getResultSet();
			while (rs.next()) {
				result.add(rs.getString(1).trim());
			}
		}
		c.close();
		return result;
	}

	static String h(int i) {
		return Util.bigHashCode(SIG[i]).toString();
	}

	@BeforeClass
	public static void celdas() throws Exception {
		new TableNameManagement(null, null);
		// Removes every prueba registration and drops every prueba table, so table numbering
		// starts again at 1.
		query("DELETE FROM secreto_Databases WHERE estadistica LIKE 'prueba_%'");
		for (String t : query("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE 'prueba%'")) {
			query("DROP TABLE " + t);
		}
		new IndexCreator(E).createTable(Util.getAllCellsTableName(E), false, true);
		for (int i = 0; i < SIG.length; i++) {
			// The parameters are the hash, the signature, the value and the primary flag; only
			// index 0 is primary.
			query("INSERT INTO " + Util.getAllCellsTableName(E) + " VALUES (?, ?, 'M1', ?, ?, '', 'Esq', 'Cubo', '', '', 0)",
					h(i), SIG[i], Double.toString(VALOR[i]), i == 0 ? "1" : "0");
		}
		MonSchemesTableManagement stc = new MonSchemesTableManagement(null, null);
		stc.createTableIfNoExist();
		stc.update(E, "/webroot/WEB-INF/Esq.xml", 1, "<Schema name=\"Esq\"/>");
	}

	@Test
	public void cargaResultadosLoadsSecretCellsAndWritesFinalReport() throws Exception {
		File sol = new File(SecretConst.FOLDER_SOLUTIONS);
		sol.mkdirs();
		File f = new File(sol, E + "__Esq__Cubo__csp_001.sol");
		PrintWriter w = new PrintWriter(f);
		// Both "=1" and " = 1.0" mark a secret, "=0" does not, and the malformed and unknown lines
		// must add nothing: only h(0) and h(1) end up in the table.
		w.println(h(0) + "=1\n" + h(1) + " = 1.0\n" + h(2) + "=0\nbasura\n12=1");
		w.close();
		// tres partes en el nombre: no se carga
		File otro = new File(sol, E + "__Esq__Cubo.sol");
		w = new PrintWriter(otro);
		w.println(h(2) + "=1");
		w.close();

		CargaResultadosSecreto.main(new String[] { "-e", E, "-reset", "-excel" });
		// sin estadistica no se carga ningun fichero
		assertNull(new ResultSecretsToDBWriter().write());
		f.delete();
		otro.delete();
		sol.delete();
		sol.getParentFile().delete();

		String tabla = new TableNameManagement(null, null).getDbNameIfExist(E, "Esq", "Cubo");
		// The first secrets table created for this statistic gets the number 1.
		assertEquals("PRUEBA_2000__1", tabla);
		assertEquals(new HashSet<String>(java.util.Arrays.asList(h(0), h(1))), query("SELECT hashCode FROM " + tabla));

		File xlsx = new File("excelReports", E + "_Informe_Completo.xlsx");
		Sheet sheet = new XSSFWorkbook(xlsx).getSheetAt(0);
		// A header row plus the two secret cells.
		assertEquals(3, sheet.getPhysicalNumberOfRows());
		for (int i = 1; i < 3; i++) {
			String firma = sheet.getRow(i).getCell(2).getStringCellValue();
			String tipo = sheet.getRow(i).getCell(5).getStringCellValue();
			// SIG[0], valued 3 and primary in the cells table, is expected as primario; SIG[1],
			// valued 50, as secundario.
			assertEquals(firma.equals(SIG[0]) ? "primario" : "secundario", tipo);
		}
		xlsx.delete();
		xlsx.getParentFile().delete();
	}

	@Test
	public void buildPrimariosListsPrimaryCells() throws Exception {
		File folder = new File(System.getProperty("java.io.tmpdir"));
		new GeneraExcelReport().buildPrimarios(E, folder, "primarios");
		File xlsx = new File(folder, "primarios.xlsx");
		Sheet sheet = new XSSFWorkbook(xlsx).getSheetAt(0);
		// A header row plus one row, because only the first cell has primario = 1.
		assertEquals(2, sheet.getPhysicalNumberOfRows());
		assertEquals(SIG[0], sheet.getRow(1).getCell(2).getStringCellValue());
		assertEquals(3.0, sheet.getRow(1).getCell(4).getNumericCellValue(), 0);
		xlsx.delete();
	}

	@Test
	public void indexCreatorAddsThreeIndexes() throws Exception {
		IndexCreator.main(new String[] { "-e", E });
		Set<String> indices = query("SELECT index_name FROM information_schema.statistics WHERE table_schema = DATABASE() AND table_name = ?",
				Util.getAllCellsTableName(E));
		assertTrue(indices.containsAll(java.util.Arrays.asList("index_hashCode_cheme_cube", "index_bigHashCode", "index_Signature")));
	}

	@Test
	public void secretTableNamesAreNumberedPerStatistic() throws Exception {
		// Numbering is per statistic, so prueba_2001 starts at 1 even though prueba_2000 already
		// has a table.
		assertEquals("PRUEBA_2001__1", new TableNameManagement(null, null).getDbName("prueba_2001", "S", "C1", true));
		// sin crear: solo el candidato, no se registra
		TableNameManagement tnm = new TableNameManagement(null, null);
		assertEquals("PRUEBA_2001__2", tnm.getDbName("prueba_2001", "S", "C2", false));
		assertNull(new TableNameManagement(null, null).getDbNameIfExist("prueba_2001", "S", "C2"));
		assertEquals("PRUEBA_2001__1", new TableNameManagement(null, null).getDbNameIfExist("prueba_2001", "S", "C1"));
		// creandolo despues con la misma instancia se registra y se crea su tabla
		assertEquals("PRUEBA_2001__2", tnm.getDbName("prueba_2001", "S", "C2", true));
		assertEquals("PRUEBA_2001__2", new TableNameManagement(null, null).getDbNameIfExist("prueba_2001", "S", "C2"));
		assertEquals(0, query("SELECT hashCode FROM PRUEBA_2001__2").size());
	}

	@Test
	public void failedStatementsCloseTheirConnectionAndFail() throws Exception {
		final List<Connection> abiertas = new ArrayList<Connection>();
		// Both anonymous subclasses record every connection they open, so the test can check that
		// each one is closed.
		JDBCBase base = new JDBCBase(null, null) {
			@Override
			protected Connection getConnection() throws SQLException {
				abiertas.add(super.getConnection());
				return abiertas.get(abiertas.size() - 1);
			}
		};
		JDBCSecretReader reader = new JDBCSecretReader(null, null) {
			@Override
			protected Connection getConnection() throws SQLException {
				abiertas.add(super.getConnection());
				return abiertas.get(abiertas.size() - 1);
			}
		};
		try {
			base.writeBatch(Arrays.asList("CREATE INDEX i ON prueba_no_existe (a)"));
		} catch (Exception e) {
		}
		try {
			reader.read("prueba_no_existe");
		} catch (Exception e) {
		}
		try {
			// sin tabla de celdas la carga falla en vez de no guardar ningun secreto
			new ResultSecretsToDBWriter("prueba_no_existe", 6).readCellInfos("prueba_no_existe", "S", "C");
			fail();
		} catch (SQLException e) {
		}
		assertEquals(2, abiertas.size());
		for (Connection c : abiertas) {
			assertTrue(c.isClosed());
		}
	}
}
