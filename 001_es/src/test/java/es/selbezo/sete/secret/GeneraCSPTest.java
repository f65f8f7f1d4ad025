/*
 * Runs GeneraCSP end to end over a cells table that a render of the host example fills, checks the
 * layout of the equation file it writes, and checks that a write failure reaches the caller. Two
 * smaller tests expect errors when the cells table is missing.
 */
package es.selbezo.sete.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teldemex.jpivot.example.HostExample;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * GeneraCSP sobre las celdas que escribe el ejemplo del host (esquema Irpf, base de datos irpf).
 */
public class GeneraCSPTest {

	/**
	 * Dropping the cells table first means the render below recreates it with only this run's
	 * cells.
	 */
	@Test
	public void writesEquationFilesFromTheCellsTable() throws Exception {
		SecretBatchTest.query("DROP TABLE IF EXISTS csp_2012__Celdas");
		HostExample.bindSecretDataSource();
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("estad", "csp/2012");
		session.put("secreto__csp_2012__Irpf__Renta__keys", "\"Declarantes\"");
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("idactual", "1");
		File webRoot = new File("../stubs/jpivot/example/webroot");
		HostExample.render(HostExample.model(webRoot, HostExample.MDX), HostExample.context(webRoot, session, request));

		GeneraCSP.main(new String[] { "-e", "csp_2012", "-db", "irpf" });

		File folder = new File(SecretConst.FOLDER_EQUATIONS);
		File ecu = new File(folder, "csp_2012__Irpf__Renta__csp_001.ecu");
		// The lines are read before the output folder is deleted, so the checks after the cleanup
		// still have them.
		List<String> lines = Files.readAllLines(ecu.toPath());
		// un CSP que no se puede escribir (una carpeta en su lugar) termina GeneraCSP con el error
		ecu.delete();
		// A directory in place of the file makes opening it for writing fail, and the test expects
		// that error to leave main.
		ecu.mkdir();
		try {
			GeneraCSP.main(new String[] { "-e", "csp_2012", "-db", "irpf" });
			fail("GeneraCSP termina sin error");
		} catch (FileNotFoundException e) {
		}
		// Cleanup runs before the assertions, so a failing check does not leave files behind.
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
		folder.getParentFile().delete();

		int nCeldas = Integer.parseInt(lines.get(1));
		int nEcuaciones = Integer.parseInt(lines.get(2 + nCeldas));
		assertEquals(3 + nCeldas + nEcuaciones, lines.size());
		assertTrue(nEcuaciones > 0);
		// las celdas ocultas (Hombre) que completan las ecuaciones entran en la tabla con autoCreate 1
		int ocultas = SecretBatchTest.query("SELECT hashCode FROM csp_2012__Celdas WHERE autoCreate = 1").size();
		assertTrue(ocultas > 0);
		// At least one cell line carries the status u.
		assertTrue(String.join("\n", lines).contains(" u "));
	}

	@Test(expected = SQLException.class)
	public void equationWriterFailsWithoutTheCellsTable() throws Exception {
		SecretBatchTest.query("DROP TABLE IF EXISTS sin_2012__Celdas");
		HostExample.bindSecretDataSource();
		// Writing equations with no cells table for the statistic must throw SQLException.
		new EquationWriter(null, "sin_2012", "Irpf", "Renta", 6, false, "csp_001", null).write();
	}

	@Test(expected = RuntimeException.class)
	public void duplicateHashCheckFailsWithoutCellsTable() {
		new GeneraCSP().checkDuplicateBigHashCode("prueba_no_existe", "S", "C");
	}
}
