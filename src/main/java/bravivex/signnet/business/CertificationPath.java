/*
 * Loads a certificate chain and private key, either from the operating system's certificate store
 * or from a PKCS#12 file, and checks whether that chain can be used for signing. newInstance
 * builds an instance and runs load, and only then publishes it as the shared instance that
 * getInstance returns, so getInstance returns null until a load succeeds.
 * validacionRutaCertificacion then reads the chain that load filled. It checks the signature
 * between each pair of neighbours, the expiry dates and the key usage of element 0, downloads the
 * CRLs named in the certificates, and ends with a PKIX validation that is given those CRLs.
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
import java.util.List;
import java.util.Set;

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
import org.bouncycastle.asn1.x509.X509NameTokenizer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * La clase Certification Path representa a la ruta de certificación
 */
public class CertificationPath {
	private static Logger log = Logger.getLogger(CertificationPath.class);
	private final String MICROSOFT_WINDOWS_PROVIDER_TYPE = "Windows-MY";
	private final String MAC_PROVIDER_TYPE = "KeychainStore";
	/**
	 * Used both to open the store or file and to unlock the private key; the array passed in is
	 * kept itself, not copied.
	 */
	private char[] password = null;
	private String alias = null;
	/**
	 * validacionRutaCertificacion treats element 0 as the signing certificate and each element as
	 * signed by the next one.
	 */
	private Certificate[] chain = null;
	private PrivateKey privateKey = null;
	private KeyStore keyStore;
	private CertificateLocation ubicacionCertificado;
	private String rutaPfx;
	Download d = new Download();
	/**
	 * Written only by newInstance after load returns, and replaced by each later successful call.
	 */
	private static CertificationPath rutaCertificacion = null;

	public static CertificationPath getInstance() {
		return rutaCertificacion;
	}

	/**
	 * If load throws, the exception propagates and the previously shared instance stays in place.
	 */
	public static CertificationPath newInstance(
			CertificateLocation ubicacionCertificado, String alias, char[] pwd,
			String rutaPfx) throws UnrecoverableKeyException,
			KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException {
		CertificationPath rutaCertificacion = new CertificationPath(
				ubicacionCertificado, alias, pwd, rutaPfx);
		rutaCertificacion.load();
		CertificationPath.rutaCertificacion = rutaCertificacion;
		return rutaCertificacion;
	}

	/**
	 * Constructor de la clase CertificationPath
	 * 
	 * @param ubicacionCertificado
	 *            ubicación del certificado digital
	 * @param alias
	 *            alias del certificado digital
	 * @param pwd
	 *            password de acceso al certificado
	 * @param rutaPfx
	 *            ruta del certificado si lo extrae de un archivo pfx
	 * @see java.security.cert.Certificate
	 * @see java.security.KeyStore
	 */
	private CertificationPath(CertificateLocation ubicacionCertificado,
			String alias, char[] pwd, String rutaPfx) {
	
		this.alias = alias;
		this.password = pwd;
		this.ubicacionCertificado = ubicacionCertificado;
		this.rutaPfx = rutaPfx;
		 
	}

	/**
	 * Carga los datos del certificado (archivo pfx o del almacén de certificados de acuerdo al caso)
	 */
	private void load() throws KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableKeyException {
		// Registering again has no effect once a provider with the same name is installed, because
		// addProvider then returns -1.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		String siso = System.getProperty("os.name"); //obtiene el nombre del sistema operativo
		// The store type is chosen from the lowercased os.name. Each test runs on its own, so a
		// name that matches several keeps the last match, and a name that matches none leaves
		// keyStore unassigned when load is called.
		if (ubicacionCertificado == CertificateLocation.CERTIFICATE_STORE) {
			if(siso.toLowerCase().contains("win"))
			{
				keyStore = KeyStore
						.getInstance(this.MICROSOFT_WINDOWS_PROVIDER_TYPE);
			}
			if(siso.toLowerCase().contains("linu")){
				keyStore = KeyStore
				.getInstance(java.security.KeyStore.getDefaultType());
			}
			if(siso.toLowerCase().contains("mac"))
			{
				keyStore = KeyStore
						.getInstance(this.MAC_PROVIDER_TYPE,"Apple");
			}			
			keyStore.load(null, this.password);
			Enumeration<String> en = keyStore.aliases();
			String as = "";
			// Takes the first alias that starts with the requested alias, so a short prefix picks
			// whichever entry the enumeration yields first. If none matches, chain and privateKey
			// stay null and the alias field keeps the requested value.
			while (en.hasMoreElements()) {
				as = en.nextElement();
				if (as.startsWith(alias)) {
					chain = keyStore.getCertificateChain(as);
					privateKey = (PrivateKey) keyStore.getKey(as, this.password);
					break;
				}
			}
		} else {
			// Only the first alias in the PKCS#12 file is used, and it replaces the alias passed
			// to the constructor; one password unlocks both the file and the key.
			keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(new FileInputStream(this.rutaPfx), this.password);
			this.alias = keyStore.aliases().nextElement();
			this.chain = null; 
			chain = keyStore.getCertificateChain(alias);
			privateKey = (PrivateKey) keyStore.getKey(alias, password);
			// A missing key or chain is only logged and not thrown, so callers then get null from
			// getChain or getPrivateKey.
			if (keyStore == null || privateKey == null || chain == null) {
				log.error("Error al leer el certificado");
			}
		}
	}

	/**
	 * Methodo que devuelve la cadena de certificados del certificado
	 * 
	 * @return cadena de certificados
	 */
	public Certificate[] getChain() {
		// Null when load found no matching entry.
		return chain;
	}

	/**
	 * Methodo que devuelve la llave privada del certificado
	 * 
	 * @return llave privada
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * Methodo que devuelve el KeyStore
	 * 
	 * @return keyStore
	 */
	public KeyStore getKeyStore() {

		return keyStore;

	}

	/**
	 * Methodo que obtiene el alias del certificado digital
	 * 
	 * @return alias
	 */
	public String getAlias() {
		// For store loads this is the requested prefix; for PFX loads it is the first alias of the
		// file.
		return alias;
	}

	/**
	 * Methodo que devuelve la ubicación del certificado digital
	 * 
	 * @return ubicación del certificado
	 */
	public CertificateLocation getUbicacionCertificado() {
		return ubicacionCertificado;
	}

	/**
	 * Methodo que devuelve la ruta en caso de que el certificado digital se
	 * lea de un archivo PFX
	 * 
	 * @return rutaPfx
	 */
	public String getRutaPfx() {
		return rutaPfx;
	}

	/**
	 * Methodo que valida la ruta de certificación del certificado digital
	 * 
	 * @return booleano que indica si la ruta de certificación es válida
	 */
	public boolean validacionRutaCertificacion() {
		// Starts true and is cleared by any failed check. A failed check does not stop the later
		// ones, but a caught checked exception ends the method with false. Only the listed checked
		// exceptions are caught, so a null chain or a non-X.509 element throws out of this method.
		boolean datos = true;
		try {
			X509CRL crlinner = null;
			X509CRL crlend = null;
			List list = new ArrayList();
			// The path given to PKIX holds every element except the last; for a three-element
			// chain it holds elements 0 and 1.
			List certChain = new ArrayList();
			for (int i = 0; i < chain.length - 1; i++) {
				certChain.add(chain[i]);
			}
			// Every certificate goes, in reverse order, into the collection the CertStore is built
			// from, and downloaded CRLs are appended to the same list below.
			for (int i = chain.length - 1; i >= 0; i--) {
				list.add(chain[i]);
			}
			// Recorrer cadena certificados
			for (int i = chain.length - 1; i >= 0; i--) {
				X509Certificate xchain1 = (X509Certificate) chain[i];
				X509NameTokenizer iss = new X509NameTokenizer(xchain1
						.getSubjectDN().getName());
				String datoIs;
				String aliasCertificado = "";
				// Takes the first RDN that starts with CN and drops the three characters "CN=", so
				// "CN=Root CA" gives "Root CA". Without a CN the value stays empty and is only
				// used in log lines.
				while (iss.hasMoreTokens()) {
					datoIs = iss.nextToken();
					if (datoIs.startsWith("CN")) {
						aliasCertificado = datoIs.substring(3);
						break;
					}
				}
				log.info("Nivel : " + i + " Alias: " + aliasCertificado);
				// Validación del cifrado de una ruta certificación
				if (i + 1 < chain.length) {
					// Checks that element i was signed with the key of element i+1; the last
					// element has no successor and is not checked here. A failed check throws, and
					// the catch below skips the rest of the loop and the PKIX step.
					X509Certificate xchain2 = (X509Certificate) chain[i + 1];
					PublicKey pkchain = xchain2.getPublicKey();
					xchain1.verify(pkchain);
					log.info("Nivel : " + i
							+ " Ruta de Certificación verificada");
				}
				Date fechaActual = new Date();
				// after() is strict, so a notAfter equal to the current time counts as expired.
				if (!xchain1.getNotAfter().after(fechaActual)) {
					log.info("Certificado expirado");
					log.info("Nivel : " + i + "  Ruta de Certificación expirada");
					datos = false;
				} else {
					log.info("Nivel : " + i + " Certificado no expirado");
					log.info("Nivel : " + i + " Fecha Expiración :"
							+ xchain1.getNotAfter().toString());
				}
				// Validación del certificado empleado en el firmado digital
				if (i == 0) {
					// Key usage bits follow the X.509 order, index 0 digitalSignature and index 1
					// nonRepudiation. The signing certificate passes if either bit is set and
					// fails when the extension is absent.
					boolean[] KU = xchain1.getKeyUsage();
					if (KU == null) {
						log.info("Nivel : " + i
								+ " El certificado "
								+ aliasCertificado
								+ " no tiene información sobre el uso del certificado");
						datos = false;
					} else if (!KU[0] && !KU[1]) {
						log.info("Firmado Digital Inactivo");
						log.info("Nivel : " + i
								+ " Certificado " + aliasCertificado
								+ "con marca de firmado digital inactivo.");
						datos = false;
					} else {
						log.info("Nivel : " + i
								+ " El certificado " + aliasCertificado
								+ " con marca de firmado digital activo");
					}
				}
				// Obtención de las URL's que dan lugar a las CRL's
				String url = "";
				ByteArrayInputStream bIn;
				bIn = new ByteArrayInputStream(chain[i].getEncoded());
				ASN1InputStream dIn = new ASN1InputStream(bIn);
				// Re-parses the DER encoding so the raw extensions can be read through Bouncy
				// Castle structures.
				ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
				dIn.close();
				X509CertificateStructure obj = new X509CertificateStructure(seq);
				TBSCertificateStructure tbsCert = obj.getTBSCertificate();
				X509Extensions ext = tbsCert.getExtensions();
				// A certificate without extensions, or without a CRL distribution points
				// extension, skips the CRL download and does not clear the result.
				if (ext != null) {
					X509Extension extVal = ext
							.getExtension(X509Extension.cRLDistributionPoints);
					if (extVal != null) {
						ASN1OctetString oct = extVal.getValue();
						ASN1InputStream aIn = new ASN1InputStream(
								new ByteArrayInputStream(oct.getOctets()));
						CRLDistPoint p = CRLDistPoint.getInstance(aIn
								.readObject());
						aIn.close();
						DistributionPoint[] points = p
								.getDistributionPoints();
						// Only the first distribution point is used; with none, url stays empty
						// and is still passed to the download below.
						if (points.length != 0) {
							url = CertAccessPoints.getCrlUrl(points[0]);
							log.info("Nivel : " + i + " Ruta CRL: "
									+ url);
						}
						// Descarga de CRL
						if (i == 0) {
							crlend = Crl
									.getCrlFromUrl(url, "crl1.crl", 6);
							if (crlend != null) {
								list.add(crlend);
							} else {

								datos = false;

							}
						}
						if (i != 0 && i < chain.length - 1) {
							crlinner = Crl.getCrlFromUrl(url,
									"crlinner" + i + ".crl", 6);
							if (crlinner != null) {
								list.add(crlinner);
							} else {

								datos = false;

							}
						}
					} 
				} 
			}
			// Validación de la lista de revocación del certificado 
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			// The collection store gives the validator both the chain's certificates and the
			// downloaded CRLs.
			CollectionCertStoreParameters params = new CollectionCertStoreParameters(
					list);
			java.security.cert.CertStore store = java.security.cert.CertStore
					.getInstance("Collection", params, "BC");
			CertificateFactory fact = CertificateFactory.getInstance("X.509",
					"BC");
			CertPath certPath = fact.generateCertPath(certChain);
			// Solo las raíces en las que confía la JVM sirven de ancla
			Set trust = CertInfo.getTrustAnchors();
			CertPathValidator validator = CertPathValidator.getInstance("PKIX",
					"BC");
			// PKIXParameters has revocation checking on by default, so the CRLs in the store are
			// consulted, and the validation time is set to now.
			PKIXParameters param = new PKIXParameters(trust);
			param.addCertStore(store);
			param.setDate(new Date());
			try {
				// On failure the logged index refers to certPath, which keeps the order of
				// certChain.
				validator.validate(certPath, param);
				log.info("Ruta de Certificacion válida");
			} catch (CertPathValidatorException e) {
				log.error(e.getMessage(), e);
				log.error("Ruta de certificación no válida");
				log.error("validation failed on certificate number "
						+ e.getIndex() + "," + "details: " + e.getMessage());
				datos = false;
			}

		} catch (NoSuchAlgorithmException e) {
			// Each caught checked exception below is logged and makes the result false instead of
			// propagating.
			log.error("NoSuchAlgorithmException", e);
			datos = false;
		} catch (CertificateException e) {
			log.error("Certificado de ruta de Certificación no válido");
			datos = false;
		} catch (IOException e) {
			log.error("IOException", e);
			datos = false;
		} catch (InvalidAlgorithmParameterException e) {
			log.error("InvalidAlgorithmParameterException", e);
			datos = false;
		} catch (NoSuchProviderException e) {
			log.error("NoSuchProviderException", e);
			datos = false;
		} catch (InvalidKeyException e) {
			log.error("InvalidKeyException", e);
			datos = false;
		} catch (SignatureException e) {
			log.error("SignatureException", e);
			datos = false;
		} catch (KeyStoreException e) {
			log.error("KeyStoreException", e);
			datos = false;
		}
		// True only if every check passed and the PKIX validation succeeded.
		return datos;
	}
}
