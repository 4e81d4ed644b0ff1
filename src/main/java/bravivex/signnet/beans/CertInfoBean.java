/*
 * Reads the display data of an X509 certificate: its serial number in hexadecimal, its validity
 * dates, the CN of its subject and issuer, and an e-mail value from the subject. The constructor
 * sets every value once and the getters only return them.
 */
package bravivex.signnet.beans;

import java.security.cert.X509Certificate;
import java.util.Date;

import com.itextpdf.text.pdf.security.CertificateInfo;

public class CertInfoBean { 
	
	private X509Certificate certificate;
	
	private String serie;
	private String issuerCN;
	private String subjectCN;
	private Date notBefore;
	private Date notAfter;
	private String email;
	
	
	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getSerie() {
		return serie;
	}

	public String getIssuerCN() {
		return issuerCN;
	}

	public String getSubjectCN() {
		return subjectCN;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public String getEmail() {
		return email;
	}

	public CertInfoBean(X509Certificate x509Certificate) {
			certificate = x509Certificate;
			notAfter    = certificate.getNotAfter();
			notBefore   = certificate.getNotBefore();
			// The serial is written in base 16 without leading zeros, so serial 255 becomes "ff".
			serie       = certificate.getSerialNumber().toString(16);

			// Each tokenizer yields one "key=value" attribute of the distinguished name at a time.
			CertificateInfo.X509NameTokenizer subjectTkn = new CertificateInfo.X509NameTokenizer(certificate.getSubjectDN().getName());
	        CertificateInfo.X509NameTokenizer issuerTkn  = new CertificateInfo.X509NameTokenizer(certificate.getIssuerDN().getName());
	        
			while (subjectTkn.hasMoreTokens()) {
	                String datoSub = subjectTkn.nextToken();		                
	                if (datoSub.startsWith("CN")) {
	                		// substring(3) drops the "CN=" prefix, so "CN=Root" gives "Root". If
	                		// several tokens start with CN, the last one read wins, and the field
	                		// stays null when none matches.
	                		subjectCN = datoSub.substring(3);
		                    
		            }
	                if (datoSub.startsWith("E")) {
	            		// Keeps everything after the first "=" of any subject token starting with
	            		// "E".
	            		email = datoSub.substring(datoSub.indexOf("=") + 1);
	                    
	            	 }
	         }
			
			while (issuerTkn.hasMoreTokens()) {
                String datoIs = issuerTkn.nextToken();
                if (datoIs.startsWith("CN")) {
                	// Like the subject CN, the last matching token wins, and the field stays null
                	// when none is found.
                	issuerCN = datoIs.substring(3);
                    
                }
               
         }

	}
}


/* 	DTO CertInfoBean
*
*	Lee los datos necesarios para mostrar la información asociada a un certificado.
*
*/
