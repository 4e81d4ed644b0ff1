package bravivex.signnet.business;

import java.io.File;
import java.io.FileOutputStream;

import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAWriter;

public class ConverterPdf {

	/**
	 * Writes the image as a single-page PDF/A-1b file. Any exception is printed and rethrown as a
	 * RuntimeException.
	 */
	public static void convertJpg(String docPath, String pdfPath) {

		try {
			// recuperar la imagen
			Image jpg = Image.getInstance(docPath);

			// crear documento PDF con el tamaño de la imagen más 100 adicionales
			float widthDoc = 100.0f + jpg.getWidth();
			// The page is 100 units wider and taller than the image; a 600x400 image gives a
			// 700x500 page.
			float heightDoc = 100.0f + jpg.getHeight();
			Rectangle pageSize = new Rectangle(widthDoc, heightDoc);

			Document document = new Document(pageSize);

			String pdfFilePath = pdfPath;
			FileOutputStream outPut = new FileOutputStream(pdfFilePath);

			PdfAWriter writer = null;

			writer = PdfAWriter.getInstance(document, outPut,
					PdfAConformanceLevel.PDF_A_1B);
			// PDF/A-1b requires XMP metadata, so it is created before the document is opened.
			writer.createXmpMetadata();
			writer.open();
			document.open();

			document.add(Image.getInstance(docPath));
			document.close();
			writer.close();

		} catch (Exception e) {
			System.out.println("Document Exception!" + e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Convert the source document to PDF format.
	 * 
	 * @param docPath
	 *            Source document path.
	 * @param pdfPath
	 *            PDF File Path
	 */

	public static void convert(String docPath, String pdfPath) {
		// Each call starts its own office process, and the finally block stops it even when
		// conversion throws.
		OfficeManager officeManager;
		officeManager = new DefaultOfficeManagerConfiguration()
				.buildOfficeManager();
		officeManager.start();
		OfficeDocumentConverter oConverter = new OfficeDocumentConverter(
				officeManager);
		try {
			oConverter.convert(new File(docPath), new File(pdfPath));
		} finally {
			officeManager.stop();
		}

	}

}
