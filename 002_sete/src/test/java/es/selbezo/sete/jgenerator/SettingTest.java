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
		assertTrue(new File(out, "irpf/irpf-2012").isDirectory());
		assertEquals(new File(out, "irpf/irpf-2012_logs"), setting.getFolderLogOut());
		assertEquals(new File(out, "irpf/irpf-2012/img/irpf"), setting.getImgFolder());

		setting.setEstadistica("peticiones_x/irpf/2012");
		assertEquals(new File(out, "peticiones_x/irpf/irpf-2012"), setting.getFolderEstadOut());
		assertEquals(new File(out, "peticiones_x/irpf/irpf-2012/img/peticiones_x/irpf"), setting.getImgFolder());
	}
}
