/*
 * Loads a signing certificate, its chain and its private key, either from the operating system's
 * certificate store or from a PKCS#12 file, and then checks that chain for signing. The
 * constructor fills alias, certificate, chain, keyStore and privateKey. The getters,
 * validateCertificationPath and the name-map methods read those fields, so the constructor must
 * succeed before they are used. Validation walks the chain from the top down to the signer,
 * checking signatures, expiry and key usage. It downloads CRLs through Crl and then runs a
 * BouncyCastle PKIX check against the JVM's trusted roots. Failure reasons go to a static status
 * string that all instances share.
 */
package bravivex.signnet.business;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.itextpdf.text.pdf.security.CertificateInfo;

public class CertInfo {
	private static Logger log = Logger.getLogger(CertInfo.class);
	/**
	 * Keystore type names passed to KeyStore.getInstance: the Windows personal store and the macOS
	 * keychain, the latter requested from the "Apple" provider.
	 */
	private final String MICROSOFT_WINDOWS_PROVIDER_TYPE = "Windows-MY";
	private final String MAC_PROVIDER_TYPE = "KeychainStore";

	private String alias;
	private Certificate certificate;
	private Certificate[] chain = null;
	private KeyStore keyStore;
	private PrivateKey privateKey;
	/**
	 * Passed unchanged as the last argument of every Crl.getCrlFromUrl call; the constructor
	 * always overwrites the default of 6.
	 */
	private long time = 6 ; 

	public String getAlias() {
		return alias;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public Certificate[] getChain() {
		return chain;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * The password opens both the store and the key. In the PKCS#12 branch the alias argument is
	 * replaced by the file's first alias, and rutaPfx is read only in that branch.
	 */
	public CertInfo(CertificateLocation certificateLocation, String alias,
			char[] password, String rutaPfx, String serie, long time)
			throws UnrecoverableKeyException, KeyStoreException,
			NoSuchProviderException, NoSuchAlgorithmException,
			CertificateException, IOException {
		// Registers BouncyCastle for the "BC" lookups in validateCertificationPath; adding it
		// again when it is already installed leaves the provider list as it was.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		String siso = System.getProperty("os.name");
		this.time = time;
		log.info( "time: "+ time);
		
		if (certificateLocation == CertificateLocation.CERTIFICATE_STORE) {
			log.info("KEYSTORE");
			// The three OS checks are independent, so if more than one substring matched, the last
			// assignment would win; the Linux branch uses the JVM's default keystore type.
			if (siso.toLowerCase().contains("win"))
				keyStore = KeyStore.getInstance(MICROSOFT_WINDOWS_PROVIDER_TYPE);
			if (siso.toLowerCase().contains("linu"))
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if (siso.toLowerCase().contains("mac"))
				keyStore = KeyStore.getInstance(MAC_PROVIDER_TYPE, "Apple");

			// With a null stream the Windows and Apple store types read the system store itself
			// rather than a file.
			keyStore.load(null, password);
			Enumeration<?> en = keyStore.aliases(); //lista todos los alias del almacén
			String as = "";
			log.info("ALIAS KEYSTORE");
			while (en.hasMoreElements()) {
				as = (String) en.nextElement();
				log.info("ALIAS: " + as);
				// A null alias is treated as empty so startsWith cannot throw; an empty given
				// alias matches the first store entry.
				if (as == null)
					as = "";
				// Matching is by prefix, so the first store alias starting with the given one is
				// taken, and its key is read with the given password. If none matches, chain,
				// certificate, privateKey and this.alias stay null.
				if (as.startsWith(alias)) {
					chain = keyStore.getCertificateChain(as);
					// this.alias keeps the given prefix, not the full store alias the key was
					// actually read under.
					this.alias = alias;
					// chain[0] is the signer's own certificate, and later entries are its issuers;
					// validateCertificationPath relies on this order.
					certificate = chain[0];
					privateKey = (PrivateKey) keyStore.getKey(as, password);
					break;
				}

			}

		} else {
			keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(new FileInputStream(rutaPfx), password);
			
			// Only the file's first alias is ever used, overriding the alias argument, so other
			// entries in a multi-entry file are ignored.
			alias = keyStore.aliases().nextElement();
		
			chain = keyStore.getCertificateChain(alias);
			this.alias = alias;
			certificate = chain[0];
			privateKey = (PrivateKey) keyStore.getKey(alias, password);
			if (keyStore == null || privateKey == null || chain == null) {
				log.error("Error al leer el certificado");
			}

		}
	}

	/**
	 * Static, so one message is shared by all instances and threads. Only failures set it and
	 * nothing resets it, so after a successful run it still holds the previous failure text.
	 */
	private static String status = "";

	/**
	 * Returns true only if every chain check, every CRL download and the PKIX validation succeed.
	 * A failed CRL download sets false but lets the rest run, whereas expiry, key-usage and PKIX
	 * failures return at once. Checked exceptions are caught into status; runtime ones, such as a
	 * ClassCastException on a non-X.509 entry, propagate. Expects the constructor to have set
	 * chain.
	 */
	public boolean validateCertificationPath() {
		boolean datos = true;
		try {


			X509CRL crlinner = null;
			X509CRL crlend = null;

			List list = new ArrayList();
			// certChain is the path given to PKIX: every element except the last, usually the
			// root, since a PKIX path ends just below its trust anchor. For a chain of three it
			// holds chain[0] and chain[1].
			List<Certificate> certChain = new ArrayList<Certificate>();
			for (int i = 0; i < chain.length - 1; i++) {
				certChain.add(chain[i]);
			}
			// list becomes the CertStore contents: every certificate of the chain, top first, with
			// downloaded CRLs appended later.
			for (int i = chain.length - 1; i >= 0; i--) {
				list.add(chain[i]);

			}
			// Walks from the top of the chain (i = length - 1) down to the signer (i = 0), so the
			// failure reported is the one closest to the top.
			for (int i = chain.length - 1; i >= 0; i--) {
				X509Certificate xchain1 = (X509Certificate) chain[i];
				CertificateInfo.X509NameTokenizer iss = new CertificateInfo.X509NameTokenizer(xchain1
						.getSubjectDN().getName());
				String aliasCertificado = "";
				// The first token starting with CN supplies the display name and the CRL file
				// name; substring(3) drops "CN=", so "CN=Sample CA" gives "Sample CA". Without a
				// CN the name stays empty.
				while (iss.hasMoreTokens()) {
					String datoIs = iss.nextToken();
					if (datoIs.startsWith("CN")) {
						aliasCertificado = datoIs.substring(3);
						break;
					}
				}
				log.info("Nivel : " + i + " Alias: " + aliasCertificado);
				// Each certificate's signature is checked with the key of the next entry up, its
				// issuer. The top entry has no next entry and is not checked here. A bad signature
				// throws SignatureException, which is caught below.
				if ((i + 1) < chain.length) {
					X509Certificate xchain2 = (X509Certificate) chain[i + 1];
					PublicKey pkchain = xchain2.getPublicKey();
					xchain1.verify(pkchain);
					log.info("Nivel : " + i + " Ruta de Certificación verificada");
				}
				Date fechaActual = new Date();
				// Expired means notAfter is not strictly after now. notBefore is not checked here
				// and is left to the PKIX step.
				if (xchain1.getNotAfter().after(fechaActual) == false) {
					log.info("Nivel : " + i + " Certificado expirado");
					log.info("Nivel : " + i + "  Ruta de Certificación expirada");
					setStatus("Nivel  "+ i + " \nCertificado "+ aliasCertificado+ " Expirado");
					return false;
				}
				log.info("Nivel : " + i + " Certificado no expirado");
				log.info("Nivel : " + i + " Fecha Expiración :" + xchain1.getNotAfter().toString());

				// Only the signer must carry key usage with digitalSignature (bit 0) or
				// nonRepudiation (bit 1) set; a certificate with no key-usage extension fails
				// outright.
				if (i == 0) {
					boolean ku[] = xchain1.getKeyUsage();
					if (ku == null) {
						log.info("Nivel : " + i + " El certificado "+ aliasCertificado+ " no tiene información sobre el uso del certificado");
						setStatus("\nNivel : " + i + "\nCertificado "+ aliasCertificado+ " no tiene información sobre el uso del certificado");
						return false;
					}
					if (ku[0] == false && ku[1] == false) {
						log.info( "Firmado Digital Inactivo");
						log.info( "Nivel : " + i + " Certificado "+ aliasCertificado+ "con marca de firmado digital inactivo.");
						setStatus("Nivel : " + i + "\nCertificado "+ aliasCertificado+ "con marca de firmado digital inactivo.");
						return false;
					}
					log.info("Nivel : " + i + " El certificado "+ aliasCertificado+ " con marca de firmado digital activo");
				}

				String CRLDownload = "";
				// The certificate is re-parsed with BouncyCastle's ASN.1 classes to reach its CRL
				// distribution points extension. A certificate lacking extensions, or lacking that
				// extension, gets no CRL.
				ByteArrayInputStream bIn = new ByteArrayInputStream(chain[i].getEncoded());
				ASN1InputStream dIn = new ASN1InputStream(bIn);
				Object derObj = dIn.readObject();

				dIn.close();
				ASN1Sequence seq = (ASN1Sequence) derObj;
				X509CertificateStructure obj = new X509CertificateStructure(seq);
				TBSCertificateStructure tbsCert = obj.getTBSCertificate();
				X509Extensions ext = tbsCert.getExtensions();
				if (ext != null) {
					X509Extension extVal = ext.getExtension(X509Extension.cRLDistributionPoints);

					if (extVal != null) {
						// The extension value is an OCTET STRING wrapping the DER of the
						// distribution point list, hence the second parse.
						ASN1OctetString oct = (ASN1OctetString) extVal.getValue();
						ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
						CRLDistPoint p = CRLDistPoint.getInstance(aIn.readObject());
						aIn.close();
						DistributionPoint[] points = p.getDistributionPoints();
						// Only the first distribution point is used; one without a URI leaves null.
						if (points.length != 0) {
							CRLDownload = CertAccessPoints.getCrlUrl(points[0]);
							log.info( "Nivel : " + i + " Ruta CRL: " + CRLDownload);
						}
						// The signer's CRL is cached as "<CN>.crl". A null download marks the
						// result false, but the loop and the PKIX check still run.
						if (i == 0) {
							log.info("CRL DESCARGADO  : " + aliasCertificado + ".crl");
							crlend = Crl.getCrlFromUrl(CRLDownload,aliasCertificado + ".crl",this.time);
							if (crlend != null) {
								list.add(crlend);
							} else {
								datos = false;
							}

						}

						// Intermediates (0 < i < length - 1) add their level to the file name,
						// e.g. "Sample CA1.crl" for i = 1; the top entry never gets a CRL.
						if (i != 0) {
							if (i < (chain.length - 1)) {
								log.info("CRL DESCARGADO  : " + aliasCertificado + i+ ".crl");
								crlinner = Crl.getCrlFromUrl(CRLDownload,aliasCertificado + i + ".crl",this.time);

								if (crlinner != null) {
									list.add(crlinner);
								} else {
									datos = false;
								}
							}
						}
					}
				}

			}

			Security.addProvider(new BouncyCastleProvider());

			CollectionCertStoreParameters params = new CollectionCertStoreParameters(list);
			// PKIX checks signatures, validity dates, extensions and revocation against the CRLs
			// placed in the store.
			java.security.cert.CertStore store = java.security.cert.CertStore.getInstance("Collection",params, "BC");
			CertificateFactory fact = CertificateFactory.getInstance("X.509","BC");
			// certChain is in signer-first order, the order generateCertPath expects for an X.509
			// path.
			CertPath certPath = fact.generateCertPath(certChain);

			// The anchors are the roots the JVM trusts, so the chain's own root counts only when
			// it is one of them.
			Set<TrustAnchor> trust = getTrustAnchors();
			CertPathValidator validator = CertPathValidator.getInstance("PKIX","BC");

			// Revocation checking keeps PKIXParameters' default, which is on, so the CRLs in the
			// store are consulted; validation is done as of the current time.
			PKIXParameters param = new PKIXParameters(trust);
			param.addCertStore(store);
			param.setDate(new Date());
			try {
				validator.validate(certPath, param);
				log.info("Ruta de Certificacion válida");
			} catch (CertPathValidatorException e) {

				log.error(e.getMessage(), e);

				log.error("Ruta de certificación no válida");
				// getIndex is the position in certPath, where 0 is the signer, or -1 when no
				// single certificate is at fault.
				log.error("validation failed on certificate number "+ e.getIndex() + ",details: " + e.getMessage());
				setStatus("Ruta de certificación no válida");
				return false;
			}


		} catch (NoSuchAlgorithmException e) {
			log.error("NoSuchAlgorithmException", e);
			setStatus(e.getMessage()); 
			datos = false;
		} catch (CertificateException e) {
			log.error("Certificado de ruta de Certificación no válido");
			setStatus(e.getMessage());
			datos = false;
		} catch (IOException e) {
			log.error("IOException", e); 
			setStatus(e.getMessage());
			datos = false;
		} catch (InvalidAlgorithmParameterException e) {
			log.error("InvalidAlgorithmParameterException", e);
			setStatus(e.getMessage());
			datos = false;
		} catch (NoSuchProviderException e) {
			log.error("NoSuchProviderException", e);
			setStatus(e.getMessage());
			datos = false;
		} catch (InvalidKeyException e) {
			log.error("InvalidKeyException", e);
			setStatus(e.getMessage());
			datos = false;
		} catch (SignatureException e) {
			log.error("SignatureException", e);
			setStatus(e.getMessage());
			datos = false;
		} catch (KeyStoreException e) {
			log.error("KeyStoreException", e);
			setStatus(e.getMessage());
			datos = false;
		}
		return datos;
	}

	/**
	 * The roots the JVM trusts: its cacerts file, or the store named by javax.net.ssl.trustStore.
	 */
	static Set<TrustAnchor> getTrustAnchors() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		// Only the first trust manager is read; each accepted issuer becomes an anchor with no
		// name constraints.
		for (X509Certificate root : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
			anchors.add(new TrustAnchor(root, null));
		}
		return anchors;
	}

	/**
	 * Splits the subject name (RFC 2253 form) into a map from attribute type to value, so
	 * "CN=Sample,O=Org" gives CN to Sample and O to Org. A repeated type keeps only its last
	 * value, and a value containing "=" keeps only the part before it. An index outside chain
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public Map<String, String> getCertificateSubjectInfo(
			int indexOfCertificateInChain) {
		Map<String, String> mapa = new HashMap<String, String>();
		X509Certificate cert = (X509Certificate) chain[indexOfCertificateInChain];
		String name = cert.getSubjectX500Principal().getName();
		CertificateInfo.X509NameTokenizer tokenizer = new CertificateInfo.X509NameTokenizer(name);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			mapa.put(token.split("=")[0], token.split("=")[1]);
		}
		return mapa;
	}

	/**
	 * Same parsing as getCertificateSubjectInfo, applied to the issuer name, so index 0 describes
	 * whoever issued the signer's certificate.
	 */
	public Map<String, String> getCertificateIssuerInfo(
			int indexOfCertificateInChain) {
		Map<String, String> mapa = new HashMap<String, String>();
		X509Certificate cert = (X509Certificate) chain[indexOfCertificateInChain];
		String name = cert.getIssuerX500Principal().getName();
		CertificateInfo.X509NameTokenizer tokenizer = new CertificateInfo.X509NameTokenizer(name);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			mapa.put(token.split("=")[0], token.split("=")[1]);
		}
		return mapa;
	}

	public static String getStatus() {
		return status;
	}

	public static void setStatus(String status) {
		CertInfo.status = status;
	}
	
	
	
	

}
