/*
 * Checks the folders Setting builds from the output folder and the estadistica. The name is
 * lowercased. The last part becomes a parent-year folder, for example IRPF/2012 gives
 * irpf/irpf-2012. The parts before the year also form the parent path and the image subfolder.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void carpetasDeLaEstadistica() {
		Setting setting = Setting.getInstance();
		File out = tmp.getRoot();
		setting.setFolderOut(out);
		setting.setEstadistica("IRPF/2012");
		assertEquals(new File(out, "irpf/irpf-2012"), setting.getFolderEstadOut());
		// Getting the estadistica folder also creates it on disk.
		assertTrue(new File(out, "irpf/irpf-2012").isDirectory());
		assertEquals(new File(out, "irpf/irpf-2012_logs"), setting.getFolderLogOut());
		assertEquals(new File(out, "irpf/irpf-2012/img/irpf"), setting.getImgFolder());
		// estilo_azul: [th.row-heading-span=B0E6F2]
		assertEquals("B0E6F2", setting.getEstilos().get("th.row-heading-span"));

		setting.setEstadistica("peticiones_x/irpf/2012");
		assertEquals(new File(out, "peticiones_x/irpf/irpf-2012"), setting.getFolderEstadOut());
		// The image folder repeats every part except the year under img, here
		// img/peticiones_x/irpf.
		assertEquals(new File(out, "peticiones_x/irpf/irpf-2012/img/peticiones_x/irpf"), setting.getImgFolder());

		// -split sin valor deploy para la estadistica: la carpeta sin subcarpeta
		setting.setEstadistica("otra/2012");
		setting.setValueDeploy(null);
		setting.setSplit(true);
		try {
			// With split on but no deploy value, no subfolder is added; split is reset in finally
			// because the singleton is shared.
			assertEquals(new File(out, "otra/otra-2012"), setting.getFolderEstadOut());
		} finally {
			setting.setSplit(false);
		}
	}
}
