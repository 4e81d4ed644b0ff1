/*
 * Fetches X.509 certificates from LDAP entries or downloaded files and checks a certificate's
 * revocation state against an OCSP responder. validateOcsp builds a SHA-1 based request from the
 * issuer certificate and the client serial, posts it over HTTP, checks who signed the reply
 * through isResponseSignatureValid, and maps each single response to an OcspCertStatus. Results
 * also land in two static fields shared by every caller: status holds the last error or non-good
 * message, and ocspValido holds the encoded basic response of the last GOOD answer, read back
 * through getOcspValido.
 */
package bravivex.signnet.business;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

public class Ocsp {
	private static Logger log = Logger.getLogger(Ocsp.class);

	/**
	 * Encoded basic OCSP response of the last GOOD result; it keeps that value until another GOOD
	 * answer or a setter replaces it.
	 */
	public static byte[] ocspValido;

	public static X509Certificate getCertificateFromLdapUrl(String certLdapUrl)  {
		X509Certificate cert = null;
		Hashtable<String, String> env = new Hashtable<String, String>();

		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		// The raw, still-encoded URL goes to JNDI as the provider URL; only the local copy decoded
		// below is parsed.
		env.put(Context.PROVIDER_URL, certLdapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "none");

		try {
			certLdapUrl = URLDecoder.decode(certLdapUrl,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String[] datos = certLdapUrl.split(",");

		String dato = "";

		// Of the comma separated parts, the last one starting with c= (either case, optional space
		// before =) wins, and the text after its final question mark names the attribute to read;
		// for a part "c=XX?attr" that is "attr", and a part with no question mark is taken whole.
		for (int i = 0; i < datos.length; i++) {
			if (datos[i].trim().startsWith("c=") ||
					datos[i].trim().startsWith("C=") ||
					datos[i].trim().startsWith("C =") ||
					datos[i].trim().startsWith("c =")) {
				dato = datos[i].substring(datos[i].lastIndexOf("?") + 1);
			}
		}
		DirContext ctx = null;
		NamingEnumeration<?> results = null;

		try {
			ctx = new InitialDirContext(env);

			// An empty name reads the attributes of the entry the provider URL points to.
			Attributes avals = ctx.getAttributes("");
			Attribute aval = avals.get(dato);

			// The attribute value is expected as raw DER bytes, which are parsed as one X.509
			// certificate.
			byte[] val = (byte[]) aval.get();

			if ((val == null) || (val.length == 0)) {
				log.error("Error al obtener el certificado del protocolo LDAP:");
			} else {

				InputStream inStream = new ByteArrayInputStream(val);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				cert = (X509Certificate) cf.generateCertificate(inStream);

			}
		} catch (NamingException e) {
			// Naming and parsing failures become unchecked exceptions, while an empty value only
			// logs and returns null.
			throw new RuntimeException(e);
		} catch (CertificateException e) {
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
		
		return cert;
	}
	
	public static X509Certificate getCertificateFromUrl(String certUrl,String certFilenameInDisk,long time) {
		// The download helper returns a local path under the client directory's SignnetTemp/Crts
		// folder, or null, in which case null is returned without reading anything.
		String rutaDescarga = VerifyFile.verifyFileDownload(certUrl, ClientDirectory.getClientDirectory()+"SignnetTemp"+File.separator+"Crts",certFilenameInDisk,time);
		X509Certificate cert = null;
		if(rutaDescarga != null){
			InputStream inStreamRoot=null;
			try {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					inStreamRoot = new FileInputStream(rutaDescarga);
					cert = (X509Certificate) cf.generateCertificate(inStreamRoot);
			} catch (Exception e) {
				log.error("Error al obtener un certificado de la dirección url:",e);
			}finally{
				try {
					inStreamRoot.close();
				} catch (IOException e) {
					log.error("Error I/O:",e);
				}
			}
		}
		
		return cert;
	}
	
	
	public static OcspCertStatus validateOcsp(X509Certificate clientCertificate, String urlOcsp, X509Certificate rootCertificate){
		OcspCertStatus estado = OcspCertStatus.UNKNOWN; 
		try {
		
			// Called on each validation; Security.addProvider does nothing when a provider of the
			// same name is already installed.
			Security.addProvider(new BouncyCastleProvider());
			
			log.info("VALIDAR POR OCSP");
			
			BigInteger serial = clientCertificate.getSerialNumber();

			OCSPReqGenerator ocspReqGen = new OCSPReqGenerator();

			// The request identifies the certificate by SHA-1 hashes of the root certificate's
			// name and key plus the client serial, so rootCertificate has to be the direct issuer
			// of clientCertificate.
			ocspReqGen.addRequest(new CertificateID(CertificateID.HASH_SHA1, rootCertificate, serial));
			OCSPReq ocspReq = ocspReqGen.generate();
		
			URL url = new URL(urlOcsp);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			// Enabling output makes HttpURLConnection send the DER request as a POST body.
			con.setDoOutput(true);

			OutputStream out = con.getOutputStream();
			DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));

			dataOut.write(ocspReq.getEncoded());

			dataOut.flush();
			dataOut.close();

			 // The content is cast straight to an InputStream holding the DER encoded response.
			 InputStream in = (InputStream) con.getContent();
			 OCSPResp ocspResponse = new OCSPResp(in);
			 
			 log.info("ESTADO OCSP: " + ocspResponse.getStatus());
			 log.info("Validar OCSP: " + urlOcsp);
			 // A non successful responder status skips the loop and falls through to the final
			 // return, giving UNKNOWN.
			 if(ocspResponse.getStatus() == OCSPRespStatus.SUCCESSFUL){
				 BasicOCSPResp brep = (BasicOCSPResp) ocspResponse.getResponseObject();
				 // A reply not signed by an accepted responder ends the check with ERROR before
				 // any certificate status is read.
				 if (!isResponseSignatureValid(brep, rootCertificate)) {
					 log.error("Validar OCSP: La firma de la respuesta OCSP no corresponde al emisor");
					 setStatus("Validar OCSP: La firma de la respuesta OCSP no corresponde al emisor");
					 return OcspCertStatus.ERROR;
				 }
				 
				 // Each single response overwrites estado, so with several responses the last one
				 // decides the result.
				 for (SingleResp sResp : brep.getResponses()) {
					 Object stat = sResp.getCertStatus();
					 if (stat == CertificateStatus.GOOD) {
						 log.info("Validar OCSP: Certificado "+ sResp.getCertID().getSerialNumber()+ " estado es VÁLIDO");
						 log.info("Certificate " + sResp.getCertID().getSerialNumber() +" status is GOOD");
			         
			         
			         
						 // Only a GOOD answer stores the whole encoded basic response in the
						 // shared static field.
						 ocspValido = brep.getEncoded();
						 estado = OcspCertStatus.GOOD; 
						 }else if (stat instanceof RevokedStatus) {
							 log.info("Validar OCSP: Certificado "+ sResp.getCertID().getSerialNumber() +" estado es REVOCADO");
							 log.info("Certificate " + sResp.getCertID().getSerialNumber() + " status is REVOKED");
							 setStatus("Certificate " + sResp.getCertID().getSerialNumber() + " Revocado");
	                     
							 estado = OcspCertStatus.REVOKED;
							 }else if (stat instanceof UnknownStatus) {
								 log.info("Validar OCSP: Certificado "+ sResp.getCertID().getSerialNumber() +" estado es DESCONOCIDO");
								 log.info("Certificate " + sResp.getCertID().getSerialNumber() +" status is UNKNOWN");
								 setStatus("Certificate " + sResp.getCertID().getSerialNumber() + " Desconocido");	 
								 estado = OcspCertStatus.UNKNOWN;  
	                     
							 }
				 }
		 return estado; 
	 }
	
		} catch (Exception e) {
			 // Network, encoding and parsing failures all end as ERROR, with the exception message
			 // kept in status.
			 log.error("Validar OCSP: Error al validar por Ocsp", e);
			 setStatus("Validar OCSP: Error al validar por Ocsp " + e.getMessage() );
			 estado = OcspCertStatus.ERROR;
			}

		return estado ;

	 }
	
	/**
	 * Accepts the response when a certificate embedded in it verifies the signature: either the
	 * issuer itself, or a delegated responder certificate signed by the issuer, within its
	 * validity period and carrying the OCSP signing extended key usage 1.3.6.1.5.5.7.3.9. A
	 * candidate that fails a check or throws is logged at debug level and skipped. If no embedded
	 * certificate succeeds, the response is verified directly against the issuer's key, and an
	 * exception there propagates to validateOcsp, which reports ERROR.
	 */
	private static boolean isResponseSignatureValid(BasicOCSPResp brep, X509Certificate issuer) throws Exception {
		X509Certificate[] certs = brep.getCerts("BC");
		if (certs != null) {
			for (X509Certificate responder : certs) {
				try {
					if (!responder.equals(issuer)) {
						responder.verify(issuer.getPublicKey());
						responder.checkValidity();
						List<String> eku = responder.getExtendedKeyUsage();
						if (eku == null || !eku.contains("1.3.6.1.5.5.7.3.9")) {
							continue;
						}
					}
					if (brep.verify(responder.getPublicKey(), "BC")) {
						return true;
					}
				} catch (Exception e) {
					log.debug("Certificado del respondedor OCSP no aceptado", e);
				}
			}
		}
		return brep.verify(issuer.getPublicKey(), "BC");
	}

	/**
	 * Last message written by validateOcsp or setStatus; shared by all callers, so each validation
	 * overwrites the previous text.
	 */
	private static String status="";

	
	
	
	
	public static byte[] getOcspValido() {
		return ocspValido;
	}

	/**
	 * Although an instance method, it writes the static field shared by every user of Ocsp.
	 */
	public void setOscpValido(byte[] oscpValido) {
		this.ocspValido = oscpValido;
	}

	
	
	
	
	
	public static String getStatus() {
		return status;
	}

	public static void setStatus(String status) {
		Ocsp.status = status;
	}
	
	
}
