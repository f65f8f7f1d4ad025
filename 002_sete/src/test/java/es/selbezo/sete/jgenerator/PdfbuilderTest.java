/*
 * Runs Pdfbuilder's main in a separate JVM with the test classpath and checks its exit codes and
 * output. The generator folder under Setting's Linux path must exist before the runs; if it does
 * not, a symbolic link to the current folder is created. A valid .fo renders to a PDF beside it,
 * while a broken .fo or a missing second argument makes main exit with 1.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pdfbuilder main as the Linux host runs it, with the generator installed at
 * /home/jgenerator/generator (a link to this module when missing).
 */
public class PdfbuilderTest {

	private static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
			+ "<fo:simple-page-master master-name=\"a4\" page-height=\"29.7cm\" page-width=\"21cm\"><fo:region-body/>"
			+ "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"a4\">"
			+ "<fo:flow flow-name=\"xsl-region-body\"><fo:block>Declarantes 2012</fo:block></fo:flow></fo:page-sequence></fo:root>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int run(String... args) throws Exception {
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Pdfbuilder.class.getName() };
		String[] all = java.util.Arrays.copyOf(cmd, cmd.length + args.length);
		System.arraycopy(args, 0, all, cmd.length, args.length);
		// Output goes to a new temporary file, so the child cannot block on a full pipe, and
		// waitFor returns its exit code.
		Process p = new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		return p.waitFor();
	}

	@Test
	public void mainRendersTheFoBesideIt() throws Exception {
		File generator = new File(Setting.getInstance().getLinuxGeneratorPath(), "generator");
		if (!generator.exists()) {
			generator.getParentFile().mkdirs();
			// Creating the link needs write access to the Linux generator path's parent.
			Files.createSymbolicLink(generator.toPath(), new File(".").getAbsoluteFile().toPath());
		}
		File fo = tmp.newFile("irpf-2012.fo");
		FileUtils.writeStringToFile(fo, FO, "UTF-8");
		// Although salida.pdf is passed, the PDF appears beside the .fo as irpf-2012.pdf.
		assertEquals(0, run(fo.getPath(), "salida.pdf"));
		File pdf = new File(tmp.getRoot(), "irpf-2012.pdf");
		// ISO-8859-1 maps each byte to one char, so the %PDF header can be read from the binary
		// file.
		assertTrue(new String(FileUtils.readFileToByteArray(pdf), "ISO-8859-1").startsWith("%PDF"));

		FileUtils.writeStringToFile(fo, "<fo:root", "UTF-8");
		// A truncated .fo makes main exit with 1.
		assertEquals(1, run(fo.getPath(), pdf.getPath()));
		// Leaving out the second argument also gives exit code 1.
		assertEquals(1, run(fo.getPath()));
	}
}
