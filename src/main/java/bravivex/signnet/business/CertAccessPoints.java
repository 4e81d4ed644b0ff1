/*
 * Pulls revocation and issuer locations out of one certificate. The constructor stores the
 * certificate, and readAccessPoints re-reads its DER encoding with Bouncy Castle, walks the CRL
 * distribution points and the authority information access extensions, and fills the three lists
 * that the getters return. getCrlUrl picks the URI of each distribution point. Parsing errors are
 * logged and swallowed, so the lists keep whatever was filled before the failure. A second call
 * creates a new CRL list when distribution points exist, but appends to any certificate and OCSP
 * lists already present.
 */
package bravivex.signnet.business;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Collects CRL, certificate (.crt or LDAP) and OCSP URLs from a certificate's extensions. Call
 * readAccessPoints before the getters. Each list stays null when nothing of its kind is found; the
 * CRL list is empty when its distribution points hold no URI.
 */
public class CertAccessPoints {
    private static Logger log = Logger.getLogger(CertAccessPoints.class);
	/**
	 * Must be non-null before readAccessPoints, which calls getEncoded on it.
	 */
	private X509Certificate certificate = null;

    /**
     * Replaced by a fresh list on each read that finds distribution points. The other two lists
     * are created lazily and then only appended to.
     */
    private List<String> crlUrls = null;
    private List<String> crtUrls = null;
    private List<String> ocspUrls = null;
    
    public List<String> getCrlUrls() {
		return crlUrls;
	}

	public List<String> getCrtUrls() {
		return crtUrls;
	}

	public List<String> getOcspUrls() {
		return ocspUrls;
	}

	public CertAccessPoints(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void readAccessPoints() {

        try {
            ByteArrayInputStream bIn = new ByteArrayInputStream(
            certificate.getEncoded());
            ASN1InputStream dIn = new ASN1InputStream(bIn);
            // The certificate encoding is a single ASN.1 sequence, which the structure below
            // splits into its to-be-signed part and the rest.
            ASN1Sequence seq = (ASN1Sequence)dIn.readObject();
            X509CertificateStructure obj = new X509CertificateStructure(seq);
           
            TBSCertificateStructure tbsCert = obj.getTBSCertificate();
            // Null when the certificate has no extensions; all three lists then stay null.
            X509Extensions     ext = tbsCert.getExtensions();


            if (ext != null) {
                X509Extension extVal = ext.getExtension(X509Extensions.CRLDistributionPoints);
                X509Extension extVal2 = ext.getExtension(X509Extensions.AuthorityInfoAccess);

                String url = null;
                

                if (extVal != null) {

                      // The extension value is an octet string that wraps the DER of the
                      // distribution point list, so it has to be parsed a second time.
                      ASN1OctetString  oct = extVal.getValue();
                      ASN1InputStream  aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
                      CRLDistPoint p = CRLDistPoint.getInstance(aIn.readObject());
                      aIn.close();
              
                      DistributionPoint[] points = p.getDistributionPoints();
                      // With zero points crlUrls stays null. With any points the list exists even
                      // if none of them yields a URI.
                      if (points.length != 0) {
                          crlUrls = new ArrayList<String>();
                          for (int i = 0; i != points.length; i++) {
                        	  
                              // The URL is the URI among the full names of the distribution point
                              url = getCrlUrl(points[i]);
                              
                              // Logged before the null check, so a point without a URI logs
                              // "null".
                              log.info("Url Crl encontrado: " + url);
                              if (url != null) {
                                  crlUrls.add(url.trim());
                              }
                          }
                      }

                      
                }else{
                	log.info("No hay Puntos de Distribucion Crl");
                }
                
                if(extVal2 != null){
                	
                	// Same double parse as for the CRL extension, here yielding the access
                	// descriptions.
                	ASN1OctetString  oct2 = extVal2.getValue();
                	ASN1InputStream  aIn2 = new ASN1InputStream(new ByteArrayInputStream(oct2.getOctets()));
                	AuthorityInformationAccess p2 = AuthorityInformationAccess.getInstance(aIn2.readObject());
                	aIn2.close();

                	AccessDescription[] accessDescriptions = p2.getAccessDescriptions();

                	if (accessDescriptions.length != 0) {
                		
                		for (AccessDescription accessDescription : accessDescriptions) {

                			// The access method tells them apart: caIssuers locations (.crt or ldap)
                			// are certificate URLs, and only the URI entries of the ocsp method go to
                			// OCSP; other entries are skipped.
                			if (accessDescription.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)) {
                				if (crtUrls == null) {
                					crtUrls = new ArrayList<String>();
                				}
                				// A GeneralName prints as its tag number, a colon and its value.
                				// Removing "6:" and trimming leaves the bare location. caIssuers
                				// entries are added whatever their tag, so a non-URI name is added
                				// in its printed form.
                				url = accessDescription.getAccessLocation().toString().replace("6:", "");
                				log.info("Url Crt encontrado: " + url);
                				crtUrls.add(url.trim());
                			} else if (accessDescription.getAccessMethod().equals(AccessDescription.id_ad_ocsp) && accessDescription.getAccessLocation().toString().contains("6:")) {
                				// "6:" is the URI tag of the GeneralName
                				if (ocspUrls == null) {
                					ocspUrls = new ArrayList<String>();
                				}
                				url = accessDescription.getAccessLocation().toString().replace("6:", "");
                				log.info("Url Ocsp encontrado: " + url);
                				// OCSP entries reach this line only when their printed form
                				// contains the URI tag "6:".
                				ocspUrls.add(url.trim());
                			}
                		}               	
                	}
                }else{
                	log.info("No hay Acceso a la Informacion de Autoridad");
                }
            }
        } catch (CertificateEncodingException e) {
        	// If an exception is thrown here, the lists keep the entries added before it.
        	log.error("CertificateEncodingException: ", e);
        } catch (IOException e) {
        	log.error("IOException: ", e);
        }
    }

    /**
     * The first URI among the full names of a CRL distribution point, or null when it has none.
     */
    static String getCrlUrl(DistributionPoint point) {
        // Only distribution points given as full names are searched. A name relative to the
        // issuer, or an absent name, yields null.
        DistributionPointName name = point.getDistributionPoint();
        if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
            for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    // Returns the first URI and ignores any further names in the same point.
                    return DERIA5String.getInstance(generalName.getName()).getString();
                }
            }
        }
        return null;
    }
	
}
