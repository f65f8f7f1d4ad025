/*
 * Checks that Zip.zip stores a folder's whole tree under the folder's own name, directories
 * included, with file content intact.
 */
package es.selbezo.sete.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void comprimeLaCarpetaBajoSuNombre() throws Exception {
		File folder = tmp.newFolder("irpf-2012");
		FileUtils.writeStringToFile(new File(folder, "mapa.xml"), "<book/>", "UTF-8");
		FileUtils.writeStringToFile(new File(folder, "img/graficos/chart0.png"), "png", "UTF-8");
		File zip = new File(tmp.getRoot(), "irpf-2012.zip");
		// The archive is written outside the folder being zipped, so it cannot include itself.
		Zip.zip(folder, zip);

		ZipFile zf = new ZipFile(zip);
		List<String> names = new ArrayList<String>();
		for (java.util.zip.ZipEntry e : Collections.list(zf.entries())) {
			names.add(e.getName());
		}
		Collections.sort(names);
		// Entry order in the archive is not relied on, hence the sort. Directories appear as their
		// own entries ending in "/".
		assertEquals("[irpf-2012/, irpf-2012/img/, irpf-2012/img/graficos/, irpf-2012/img/graficos/chart0.png, irpf-2012/mapa.xml]",
				names.toString());
		assertEquals("<book/>", IOUtils.toString(zf.getInputStream(zf.getEntry("irpf-2012/mapa.xml")), "UTF-8"));
		zf.close();
	}
}
