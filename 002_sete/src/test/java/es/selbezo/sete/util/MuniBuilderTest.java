/*
 * Runs MuniBuilder for 2012 against a local HTTP server. It checks that one workbook is written
 * per municipality in its province folder, that only one entry remains two levels above the region
 * folder, and that a second run leaves existing workbooks untouched.
 */
package es.selbezo.sete.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import es.selbezo.sete.jgenerator.GenStandIn;
import es.selbezo.sete.jgenerator.Setting;

/**
 * MuniBuilder 2012 con los dos municipios de municipios.txt: un libro por municipio; la segunda
 * vez no se rehacen.
 */
public class MuniBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unLibroPorMunicipio() throws Exception {
		// The server must be stopped in finally, or its port stays bound for later tests.
		HttpServer server = GenStandIn.arranca(GenStandIn.PAGES);
		File folder = new File(tmp.getRoot(),
				"peticionesirpf/irpf_municipios_ccaa/irpf_municipios_ccaa-2012_excel/peticiones_ayuntamientos_2012/Castilla_y_leon");
		File avila = new File(folder, "Avila/Avila.xlsx");
		try {
			Setting.getInstance().setFolderOut(tmp.getRoot());
			MuniBuilder.main(new String[] { "2012" });
			assertTrue(avila.length() > 0);
			assertTrue(new File(folder, "Segovia/Cuellar.xlsx").length() > 0);
			// Two levels up from the region folder only one entry remains, so the shared workbook
			// built along the way is deleted.
			assertEquals(1, folder.getParentFile().getParentFile().list().length); // el libro comun se borra

			// A fixed modification time of 1000 ms: if the second run rewrote Avila.xlsx, the time
			// would change.
			avila.setLastModified(1000);
			MuniBuilder.main(new String[] { "2012" });
			assertEquals(1000, avila.lastModified());
		} finally {
			server.stop(0);
		}
	}
}
