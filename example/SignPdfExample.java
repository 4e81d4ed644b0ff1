/*
 * Runs the library's full path once, from image to checked signature. The JPEG in args[2] is
 * converted to an intermediate PDF, and a visible signer built from the PKCS#12 file args[0] with
 * password args[1] signs that PDF into args[3]. The signed file is then verified, and every
 * signature found is listed.
 */
import bravivex.signnet.beans.CertVerifyBean;
import bravivex.signnet.business.CertInfo;
import bravivex.signnet.business.CertificateLocation;
import bravivex.signnet.business.ConverterPdf;
import bravivex.signnet.business.FixedPosition;
import bravivex.signnet.business.FixedSignaturePosition;
import bravivex.signnet.business.SignNet;
import bravivex.signnet.business.SignNetVisiblePdf;
import bravivex.signnet.business.SignerType;

/**
 * Turns a JPEG into a PDF/A file, signs it visibly with a PKCS#12 certificate and verifies it.
 * Arguments: certificate.p12 password image.jpg signed.pdf
 */
public class SignPdfExample {
	public static void main(String[] args) throws Exception {
		// The intermediate PDF is named after the output with a suffix, placed beside it, and left
		// on disk afterwards.
		String pdf = args[3] + ".origen.pdf";
		ConverterPdf.convertJpg(args[2], pdf);

		CertInfo certInfo = new CertInfo(CertificateLocation.PFX, null, args[1].toCharArray(), args[0], null, 6);
		// The cast is needed to reach the visible-signature parameters set below.
		SignNetVisiblePdf signer = (SignNetVisiblePdf) SignNet.getInstance(SignerType.VISIBLE_PDF_SIGNER, certInfo);
		FixedSignaturePosition position = new FixedSignaturePosition();
		// Fixed placement uses a named anchor plus the box size. In the tests, a second signature
		// with the same anchor is stacked directly above the first rather than over it.
		position.setFixedPosition(FixedPosition.BOTTOM_RIGHT);
		position.setWidth(180);
		position.setHeight(60);
		signer.getParameters().setSignaturePosition(position);
		signer.getParameters().setReason("Ejemplo");
		signer.getParameters().setShowReason(true);
		signer.sign(pdf, args[3]);

		// verify and InformacionValidacion are static, and the list describes the most recent
		// verify call, so it must be read after that call.
		System.out.println("Firma válida: " + SignNetVisiblePdf.verify(args[3]));
		for (CertVerifyBean firma : SignNetVisiblePdf.InformacionValidacion()) {
			System.out.println(firma.getNumber() + ". " + firma.getSubject() + " - " + firma.getDateSignature());
		}
	}
}
