/*
 * Builds a tiny site in a temporary folder and runs Chequeador over it. The test checks that only
 * the missing local page counts as a generation error and is logged, and that a missing start page
 * adds one more error. Setting is a singleton and Contexto's counters are static, so the counts
 * carry over between runs in the same JVM.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class ChequeadorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anotaLosEnlacesAFicherosQueFaltan() throws Exception {
		Setting setting = Setting.getInstance();
		setting.setEstadistica("irpf/2012");
		setting.setFolderOut(tmp.getRoot());
		setting.setFolderLogOut(tmp.newFolder("logs"));
		File out = tmp.newFolder("irpf-2012");
		FileUtils.writeStringToFile(new File(out, "home.html"),
				"<a href=\"a.html\">a</a> <a href=\"#\">b</a> <a href=\"http://otro/x.html\">c</a>"
				+ " <a href=\"https://otro/y.html\">d</a> <a href=\"mailto:a@otro.es\">e</a>\n", "UTF-8");
		FileUtils.writeStringToFile(new File(out, "a.html"),
				"<img src=\"logo.gif\"> <a href=\"falta.html\">x</a>\n<a href=\"home.html\">h</a> <a href=\"falta.html\">y</a>\n", "UTF-8");
		FileUtils.writeStringToFile(new File(out, "logo.gif"), "GIF89a", "UTF-8");
		setting.setFolderOut(out);

		new Chequeador().chequea();
		// home.html's '#', http, https and mailto links raise no error; a.html links falta.html
		// twice, and that counts as a single error.
		assertEquals(1, Contexto.getGenerationErrorsCount());
		// The checked list has two lines.
		assertEquals(2, FileUtils.readLines(new File(setting.getFolderLogOut(), "listadoChequeados.txt"), "UTF-8").size());
		String errores = FileUtils.readFileToString(new File(setting.getFolderLogOut(), "ErroresDeGeneracion.txt"), "UTF-8");
		assertTrue(errores, errores.contains("No existe el fichero:\tfalta.html"));

		setting.setChkInitial("noexiste.html");
		new Chequeador().chequea();
		// The counter keeps the earlier 1; the missing start page adds one error, and the loop
		// then has nothing to read.
		assertEquals(2, Contexto.getGenerationErrorsCount());
	}
}
