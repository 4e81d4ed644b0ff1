package bravivex.signnet.text.pdf;

import com.itextpdf.text.pdf.security.PdfPKCS7;

/**
 * Time Stamp Authority Client interface
 */
public interface TSAClient {
    
    /**
     * Get the token size estimate.
     * Added to reserve space before signing; will be corrected later
     * @return an estimate of the token size
     */
    int getTokenSizeEstimate();

    /**
     * Get RFC 3161 timeStampToken.
     * Method may return null indicating that timestamp should be skipped.
     * @param pkcs7 PDF PKCS#7 object instance
     * @param digest the digest bytes to be time-stamped
     * @return encoded, TSA signed data of the timeStampToken
     * @throws Exception Exception is thrown in case of an error
     */
    byte[] getTimeStampToken(PdfPKCS7 pkcs7, byte[] digest) throws Exception;

}
