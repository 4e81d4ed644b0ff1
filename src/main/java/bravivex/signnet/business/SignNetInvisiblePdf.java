/*
 * Signs PDF documents with an invisible, incremental PKCS#7 detached signature, and checks the
 * newest signature of a signed PDF. Each signing path prepares a signature dictionary through
 * iText and reserves a fixed hole for the Contents entry with preClose. It then hashes the bytes
 * around that hole, builds a CMS signature and writes it into the hole with close. The two sign
 * methods use the private key from getCertInfo in one step, while preSign and postSign split the
 * same work around an external signer and must be called in that order with the same PresignData.
 * The static verify methods fill a shared result list read through InformacionValidacion, and
 * signing failures record their text in a shared static status.
 */
package bravivex.signnet.business;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import bravivex.signnet.beans.CertVerifyBean;
import bravivex.signnet.beans.PresignData;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.io.FileChannelRandomAccessSource;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

/**
 * Firma un Docuyemto PDF invisible
 *
 */
public class SignNetInvisiblePdf extends SignNetPdf {
	
	private static Logger log = Logger.getLogger(SignNetInvisiblePdf.class);

	/**
	 * Bytes reserved for the encoded signature. The hole in the file is twice this plus two,
	 * because the signature is written as a hex string with one delimiter on each side, so 15000
	 * becomes 30002 characters. A signature longer than this is rejected with Not enough space.
	 */
	private static final int CONTENT_ESTIMATED = 15000;
	
	/**
	 * Static, so every instance and thread shares it. Only failure paths write it, so it keeps the
	 * last failure message until another failure replaces it.
	 */
	private static String status="";
	/**
	 * Parametro para la PDF
	 */
	private InvisiblePdfParameters parameters = new InvisiblePdfParameters();
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InvisiblePdfParameters getParameters() {
		// Returns the live object, so changes a caller makes to it apply to the next signing call.
		return parameters;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sign(String pdfSourcePath, String pdfTargetPath) {
		
		// Checked before any file is opened, because every later step needs the certificate, chain
		// and private key from it.
		if (getCertInfo() == null) {
			throw new NullPointerException(
					"CertInfo es nulo. Debe especificar un CertInfo para firmar");
		}
			
			
		// Agregando el proveedor BouncyCastle
		Security.addProvider(new BouncyCastleProvider());
		
		// This one buffer serves both the digest loop and the final copy of the temp file to the
		// target.
		int bufferSize = getBufferSize(pdfSourcePath);
		byte[] buffer = new byte[bufferSize];
		
		try {
			// creando el PDFReader 
			FileInputStream fis = new FileInputStream(pdfSourcePath);
			// The reader goes through the file channel rather than loading the whole file into
			// memory, and the null argument supplies no owner password.
			RandomAccessSource ras = new FileChannelRandomAccessSource(fis.getChannel());
			PdfReader reader = new PdfReader(new RandomAccessFileOrArray(ras), null);
			
			String xmlMetadata="";
			try {
				// Any exception while reading the XMP metadata or turning it into a String is
				// treated as a document that is not PDF/A, and signing ends.
				xmlMetadata=new String(reader.getMetadata());
			} catch (Exception e) {
				xmlMetadata="";
				reader.close();
				
				log.error("El Documento no cumple con el standar PDF/A",e);
				setStatus("El Documento no cumple con el standar PDF/A");
				// Rethrown as a checked exception so the outer catch logs it and wraps it in a
				// RuntimeException.
				throw new Exception("El Documento no cumple con el standar PDF/A",e);
			}
			
		    log.info("Version:" + reader.getPdfVersion());
			log.info("Permiso:" + reader.getPermissions());
			log.info("MetaData:" + xmlMetadata);
			
			//No se tiene permiso para firmar el arhivo Pdf
			if(reader.getPermissions()!=0){
				// Any nonzero permission value aborts, so only documents whose reader reports 0 go
				// on to be signed.
				reader.close();
				setStatus("El Documento no tiene Persmiso");
				throw new Exception("El Documento no tiene Persmiso");
			}
			
			//Creando arhivo temporal
			String temporal =ClientDirectory.getClientDirectory() +  UUID.randomUUID().toString();
			// createSignature with a null stream and this file writes the whole result into the
			// file. The '\0' keeps the source PDF version, and true appends an incremental
			// revision so earlier signatures stay intact. The file is copied to the target at the
			// end.
			File tmpFile = new File(temporal);
			
			//Creamos el template a ser firmado.
			PdfStamper stp = PdfStamper.createSignature(reader, null, '\0', tmpFile, true);
			
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			sap.setReason(parameters.getReason());
			sap.setLocation(parameters.getLocation());
			sap.setContact(parameters.getContact());
			
			CertInfo certInfo = getCertInfo();
			// Only the certificate is set on the appearance and no visible rectangle is requested,
			// so the signature has no visible field on a page.
			sap.setCertificate(certInfo.getCertificate());
			
			// The adbe.pkcs7.detached subfilter means the CMS structure carries only the hash of
			// the signed byte ranges, not the document bytes.
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dic.setReason(sap.getReason());
			dic.setLocation(sap.getLocation());
			dic.setContact(sap.getContact());
			dic.setDate(new PdfDate(sap.getSignDate()));  
			// Stored in the inherited signDate field as milliseconds since the epoch.
			signDate = sap.getSignDate().getTime();
			sap.setCryptoDictionary(dic);
			
			HashMap<PdfName,Integer> exc = new HashMap<PdfName,Integer>();
			// preClose writes everything except this hole, so its size has to match the padded
			// signature that close writes later. After preClose the byte ranges are fixed.
			exc.put(PdfName.CONTENTS, Integer.valueOf(CONTENT_ESTIMATED * 2 + 2));
			sap.preClose(exc);
			
			// Obteniendo el RangeStream
			InputStream data = sap.getRangeStream();
			
			// Aplicando el algoritmo de hash para firmar el digest.
			MessageDigest messageDigest = MessageDigest.getInstance(parameters.getHashAlgorithm());
			int n;
			// The resulting hash covers every byte of the prepared file except the reserved
			// Contents hole.
			while ((n = data.read(buffer)) > 0) {
				messageDigest.update(buffer, 0, n);
			}
			
			byte[] hash = messageDigest.digest();
			// One Calendar is shared by every signing attempt below, so all variants carry the
			// same signing time.
			Calendar cal = Calendar.getInstance();
			
			// generando la firma PKCS7, agregamos los certificados y las crlList 
			// y especificar el valor de firma detached = true
			
			//obteniendo CRL del cliente 
			log.info("method:SignNet | bravivex.signnet.SignNetPdf | Obteniendo crlBytes");
			// Encoded client CRLs that are embedded in the signature. The list stays empty when no
			// CRLs are configured.
			ArrayList<byte[]> crlBytes = new ArrayList<byte[]>();  
			// de las crls que me envia al cliente las agrego a un list
			ArrayList<X509CRL> crlList = new ArrayList<>();  
			
			byte[] crlListCliente = null;
			if(parameters.getCrlValidate()!= null ){
			    int cantidadCRL = parameters.getCrlValidate().size();
				for (int i = 0; i < cantidadCRL; i++) {
					crlList.add(parameters.getCrlValidate().get(i));
					// Each X509CRL is DER-encoded with getEncoded. An encoding failure throws and
					// ends the whole signing call.
					crlListCliente = parameters.getCrlValidate().get(i).getEncoded();
					crlBytes.add(crlListCliente);
					crlListCliente=null;
				}
			}
			
			byte[] encodedSig = null;
			TSAClient tsc = null;
		
		   // Tries each timestamp service in list order and stops at the first one that yields a
		   // signature.
		   if (parameters.getTsaServiceUrls() != null) {
				for (TSAServiceUrl tsa_url : parameters
						.getTsaServiceUrls()) {

					// A fresh PdfPKCS7 is built for each attempt, because update feeds the
					// signed-attribute bytes into that object's signer.
					tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
					
					// generando la firma PKCS7 ...
					PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),
							certInfo.getChain(), parameters.getHashAlgorithm(), null, null, false);
					// The OCSP response and CRL bytes given here must be the same ones passed to
					// getEncodedPKCS7. The private key signs these attribute bytes, and the
					// encoder rebuilds them from its own arguments.
					byte[] content = sgn.getAuthenticatedAttributeBytes(hash, cal, parameters.getOcspValidate(), crlBytes,MakeSignature.CryptoStandard.CMS);
					sgn.update(content, 0, content.length);
					// Only getEncodedPKCS7, which contacts the TSA, is inside this try. A failure
					// there logs and moves on to the next URL, while an exception from building
					// the attributes leaves the method.
					try {
						encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, parameters.getOcspValidate(), crlBytes,MakeSignature.CryptoStandard.CMS);
						
						log.info("Arhivo Pdf firmado con TimeStamp : " + tsa_url.getUrl());
						
						// si la firma se aplicada correctamente salgo del for each
						break;
					} catch (Exception e) {
						log.error("Fallo TSA : " + tsa_url.getUrl(), e);
					}
				}
			}
			
			// Reached when no URL list is set, the list is empty, or every TSA failed. The
			// signature then has no timestamp token and relies on the time in cal.
			if (encodedSig == null) {
				try {
					// generando la firma PKCS7 ...
					PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), parameters.getHashAlgorithm(), null, null, false);
					byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal,parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);
					sgn.update(sh, 0, sh.length);
					// aplicando la firma al arhivo
					encodedSig = sgn.getEncodedPKCS7(hash, cal, null, parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);
					log.info("Arhivo Pdf firmado con hora del sistema");
				} catch (Exception e) {
					log.error("Error al firmar Pdf con hora del sistema", e);
					// Rethrown so the outer catch wraps it, since there is no further fallback.
					throw e;
				}
			}
			
			// si la firma es mas grande que el espacio reservado se reintenta sin OCSP ni CRL
			
			if (CONTENT_ESTIMATED < encodedSig.length) {	
				// Example: a 16000-byte signature exceeds 15000, so both the TSA loop and the
				// local-clock fallback run again with null OCSP and CRL arguments. This drops the
				// embedded revocation data and shrinks the result.
				encodedSig = null;
				if (parameters.getTsaServiceUrls() != null) {
					for (TSAServiceUrl tsa_url : parameters.getTsaServiceUrls()) {
						
						tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
							
						// generando la firma PKCS7 ...
						PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), parameters.getHashAlgorithm(), null, null, false);
						// Null OCSP and CRL here and in getEncodedPKCS7 keep the signed attributes
						// and the final encoding matched.
						byte[] content = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
						sgn.update(content, 0, content.length);
						try {
							encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, null, null, MakeSignature.CryptoStandard.CMS);
							
							log.info("Arhivo Pdf firmado con TimeStamp : " + tsa_url.getUrl());
							
							// si la firma se aplicada correctamente salgo del for each
							break;
						} catch (Exception e) {
							log.error("Fallo TSA : " + tsa_url.getUrl(), e);
						}
					}
				}
				// Same local-clock fallback as above, again without revocation data.
				if (encodedSig == null) {
					try {
						// generando la firma PKCS7 ...
						PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), parameters.getHashAlgorithm(), null, null, false);
						byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
						sgn.update(sh, 0, sh.length);
						// aplicando la firma al arhivo
						encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null, null, MakeSignature.CryptoStandard.CMS);
						log.info("Arhivo Pdf firmado con hora del sistema");
					} catch (Exception e) {
						log.error("Error al firmar Pdf con hora del sistema", e);
						throw e;
					}
				}
			}
		
			
			// si sigue siendo mas grande que el espacio reservado se arroja un error.
			if (CONTENT_ESTIMATED < encodedSig.length) {			
					// Thrown after both size attempts, before close, so nothing is copied to the
					// target.
					throw new DocumentException("Not enough space");
			}
			
			//los nuevos datos creamos un nuevo array de byte
			byte[] paddedSig = new byte[CONTENT_ESTIMATED];
			// copio la firma en el array
			System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
			
			PdfDictionary dic2 = new PdfDictionary();
			// paddedSig is zero-filled past the signature, so its hex form is always exactly 30000
			// characters and fills the reserved hole.
			dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
			
			// close writes this Contents value into the hole left by preClose and finishes the
			// incremental update in the temp file.
			sap.close(dic2);
			
			Date fecha = new Date();
			log.info("Arhivo Pdf firmado con certificado correctamente - Fecha y Hora:"+fecha);
			ras.close();
			reader.close();
			
			// Replaces the last extension with .pdf. For example, out/doc.signed.txt becomes
			// out/doc.signed.pdf and out/doc becomes out/doc.pdf, while dir.v2/file becomes
			// dir.v2/file.pdf because the match may not cross a slash.
			String DocFirmado = pdfTargetPath.replaceAll("\\.[^.\\\\/]*$", "") + ".pdf";
			FileInputStream inputStream = new FileInputStream(tmpFile);
			FileOutputStream outputStream = new FileOutputStream(DocFirmado);
			int readOriginal = 1;
			// Copies the temp file to the target one buffer at a time until read returns -1.
			while ((readOriginal = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, readOriginal);
			}
			inputStream.close();
			outputStream.close();
			
			tmpFile.delete();
		    log.info("Arhivo Firmado Correctamente: "+DocFirmado);
			
		} catch (Exception e) {
			log.error("Error al firmar arhivo Pdf con certificado", e);
			// Every failure, including the checked exceptions thrown above, reaches the caller as
			// an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	 public byte[] sign(byte... pdfFile) {
		
		if (getCertInfo() == null) {
			throw new NullPointerException("CertInfo es nulo. Debe especificar un CertInfo para firmar");
		}
		
		// addProvider has no effect when a provider of the same name is already installed, so
		// repeating it on each call is harmless.
		try {
			// Agregando el proveedor BouncyCastle
			Security.addProvider(new BouncyCastleProvider());
			
			// creando el PDFReader
			PdfReader reader = new PdfReader(pdfFile);
		
			// Same PDF/A metadata test as the file variant.
			String xmlMetadata="";
			try {
				xmlMetadata=new String(reader.getMetadata());
			} catch (Exception e) {
				xmlMetadata="";
				reader.close();
				
				log.error("El Documento no cumple con el standar PDF/A",e);
				setStatus("El Documento no cumple con el standar PDF/A");
				throw new Exception("El Documento no cumple con el standar PDF/A",e);
			}
				
		    log.info("Version:" + reader.getPdfVersion());
			log.info("Permiso:" + reader.getPermissions());
			log.info("MetaData:" + xmlMetadata);
				
			//No se tiene permiso para firmar el arhivo Pdf
			if(reader.getPermissions()!=0){
				setStatus("El Documento no tiene Persmiso");
				throw new Exception("El Documento no tiene Persmiso");
			}
			log.info("Clase PdfReader instanciada...");
			// The null temp file makes createSignature keep the whole result in this stream, which
			// the method returns after close.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PdfStamper stp = PdfStamper.createSignature(reader, bout, '\0', null, true);
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			sap.setReason(parameters.getReason());
			sap.setLocation(parameters.getLocation());
			sap.setContact(parameters.getContact());
			
			CertInfo certInfo = getCertInfo();
			sap.setCertificate(certInfo.getCertificate());
			
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			
			dic.setReason(sap.getReason());
			dic.setLocation(sap.getLocation());
			dic.setContact(sap.getContact());
			dic.setDate(new PdfDate(sap.getSignDate()));  
			signDate = sap.getSignDate().getTime();
			sap.setCryptoDictionary(dic);
			
			HashMap<PdfName,Integer> exc = new HashMap<PdfName,Integer>();
			exc.put(PdfName.CONTENTS, Integer.valueOf(CONTENT_ESTIMATED * 2 + 2));
			sap.preClose(exc);
			
			// Get the digest
			log.info("aplicando digest...");
			InputStream data = sap.getRangeStream();
			MessageDigest messageDigest = MessageDigest.getInstance(parameters.getHashAlgorithm());
			// A fixed 8192-byte buffer is used here, since there is no source path to size one
			// from.
			byte buf[] = new byte[8192];
			int n;
			while ((n = data.read(buf)) > 0) {
				messageDigest.update(buf, 0, n);
			}
			// generando timestamp
			log.info("Iniciando proceso de Timestamping...");
			byte[] hash = messageDigest.digest();
			Calendar cal = Calendar.getInstance();
			
			// generando la firma PKCS7, agregamos los certificados y las crlList
			// y especificar el valor de firma detached = true
				
			//obteniendo CRL del cliente 
			log.info("method:SignNet | bravivex.signnet.SignNetPdf | Obteniendo crlBytes");
			ArrayList<byte[]> crlBytes = new ArrayList<byte[]>();  
			// de las crls que me envia al cliente las agrego a un list
			ArrayList<X509CRL> crlList = new ArrayList<>();  
				
			byte[] crlListCliente = null;
			if(parameters.getCrlValidate()!= null ){
				int cantidadCRL = parameters.getCrlValidate().size();
				for (int i = 0; i < cantidadCRL; i++) {
					    crlList.add(parameters.getCrlValidate().get(i));
						// Each configured CRL is DER-encoded for embedding, as in the file
						// variant.
						crlListCliente = parameters.getCrlValidate().get(i).getEncoded();
						crlBytes.add(crlListCliente);
						crlListCliente=null;
				}
			}
				
				
			byte[] encodedSig = null;
			TSAClient tsc = null;
				
			   // Same TSA order, attribute matching and fallback as the file variant.
			   if (parameters.getTsaServiceUrls() != null) {
					for (TSAServiceUrl tsa_url : parameters.getTsaServiceUrls()) {
						log.info("Intentando insertar timestamp del TSA: " + tsa_url.getUrl());
						
						tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
						PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),
								certInfo.getChain(), parameters.getHashAlgorithm(), null, null, false);
						byte[] content = sgn.getAuthenticatedAttributeBytes(hash, cal, parameters.getOcspValidate(), crlBytes,MakeSignature.CryptoStandard.CMS);
						sgn.update(content, 0, content.length);
						try {
							encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, parameters.getOcspValidate(), crlBytes,MakeSignature.CryptoStandard.CMS);
			                
							log.info("Arhivo Pdf firmado con TimeStamp de : " + tsa_url.getUrl());
							
							// si la firma se aplicada correctamente salgo del for each
							break;
						} catch (Exception e) {
							log.warn("Fallo TSA : " +tsa_url);
						}
					}
				}
				
				if (encodedSig == null) {
					try {
						// generando la firma PKCS7 ...
						PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), parameters.getHashAlgorithm(), null, null, false);
						byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal,parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);
						sgn.update(sh, 0, sh.length);
						// aplicando la firma al arhivo
						encodedSig = sgn.getEncodedPKCS7(hash, cal, null, parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);
						log.info("Arhivo Pdf firmado con hora del sistema");
					} catch (Exception e) {
						log.warn("Error al firmar Pdf con hora del sistema");
						throw e;
					}
				}
				
				// si la firma es mas grande que el espacio reservado se reintenta sin OCSP ni CRL
				
				if (CONTENT_ESTIMATED < encodedSig.length) {	
					// Retries without OCSP and CRL when the first signature does not fit the
					// 15000-byte hole.
					encodedSig = null;
					if (parameters.getTsaServiceUrls() != null) {
						for (TSAServiceUrl tsa_url : parameters.getTsaServiceUrls()) {
							
							tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
							// generando la firma PKCS7 ...
							PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), parameters.getHashAlgorithm(), null, null, false);
							byte[] content = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
							sgn.update(content, 0, content.length);
							try {
								encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, null, null, MakeSignature.CryptoStandard.CMS);
								
								log.info("Arhivo Pdf firmado con TimeStamp : " + tsa_url.getUrl());
								
								// si la firma se aplicada correctamente salgo del for each
								break;
							} catch (Exception e) {
								log.error("Fallo TSA : " + tsa_url.getUrl(), e);
							}
						}
					}
					if (encodedSig == null) {
						try {
							// generando la firma PKCS7 ...
							PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), parameters.getHashAlgorithm(), null, null, false);
							byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
							sgn.update(sh, 0, sh.length);
							// aplicando la firma al arhivo
							encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null, null, MakeSignature.CryptoStandard.CMS);
							log.info("Arhivo Pdf firmado con hora del sistema");
						} catch (Exception e) {
							log.error("Error al firmar Pdf con hora del sistema", e);
							throw e;
						}
					}
				}
			
				
				// si sigue siendo mas grande que el espacio reservado se arroja un error.
				if (CONTENT_ESTIMATED < encodedSig.length) {			
						// Thrown when even the signature without revocation data is too large, and
						// it is turned into a null return below.
						throw new DocumentException("Not enough space");
				}
				
				//los nuevos datos creamos un nuevo array de byte
				byte[] paddedSig = new byte[CONTENT_ESTIMATED];
				// copio la firma en el array
				System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
					
				PdfDictionary dic2 = new PdfDictionary();
				// The zero padding makes the hex string exactly fill the reserved hole.
				dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
				
				sap.close(dic2);
				
				// Reached only after close, so the array holds the complete signed PDF.
				return bout.toByteArray();
            
		} catch (Exception e) {
			log.error("Error al firmar el documento", e);
			setStatus(e.getMessage());
			// Every failure returns null instead of throwing, and callers read the exception
			// message through getStatus.
			return null;
		}

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PresignData preSign(Certificate[] chain,String pdfSourcePath) throws IOException,DocumentException, GeneralSecurityException {
		
		// Agregando el proveedor BouncyCastle
		Security.addProvider(new BouncyCastleProvider());
		
		FileInputStream fis = new FileInputStream(pdfSourcePath);
		RandomAccessSource ras = new FileChannelRandomAccessSource(fis.getChannel());
		// The reader opened here stays in use through the appearance until postSign calls close.
		PdfReader reader = new PdfReader(new RandomAccessFileOrArray(ras), null);
		
		String temporal =ClientDirectory.getClientDirectory() +  UUID.randomUUID().toString();
		// The result stays in this temp file until postSign copies it over the source file. The
		// appearance remembers the file for getTempFile.
		PdfStamper stp = PdfStamper.createSignature(reader, null, '\0', new File(temporal), true);
		PdfSignatureAppearance sap = stp.getSignatureAppearance();
		sap.setReason(parameters.getReason());
		sap.setContact(parameters.getContact());
		sap.setLocation(parameters.getLocation());
		
		// chain[0] is taken as the signing certificate, so an empty chain throws
		// ArrayIndexOutOfBoundsException.
		sap.setCertificate(chain[0]);
		// preparando para crear firma
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
		dic.setReason(sap.getReason());
		dic.setLocation(sap.getLocation());
		dic.setContact(sap.getContact());
		dic.setDate(new PdfDate(sap.getSignDate()));
		sap.setCryptoDictionary(dic);
		
		HashMap<PdfName,Integer> exc = new HashMap<PdfName,Integer>();
		// Same 30002-character Contents hole as the one-step sign methods.
		exc.put(PdfName.CONTENTS, Integer.valueOf(CONTENT_ESTIMATED * 2 + 2));
		sap.preClose(exc);
		
		ExternalDigest externalDigest = new ExternalDigest() {
			public MessageDigest getMessageDigest(String hashAlgorithm) throws GeneralSecurityException {
				// Passes a null provider to DigestAlgorithms, so the default provider lookup
				// chooses the digest implementation.
				return DigestAlgorithms.getMessageDigest(hashAlgorithm, null);
			}
		};
		
		// There is no private key here. The signature value arrives later in postSign, and until
		// then the object only holds the chain, hash algorithm and digest source.
		PdfPKCS7 sgn = new PdfPKCS7(null, chain, parameters.getHashAlgorithm(), null, externalDigest, false);
		
		InputStream data = sap.getRangeStream();
		byte[] hash = DigestAlgorithms.digest(
				data, 
				externalDigest.getMessageDigest(parameters.getHashAlgorithm()));
		Calendar cal = Calendar.getInstance();
		
		// The external signer must sign these attribute bytes, which are built with no OCSP or
		// CRL. postSign encodes with the same null values so the two stay matched.
		byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
		
		// datos necesarios para completar la firma en postSign
		PresignData presignData = new PresignData();
		// The appearance is still open after preClose, and PresignData carries it with the rest of
		// the state to postSign, which must receive this same object.
		presignData.setAppearance(sap);
		presignData.setCalendar(cal);
		presignData.setHash(hash);
		presignData.setAuthenticatedAttributeBytes(sh);
		presignData.setPdfSourcePath(pdfSourcePath);
		presignData.setPdfPkcs7(sgn);					
		return presignData;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postSign(PresignData presignData, byte[] signedData) throws IOException, SignatureException, DocumentException {
		PdfPKCS7 sgn = presignData.getPdfPkcs7();
		byte[] hash = presignData.getHash();
		Calendar cal = presignData.getCalendar();
		// signedData must be the RSA signature over the attribute bytes from preSign. It is set on
		// the PdfPKCS7 as the external digest with no RSA data.
		PdfSignatureAppearance sap = presignData.getAppearance();
		
		// asignando la firma PKCS#1 generada externamente
		sgn.setExternalDigest(signedData, null, "RSA");
		
		byte[] encodedSig = null;
		// Same TSA order and local-clock fallback as sign, but with no retry without revocation
		// data, since none is embedded.
		if (parameters.getTsaServiceUrls() != null) {
			for (TSAServiceUrl tsa_url : parameters.getTsaServiceUrls()) {
				TSAClient tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
				try {
					encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, null, null, MakeSignature.CryptoStandard.CMS);
					
					log.info("Arhivo Pdf firmado con TimeStamp : " + tsa_url.getUrl());
					
					// si la firma se aplico correctamente seguimos
					break;
				} catch (Exception e) {
					log.error("Fallo TSA : " + tsa_url.getUrl(), e);
				}
			}
		}
		
		if (encodedSig == null) {
			try {
				// aplicando en el arhivo
				encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null, null, MakeSignature.CryptoStandard.CMS);
				log.info("Arhivo Pdf firmado con hora del sistema");
			} catch (Exception e) {
				log.error("Error al firmar Pdf con hora del sistema", e);
				throw e;
			} 
		}
			
		// si la firma es mas grande que el espacio reservado se arroja un error.
		if (CONTENT_ESTIMATED < encodedSig.length) {			
			// There is no smaller second attempt here, so an oversize signature fails at once.
			throw new DocumentException("Not enough space");
		}
		
		//los nuevos datos creamos un nuevo array de byte
		byte[] paddedSig = new byte[CONTENT_ESTIMATED];
		// copio la firma en el array
		System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
		
		PdfDictionary dic2 = new PdfDictionary();
		dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
		
		try {
			// close writes the signature into the hole that has been held open since preSign.
			sap.close(dic2);
		} catch (DocumentException e) {
			// The DocumentException from close reaches the caller as an IOException.
			throw new IOException(e);
		}
		
		// Obteniendo archivo firmado.
		File tempFile = sap.getTempFile();
		// The signed result replaces the file at the source path, so the content of the unsigned
		// source is overwritten.
		File originalPdf = new File(presignData.getPdfSourcePath());

		// Aplicando el buffer de nuevo al archivo original.
		FileInputStream inputStream = new FileInputStream(tempFile);
		FileOutputStream outputStream = new FileOutputStream(originalPdf);
		int bufferSize = getBufferSize(presignData.getPdfSourcePath());
		byte[] buffer = new byte[bufferSize];
		int readOriginal = 0;
		while ((readOriginal = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, readOriginal);
		}
		inputStream.close();
		outputStream.close();
		
		// Eliminando archivo temporal.
		tempFile.delete();
	}
	
	/**
	 * Static results of the latest verify call. It is null before any call and replaced with a new
	 * list at the start of each one.
	 */
	private static List<CertVerifyBean> listVerify=null;
		
	public static List<CertVerifyBean> InformacionValidacion(){
		// Returns the list itself. It is empty whenever the last verify returned false and holds
		// one entry when it returned true.
		return listVerify;
	}
	
	public static boolean verify(String pdfSourcePath) {

		// Agregando el proveedor BouncyCastle
		Security.addProvider(new BouncyCastleProvider());

		PdfReader reader;
		AcroFields fields;
		listVerify=new ArrayList<>();
		// try-with-resources closes the file stream on every exit, including the early returns.
		try (FileInputStream fis = new FileInputStream(pdfSourcePath)) {

			RandomAccessSource ras = new FileChannelRandomAccessSource(
					fis.getChannel());
			reader = new PdfReader(new RandomAccessFileOrArray(ras), null);
			fields = reader.getAcroFields();

			ArrayList<String> names = fields.getSignatureNames();
			// A PDF with no signature fields counts as not verified.
			if (names.size() == 0)
				return false;

			
			// solo se verifica la ultima firma, la que cubre todo el documento
			Collections.reverse(names);
			// The loop never reaches a second name, because every path through its body returns or
			// breaks.
			for (Iterator iterator = names.iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();

				if (!fields.signatureCoversWholeDocument(name)) {
					// A revision appended after this signature makes it cover less than the whole
					// file, so verification fails.
					return false;
				}

				PdfPKCS7 pkcs7 = fields.verifySignature(name);
				// verifySignature parses the CMS object, and verify recomputes the digest of the
				// signed byte ranges and checks it against the signature.
				if (!pkcs7.verify()) {
					return false;
				}

				// solo una firma con sello de tiempo tiene huella que comprobar
				if (pkcs7.getTimeStampToken() != null && !pkcs7.verifyTimestampImprint()) {
					return false;
				}

				Calendar cal = pkcs7.getSignDate();
				// Obtengo el Cliente.
				X509Certificate cert = pkcs7.getSigningCertificate();
				
				// Splits the DN text at each comma. For example, CN=Test, O=Org becomes CN=Test
				// and " O=Org", keeping the leading space.
				String[] Subjects = cert.getSubjectDN().toString().split(",");
				String[] Issuers = cert.getIssuerDN().toString().split(",");
				// The embedded OCSP response and CRLs are only stored in the result, not checked
				// here.
				BasicOCSPResp ocsp = pkcs7.getOcsp();

				Certificate[] chain = pkcs7.getSignCertificateChain();
				Collection<CRL> crl = pkcs7.getCRLs();
				
				// Printed to standard output, outside the logger.
				System.out.println("Subject: "+ CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));
				System.out.println("Email: "+ CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("E"));

				CertVerifyBean listVerifyCert = new CertVerifyBean();
				listVerifyCert.setChain(chain);
				listVerifyCert.setIssuers(Issuers);
				listVerifyCert.setSubjects(Subjects);
				listVerifyCert.setReason(pkcs7.getReason());
				listVerifyCert.setLocation(pkcs7.getLocation());
				listVerifyCert.setOcsp(ocsp);
				listVerifyCert.setCrl(crl);
				listVerifyCert.setDateExpire(cert.getNotAfter());
				// getSignDate gives the timestamp time when a token exists, otherwise the signing
				// time from the signed attributes.
				listVerifyCert.setDateSignature(cal.getTime()); 

				// The entry is added only after every check has passed.
				listVerify.add(listVerifyCert);
				
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Only these checked exceptions become false, and other exceptions propagate to the
			// caller.
			return false;
		} catch (SignatureException e) {
			e.printStackTrace();
			return false;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}
	/**
	 * Same checks and result list as the path variant, with the PDF read from memory.
	 */
	public static boolean verify(byte... pdfFile) {

		// Agregando el proveedor BouncyCastle
		Security.addProvider(new BouncyCastleProvider());

		PdfReader reader;
		AcroFields fields;
		listVerify=new ArrayList<>();
		try {

			reader = new PdfReader(pdfFile);
			fields = reader.getAcroFields();

			ArrayList<String> names = fields.getSignatureNames();
			if (names.size() == 0)
				return false;

			
			// solo se verifica la ultima firma, la que cubre todo el documento
			Collections.reverse(names);
			for (Iterator iterator = names.iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();

				// Same whole-document coverage test as the path variant.
				if (!fields.signatureCoversWholeDocument(name)) {
					return false;
				}

				PdfPKCS7 pkcs7 = fields.verifySignature(name);
				if (!pkcs7.verify()) {
					return false;
				}

				// solo una firma con sello de tiempo tiene huella que comprobar
				if (pkcs7.getTimeStampToken() != null && !pkcs7.verifyTimestampImprint()) {
					return false;
				}

				Calendar cal = pkcs7.getSignDate();
				// Obtengo el Cliente.
				X509Certificate cert = pkcs7.getSigningCertificate();
				String[] Subjects = cert.getSubjectDN().toString().split(",");
				String[] Issuers = cert.getIssuerDN().toString().split(",");
				BasicOCSPResp ocsp = pkcs7.getOcsp();

				Certificate[] chain = pkcs7.getSignCertificateChain();
				Collection<CRL> crl = pkcs7.getCRLs();
				
				System.out.println("Subject: "+ CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));
				System.out.println("Email: "+ CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("E"));

				CertVerifyBean listVerifyCert = new CertVerifyBean();
				listVerifyCert.setChain(chain);
				listVerifyCert.setIssuers(Issuers);
				listVerifyCert.setSubjects(Subjects);
				listVerifyCert.setReason(pkcs7.getReason());
				listVerifyCert.setLocation(pkcs7.getLocation());
				listVerifyCert.setOcsp(ocsp);
				listVerifyCert.setCrl(crl);
				listVerifyCert.setDateExpire(cert.getNotAfter());
				listVerifyCert.setDateSignature(cal.getTime()); 

				// As in the path variant, the single entry means the newest signature passed every
				// check.
				listVerify.add(listVerifyCert);
				
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (SignatureException e) {
			e.printStackTrace();
			return false;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	public static String getStatus() {
		// Holds the last failure message from any instance, or the empty string if none has
		// occurred.
		return status;
	}

	public static void setStatus(String status) {
		// Writes the class-wide field, so the value is visible to every caller of getStatus.
		SignNetInvisiblePdf.status = status;
	}
	
	
}
