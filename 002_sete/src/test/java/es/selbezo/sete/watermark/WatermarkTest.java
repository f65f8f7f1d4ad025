/*
 * Builds a two-page PDF, stamps it with Watermark.addWatermarkToPdf and checks that the page count
 * is kept and that each page has an image among its resources.
 */
package es.selbezo.sete.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WatermarkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void estampaLaImagenEnCadaPagina() throws Exception {
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage());
		doc.addPage(new PDPage());
		File src = tmp.newFile("doc.pdf");
		doc.save(src);
		doc.close();
		File dest = new File(tmp.getRoot(), "marcado.pdf");
		// watermark.gif is resolved against the working directory of the test run.
		Watermark.addWatermarkToPdf(src, new File("watermark.gif"), dest);

		doc = PDDocument.load(dest);
		assertEquals(2, doc.getNumberOfPages());
		for (PDPage page : doc.getPages()) {
			PDResources res = page.getResources();
			// Only the first XObject name of each page is checked; it must be an image.
			assertTrue(res.getXObject(res.getXObjectNames().iterator().next()) instanceof PDImageXObject);
		}
		doc.close();
	}
}
