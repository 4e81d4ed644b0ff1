/*
 * Reopens the PDF at x and writes the result to y in append mode. It adds CRL-based revocation
 * data for the signing certificate of each existing signature, then adds a document timestamp from
 * the timestamp authority URL given in the code.
 */
package bravivex.signnet.business;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.LtvTimestamp;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

public class prueba {

	public void firma(String x, String y) throws IOException, GeneralSecurityException, DocumentException {
		PdfReader r = new PdfReader(x);
		FileOutputStream fout = new FileOutputStream(y);

		// Opens the document in append mode to add the Ltv data
		// to the DSS dictionary.
		PdfStamper stp = PdfStamper.createSignature(r, fout, '\0', null, true);
		LtvVerification v = stp.getLtvVerification();
		AcroFields af = stp.getAcroFields();

		// Adds CRL verification data for every signature of the pdf
		for (String sigName : af.getSignatureNames()) {
			// A null OCSP client with Level.CRL means only CRLs fetched online are stored, and
			// CertificateInclusion.NO leaves the certificates themselves out.
			v.addVerification(sigName, null, new CrlClientOnline(),

					LtvVerification.CertificateOption.SIGNING_CERTIFICATE,
					LtvVerification.Level.CRL,
					LtvVerification.CertificateInclusion.NO);
		}
		PdfSignatureAppearance sap = stp.getSignatureAppearance();
		// No credentials; 6500 is the space in bytes reserved for the timestamp token, and sha256
		// is the digest sent to the authority.
		TSAClientBouncyCastle tsa = new TSAClientBouncyCastle(
				"http://tsa.swisssign.net/", null, null, 6500, "sha256");
		// A null field name lets iText pick one; this call writes the timestamp signature and
		// completes the output.
		LtvTimestamp.timestamp(sap, tsa, null);

		r.close();
	}
}
