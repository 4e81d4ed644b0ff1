/*
 * Runs the PDF signers end to end against the shared TestPki.Signing fixture: a CA, a signer
 * certificate, a timestamp service and a work directory. Helpers build invisible or visible
 * signers with preset reason, location and timestamp URLs, sign a file twice, and read a field's
 * rectangle back with iText. The tests cover JPEG conversion, signing and verifying, fixed, field,
 * coordinate and tag placement, OCSP embedding, the split preSign/postSign flow, LTV data, and
 * text conversion. verify and InformacionValidacion are static, so each check reads the call just
 * before it.
 */
package bravivex.signnet.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import bravivex.signnet.beans.CertVerifyBean;
import bravivex.signnet.beans.PresignData;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

public class PdfSignTest {
	private static TestPki.Signing pki;

	@BeforeClass
	public static void setUp() throws Exception {
		// One fixture supplies the certificate, CA, TSA and working directory for every test here.
		pki = TestPki.Signing.get();
	}

	/**
	 * The parameters are set on every call, so a change one test makes, such as clearing the TSA
	 * URLs, is overwritten the next time this helper runs.
	 */
	private SignNetInvisiblePdf invisible() {
		SignNetInvisiblePdf signer = (SignNetInvisiblePdf) SignNet.getInstance(SignerType.INVISIBLE_PDF_SIGNER, pki.certInfo);
		signer.getParameters().setReason("Aprobado");
		signer.getParameters().setLocation("Lima");
		signer.getParameters().setContact("ana@bravivex.pe");
		signer.getParameters().setTsaServiceUrls(pki.tsaUrls());
		return signer;
	}

	/**
	 * A new BufferedImage is all black; it is written as JPEG into the fixture directory, and its
	 * path is returned.
	 */
	private String jpeg(String name, int width, int height) throws Exception {
		File file = pki.file(name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	@Test
	public void convertJpgMakesPdfA1bPageLargerThanTheImage() throws Exception {
		String pdf = pki.file("imagen.pdf").getPath();
		ConverterPdf.convertJpg(jpeg("imagen.jpg", 200, 120), pdf);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(1, reader.getNumberOfPages());
		// A 200x120 image gives a 300x220 page, 100 points larger each way, and the XMP must
		// contain the PDF/A identification schema.
		assertEquals(300f, reader.getPageSize(1).getWidth(), 0.01);
		assertEquals(220f, reader.getPageSize(1).getHeight(), 0.01);
		assertTrue(new String(reader.getMetadata(), "UTF-8").contains("pdfaid"));
	}

	@Test
	public void invisibleSignFileAndBytesVerify() throws Exception {
		// The boolean asks for XMP metadata; the signer refuses a file without it, as the next
		// test shows.
		String source = TestPki.pdf(pki.file("inv.pdf"), true, "Documento de prueba");
		String target = pki.file("inv-firmado.pdf").getPath();
		invisible().sign(source, target);
		assertTrue(SignNetInvisiblePdf.verify(target));
		// Bean 0 is the only signature here: its subjects keep the CN= prefix, and its expiry
		// equals the signer certificate's notAfter.
		CertVerifyBean info = SignNetInvisiblePdf.InformacionValidacion().get(0);
		assertTrue(Arrays.asList(info.getSubjects()).contains("CN=Ana Firmante"));
		assertEquals("Aprobado", info.getReason());
		assertEquals(pki.signer.cert.getNotAfter(), info.getDateExpire());

		// The byte-array overload returns the signed document instead of writing a file, and
		// verify accepts bytes too.
		byte[] signed = invisible().sign(Files.readAllBytes(new File(source).toPath()));
		assertTrue(SignNetInvisiblePdf.verify(signed));
	}

	@Test
	public void invisibleRefusesOrRejectsWhatTheCodeChecks() throws Exception {
		String noXmp = TestPki.pdf(pki.file("sin-xmp.pdf"), false, "Sin metadatos");
		try {
			// Signing a file without XMP throws a RuntimeException and leaves the PDF/A message in
			// the static status.
			invisible().sign(noXmp, pki.file("sin-xmp-firmado.pdf").getPath());
			fail("a PDF without XMP metadata is not PDF/A");
		} catch (RuntimeException expected) {
			assertEquals("El Documento no cumple con el standar PDF/A", SignNetInvisiblePdf.getStatus());
		}

		String source = TestPki.pdf(pki.file("inv2.pdf"), true, "Documento");
		// A document with no signature does not verify.
		assertFalse(SignNetInvisiblePdf.verify(source));

		String target = pki.file("inv2-firmado.pdf").getPath();
		invisible().sign(source, target);
		String changed = pki.file("inv2-cambiado.pdf").getPath();
		// Append mode writes the drawing as an incremental update after the signed revision, so
		// the signature covers only part of the file and verify must reject it.
		PdfStamper stamper = new PdfStamper(new PdfReader(target), new FileOutputStream(changed), '\0', true);
		stamper.getOverContent(1).rectangle(10, 10, 50, 50);
		stamper.close();
		assertFalse(SignNetInvisiblePdf.verify(changed));

		SignNetInvisiblePdf withoutTsa = invisible();
		// With the TSA list cleared, the signature still verifies, so a timestamp is not required.
		withoutTsa.getParameters().setTsaServiceUrls(null);
		String untimed = pki.file("inv3-firmado.pdf").getPath();
		withoutTsa.sign(source, untimed);
		assertTrue(SignNetInvisiblePdf.verify(untimed));
	}

	@Test
	public void invisibleSignedTwiceVerifiesTheLatestSignature() throws Exception {
		TestPki.Issued juan = TestPki.leaf("CN=Juan Firmante,O=Bravivex,C=PE", pki.ca, pki.http.url("/ca.crl"));
		String p12 = TestPki.p12(pki.file("juan.p12"), "juan", juan.keys.getPrivate(), pki.password, juan.cert, pki.ca.cert);
		SignNetInvisiblePdf first = (SignNetInvisiblePdf) SignNet.getInstance(SignerType.INVISIBLE_PDF_SIGNER,
				new CertInfo(CertificateLocation.PFX, null, pki.password, p12, null, 6));
		first.getParameters().setTsaServiceUrls(pki.tsaUrls());
		String source = TestPki.pdf(pki.file("doble.pdf"), true, "Documento");
		String once = pki.file("doble-1.pdf").getPath();
		String twice = pki.file("doble-2.pdf").getPath();
		// Two certificates from the same CA sign in turn, and verify reports the later signer's
		// certificate in bean 0.
		first.sign(source, once);
		invisible().sign(once, twice);

		assertTrue(SignNetInvisiblePdf.verify(twice));
		assertEquals(pki.signer.cert, SignNetInvisiblePdf.InformacionValidacion().get(0).getChain()[0]);
		assertTrue(SignNetInvisiblePdf.verify(Files.readAllBytes(new File(twice).toPath())));
	}

	/**
	 * Like invisible(), plus a position and showReason; signTwice passes the same position object
	 * to both signers.
	 */
	private SignNetVisiblePdf visible(SignaturePosition position) {
		SignNetVisiblePdf signer = (SignNetVisiblePdf) SignNet.getInstance(SignerType.VISIBLE_PDF_SIGNER, pki.certInfo);
		signer.getParameters().setSignaturePosition(position);
		signer.getParameters().setReason("Visto bueno");
		signer.getParameters().setLocation("Lima");
		signer.getParameters().setShowReason(true);
		signer.getParameters().setTsaServiceUrls(pki.tsaUrls());
		return signer;
	}

	/** Signs the source at the position, then signs the result again; returns the twice-signed file. */
	private String signTwice(SignaturePosition position, String source, String name) {
		String once = pki.file(name + "-1.pdf").getPath();
		String twice = pki.file(name + "-2.pdf").getPath();
		// The second signer works on the first one's output, so its box has to avoid the signature
		// already there.
		visible(position).sign(source, once);
		visible(position).sign(once, twice);
		return twice;
	}

	/**
	 * A 150x60 box at the given anchor, on the default page 1.
	 */
	private static FixedSignaturePosition fixed(FixedPosition place) {
		FixedSignaturePosition position = new FixedSignaturePosition();
		position.setFixedPosition(place);
		position.setWidth(150);
		position.setHeight(60);
		return position;
	}

	/**
	 * Reads the first widget rectangle of the named field; fixed and coordinate positions name
	 * fields Signature1, Signature2 and so on.
	 */
	private static com.itextpdf.text.Rectangle position(String pdf, String field) throws Exception {
		return new PdfReader(pdf).getAcroFields().getFieldPositions(field).get(0).position;
	}

	@Test
	public void visibleFixedPositionSecondSignatureMovesOffTheFirst() throws Exception {
		FixedSignaturePosition position = fixed(FixedPosition.BOTTOM_RIGHT);
		String source = TestPki.pdf(pki.file("fija.pdf"), true, "Documento");
		String twice = signTwice(position, source, "fija");

		com.itextpdf.text.Rectangle first = position(twice, "Signature1");
		com.itextpdf.text.Rectangle second = position(twice, "Signature2");
		// The second box shares the first one's left edge and sits on its top. With a crop-box
		// bottom b and height 60, the first box spans b to b+60 and the second spans b+60 to
		// b+120.
		assertEquals(new PdfReader(source).getCropBox(1).getBottom(), first.getBottom(), 0.01);
		assertEquals(first.getLeft(), second.getLeft(), 0.01);
		assertEquals(first.getTop(), second.getBottom(), 0.01);
		assertTrue(SignNetVisiblePdf.verify(twice));
		// Beans come in signature order, numbered 1 and 2, and subject holds the bare CN.
		List<CertVerifyBean> signers = SignNetVisiblePdf.InformacionValidacion();
		assertEquals(2, signers.size());
		assertEquals(1, signers.get(0).getNumber());
		assertEquals(2, signers.get(1).getNumber());
		assertEquals("Ana Firmante", signers.get(1).getSubject());
		assertEquals(pki.signer.cert.getNotAfter(), signers.get(0).getDateExpire());
		assertEquals(pki.signer.cert.getNotBefore(), signers.get(0).getDateInicial());

		// Verifying the bytes refills the static list, which again has number 2 at index 1.
		assertTrue(SignNetVisiblePdf.verify(Files.readAllBytes(new File(twice).toPath())));
		assertEquals(2, SignNetVisiblePdf.InformacionValidacion().get(1).getNumber());
	}

	@Test(timeout = 120000)
	public void visibleSignatureCarryingItsOcspAnswerVerifies() throws Exception {
		// The responder lives only until validateOcsp returns GOOD. getOcspValido is read after
		// the process is destroyed, so the signer embeds the answer kept from that call rather
		// than asking a live responder.
		int port = TestPki.freePort();
		Process responder = TestPki.ocspResponder(pki.dir, port, pki.ca, pki.ca, pki.signer, null);
		try {
			assertEquals(OcspCertStatus.GOOD, Ocsp.validateOcsp(pki.signer.cert, "http://127.0.0.1:" + port, pki.ca.cert));
		} finally {
			responder.destroy();
		}
		SignNetVisiblePdf signer = visible(fixed(FixedPosition.MIDDLE_LEFT));
		signer.getParameters().setOcspValidate(Ocsp.getOcspValido());
		String target = pki.file("ocsp-firmado.pdf").getPath();
		signer.sign(TestPki.pdf(pki.file("ocsp.pdf"), true, "Documento"), target);

		assertTrue(SignNetVisiblePdf.verify(target));
		assertFalse(TestPki.isOpen(target));
		// The embedded OCSP answer is read back into bean 0.
		assertNotNull(SignNetVisiblePdf.InformacionValidacion().get(0).getOcsp());
		assertTrue(SignNetVisiblePdf.verify(Files.readAllBytes(new File(target).toPath())));
	}

	@Test
	public void visibleInAFieldTheDocumentHas() throws Exception {
		String source = pki.file("campo.pdf").getPath();
		String blank = TestPki.pdf(pki.file("campo-base.pdf"), true, "Documento con campo");
		PdfStamper stamper = new PdfStamper(new PdfReader(blank), new FileOutputStream(source));
		// An empty field is added on page 1 from 100,100 to 300,160. Signing into it must leave
		// that field as the document's only signature name.
		stamper.addSignature("CampoFirma", 1, 100, 100, 300, 160);
		stamper.close();
		FieldSignaturePosition position = new FieldSignaturePosition();
		position.setSignatureField("CampoFirma");
		String target = pki.file("campo-firmado.pdf").getPath();
		visible(position).sign(source, target);

		assertTrue(SignNetVisiblePdf.verify(target));
		assertEquals(Arrays.asList("CampoFirma"), new PdfReader(target).getAcroFields().getSignatureNames());
	}

	@Test
	public void visibleByCoordinatesTakesTheBeanOfEachSignature() throws Exception {
		CoordinateSignaturePosition position = new CoordinateSignaturePosition();
		// Bean 1 places the first signature and bean 2 the second, matched by positionCoord, with
		// x1 and x2 as the left and right edges, so Signature2 spans 300 to 450.
		position.setCoordinates(Arrays.asList(coordinate(1, 50, 50, 200, 100), coordinate(2, 300, 50, 450, 100)));
		String source = TestPki.pdf(pki.file("coord.pdf"), true, "Documento");
		String twice = signTwice(position, source, "coord");

		assertEquals(50f, position(twice, "Signature1").getLeft(), 0.01);
		assertEquals(300f, position(twice, "Signature2").getLeft(), 0.01);
		assertEquals(450f, position(twice, "Signature2").getRight(), 0.01);
	}

	private static bravivex.signnet.beans.CoordinateBean coordinate(int number, float x1, float y1, float x2, float y2) {
		bravivex.signnet.beans.CoordinateBean bean = new bravivex.signnet.beans.CoordinateBean();
		bean.setPositionCoord(number);
		bean.setX1(x1);
		bean.setY1(y1);
		bean.setX2(x2);
		bean.setY2(y2);
		return bean;
	}

	@Test
	public void visibleAtTagLandsOnEachOccurrenceInTurn() throws Exception {
		TagSignaturePosition position = new TagSignaturePosition();
		position.setSignatureTag("FIRMAR");
		position.setWidth(120);
		position.setHeight(40);
		String source = TestPki.pdf(pki.file("tag.pdf"), true, "Primero FIRMAR aqui", "texto", "texto", "Luego FIRMAR aqui");
		String twice = signTwice(position, source, "tag");

		// Field names join the tag, the occurrence index from 0 and the signature number. The
		// second signature lands on the later occurrence, which lies lower on the page.
		com.itextpdf.text.Rectangle first = position(twice, "FIRMAR0-1");
		com.itextpdf.text.Rectangle second = position(twice, "FIRMAR1-2");
		assertTrue(second.getTop() < first.getTop());
		assertTrue(SignNetVisiblePdf.verify(twice));
	}

	@Test
	public void visibleGraphicNeedsAnImageOrFallsBackToDescription() throws Exception {
		FixedSignaturePosition position = fixed(FixedPosition.MIDDLE_MIDDLE);
		String source = TestPki.pdf(pki.file("grafico.pdf"), true, "Documento");

		SignNetVisiblePdf withImage = visible(position);
		// This mode comes with an image and is kept as set.
		withImage.getParameters().setRenderingMode(com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
		withImage.getParameters().setSingImage(com.itextpdf.text.Image.getInstance(jpeg("rubrica.jpg", 60, 30)));
		String target = pki.file("grafico-firmado.pdf").getPath();
		withImage.sign(source, target);
		assertTrue(SignNetVisiblePdf.verify(target));
		assertEquals(com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION,
				withImage.getParameters().getRenderingMode());

		SignNetVisiblePdf withoutImage = visible(position);
		// GRAPHIC without an image is switched to DESCRIPTION on this signer's own parameters,
		// which the assertion reads after sign.
		withoutImage.getParameters().setRenderingMode(com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode.GRAPHIC);
		withoutImage.sign(source, pki.file("grafico-sin-imagen.pdf").getPath());
		assertEquals(com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode.DESCRIPTION,
				withoutImage.getParameters().getRenderingMode());
	}

	/**
	 * preSign prepares the document for the chain and returns the bytes to sign. An external
	 * SHA256withRSA signature over those bytes then goes to postSign, which completes the file.
	 * The source path ends up signed in place, which is why the tests verify the source
	 * afterwards.
	 */
	private void preSignThenPostSign(SignNetPdf signer, String source) throws Exception {
		PresignData data = signer.preSign(pki.certInfo.getChain(), source);
		Signature external = Signature.getInstance("SHA256withRSA");
		external.initSign(pki.signer.keys.getPrivate());
		external.update(data.getAuthenticatedAttributeBytes());
		signer.postSign(data, external.sign());
	}

	@Test
	public void preSignAndPostSignWithAnExternalSigner() throws Exception {
		String invisibleSource = TestPki.pdf(pki.file("dos-pasos-inv.pdf"), true, "Documento");
		SignNetInvisiblePdf invisible = invisible();
		preSignThenPostSign(invisible, invisibleSource);
		assertTrue(SignNetInvisiblePdf.verify(invisibleSource));

		String visibleSource = TestPki.pdf(pki.file("dos-pasos-vis.pdf"), true, "Documento");
		FixedSignaturePosition position = fixed(FixedPosition.TOP_LEFT);
		preSignThenPostSign(visible(position), visibleSource);
		assertTrue(SignNetVisiblePdf.verify(visibleSource));
		// A single signature name shows that the two steps produce one field, not two.
		assertEquals(1, new PdfReader(visibleSource).getAcroFields().getSignatureNames().size());
	}

	@Test
	public void pruebaAddsLtvDataAndADocumentTimeStamp() throws Exception {
		String source = TestPki.pdf(pki.file("ltv.pdf"), true, "Documento");
		String signed = pki.file("ltv-firmado.pdf").getPath();
		invisible().sign(source, signed);
		String target = pki.file("ltv-dss.pdf").getPath();
		// The proxy properties point JDK HTTP connections at the TSA fixture's port while
		// prueba.firma runs. The old values are restored, or cleared if unset, in finally.
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(pki.tsa.getPort()));
		try {
			new prueba().firma(signed, target);
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
		}
		PdfReader reader = new PdfReader(target);
		// The result needs a DSS dictionary in the catalog and two signature names: the original
		// signature and the added document timestamp.
		assertNotNull(reader.getCatalog().getAsDict(PdfName.DSS));
		assertEquals(2, reader.getAcroFields().getSignatureNames().size());
	}

	/**
	 * Saved values may be null, and System.setProperty rejects a null value, so a missing value
	 * clears the key instead.
	 */
	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Test
	public void convertTextDocumentThroughLibreOffice() throws Exception {
		File text = pki.file("carta.txt");
		Files.write(text.toPath(), "Carta de prueba".getBytes("UTF-8"));
		String pdf = pki.file("carta.pdf").getPath();
		// A one-line text file must come out as a one-page PDF.
		ConverterPdf.convert(text.getPath(), pdf);
		assertEquals(1, new PdfReader(pdf).getNumberOfPages());
	}
}
