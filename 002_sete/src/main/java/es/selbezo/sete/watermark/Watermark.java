/*
 * Loads a PDF, draws one image at 30% fill opacity centred on each page's media box, and saves the
 * copy to dest; the document is closed even when loading the image or saving fails.
 */
package es.selbezo.sete.watermark;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

/**
 * Copia un pdf poniendo una imagen semitransparente (marca de agua) en el centro de cada pagina.
 */
public class Watermark {

	public static void addWatermarkToPdf(File src, File image, File dest) throws IOException {
		PDDocument document = PDDocument.load(src);
		try {
			PDImageXObject img = PDImageXObject.createFromFileByContent(image, document);
			PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
			gs.setNonStrokingAlphaConstant(0.3f);
			for (PDPage page : document.getPages()) {
				PDRectangle box = page.getMediaBox();
				// La imagen se reduce si no cabe en la pagina
				float scale = Math.min(1f, Math.min(box.getWidth() / img.getWidth(), box.getHeight() / img.getHeight()));
				float w = img.getWidth() * scale;
				float h = img.getHeight() * scale;
				// APPEND draws over the existing content, and the last true resets the graphics
				// state so the page's own transforms do not move the image.
				PDPageContentStream cs = new PDPageContentStream(document, page,
						PDPageContentStream.AppendMode.APPEND, true, true);
				cs.setGraphicsStateParameters(gs);
				cs.drawImage(img, box.getLowerLeftX() + (box.getWidth() - w) / 2,
						box.getLowerLeftY() + (box.getHeight() - h) / 2, w, h);
				cs.close();
			}
			document.save(dest);
		} finally {
			document.close();
		}
	}
}
