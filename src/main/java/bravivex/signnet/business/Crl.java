package bravivex.signnet.business;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.itextpdf.text.pdf.security.CertificateInfo;

public class Crl {
	private static Logger log = Logger.getLogger(Crl.class);
	private static String status = "";

	/**
	 * Obtiene una Crl desde una fuente LDAP
	 * 
	 * @param ldapUrl
	 *            Url del protocolo LDAP
	 * @return El objeto Crl o null en caso de error
	 */
	public static X509CRL getCrlFromLdapUrl(String ldapUrl) {
		X509CRL crl = null;
		// --------------------------
		// ip del servidor ldap
		// --------------------------
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);

		env.put(Context.SECURITY_AUTHENTICATION, "none");
		try {
			ldapUrl = URLDecoder.decode(ldapUrl, "UTF-8");		
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// ---------------------------
		// Se obtiene solo las c=
		// ---------------------------
		String datos[] = ldapUrl.split(",");
		String dato = "";
		for (int i = 0; i < datos.length; i++) {
			if (datos[i].trim().startsWith("c=")
					|| datos[i].trim().startsWith("C=")
					|| datos[i].trim().startsWith("C =")
					|| datos[i].trim().startsWith("c =")) {
				dato = datos[i].substring(datos[i].lastIndexOf("?") + 1);
			}
		}

		DirContext ctx = null;
		NamingEnumeration results = null;
		try {
			ctx = new InitialDirContext(env);
			Attributes avals = ctx.getAttributes("");
			Attribute aval = avals.get(dato);
			byte[] val = (byte[]) aval.get();
			if ((null == val) || (val.length == 0)) {
				log.error("Error al obtener la CRL del protocolo LDAP:");
				setStatus("Error al obtener la CRL del protocolo LDAP");
			} else {
				InputStream inStream = new ByteArrayInputStream(val);
				CertificateFactory cf = CertificateFactory
						.getInstance("X.509");
				crl = (X509CRL) cf.generateCRL(inStream);
			}
		} catch (NamingException e) {
			setStatus("Error al obtener la CRL del protocolo LDAP");
			throw new RuntimeException(e);
		} catch (CRLException e) {
			setStatus("Error al obtener la CRL del protocolo LDAP");
			throw new RuntimeException(e);
		} catch (CertificateException e) {
			setStatus("Error al obtener la CRL del protocolo LDAP");
			throw new RuntimeException(e);
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (Exception e) {
				}
			}
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {
				}
			}
		}

		return crl;
	}

	/**
	 * Obtiene una Crl desde una fuente Http
	 * 
	 * @param url
	 *            Url del archivo CRL
	 * @param crlFilenameInDisk
	 *            Nombre del archivo CRL en disco
	 * @param time
	 *            Tiempo que se mantiene el archivo CRL en disco
	 * @return El objeto Crl
	 */
	public static X509CRL getCrlFromUrl(String url, String crlFilenameInDisk,
			long time) {
		X509CRL crl = null;
		String rutaDescarga = null;
		// Creo la ruta donde se encuentra el directorio y el archivo

		rutaDescarga = VerifyFile.verifyFileDownload(url,
				ClientDirectory.getClientDirectory() + "SignnetTemp"+ File.separator +"Crls",
				crlFilenameInDisk, time);

		if (rutaDescarga != null) {
			InputStream inStream = null;
			try {

				inStream = new FileInputStream(new File(rutaDescarga));

				log.info("Ruta de Descarga CRL: " + rutaDescarga);

				log.info(inStream.toString());

				CertificateFactory cf = CertificateFactory
						.getInstance("X.509");
				crl = (X509CRL) cf.generateCRL(inStream);

				inStream.close();
			} catch (Exception e) {
				log.error("Error al obtener el Crl", e);
				setStatus("Error al obtener la crl");
				throw new RuntimeException("Error al obtener la crl", e);
			} finally {
				if (inStream != null)
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

		return crl;
	}

	/**
	 * Verifica si un certificado ha sido revocado mediante una Crl
	 * 
	 * @param clientCertificate
	 *            Certificado X509
	 * @param crl
	 *            Objeto Crl
	 * @param issuerCertificate
	 *            Certificado del emisor, cuya clave debe haber firmado la Crl
	 * @return true: si el certificado no fue revocado
	 */
	public static boolean validateCRLRevocation(
			X509Certificate clientCertificate, X509CRL crl, X509Certificate issuerCertificate) {
		boolean valid = true;
		Security.addProvider(new BouncyCastleProvider());

		// verifica la firma el CRL
		if (crl.getSignature() == null) {
			log.info("Validar por CRL: CRL sin firma");
			setStatus("Validar por CRL: CRL sin firma");
			valid = false;
		} else
			log.info("Validar por CRL: CRL con firma");
		try {
			crl.verify(issuerCertificate.getPublicKey());
		} catch (Exception e) {
			log.info("Validar por CRL: la firma de la CRL no corresponde al emisor");
			setStatus("Validar por CRL: la firma de la CRL no corresponde al emisor");
			valid = false;
		}

		Date fechaActual = new Date();
		// Verifica la validez del CRL
		if (crl.getNextUpdate().before(fechaActual)) {
			log.info("Validar por CRL: CRL desactualizado");
			setStatus("Validar por CRL: CRL desactualizado");
			valid = false;
		} else
			log.info("Validar por CRL: CRL actualizado. Fecha Expiración: "
					+ crl.getNextUpdate());

		if (crl.isRevoked(clientCertificate)) {
			log.info("Validar por CRL: Certificado "
					+ clientCertificate.getSubjectDN().getName() + " Revocado");
			setStatus("Validar por CRL: Certificado "
					+ CertificateInfo.getSubjectFields(clientCertificate)
							.getField("CN") + " Revocado");
			valid = false;
		} else
			log.info("Validar por CRL: Certificado NO Revocado");

		return valid;
	}

	public static String getStatus() {
		return status;
	}

	public static void setStatus(String status) {
		Crl.status = status;
	}

}
