/*
 * Signs PDF files with a visible signature box and checks the signatures already in a PDF. Both
 * sign overloads follow one path: open the document, place the box through appearenceVisible,
 * reserve a fixed hole for the signature, hash the rest of the file, and build a CMS signature.
 * Each time-stamp server is tried before falling back to the local clock, CRL and OCSP data are
 * dropped if the result will not fit, and the signature is then padded into the hole. preSign and
 * postSign split that path for a key held elsewhere: preSign returns the bytes to be signed, and
 * postSign must receive the same PresignData with the signed result. The two static verify methods
 * fill a shared list that InformacionValidacion returns, and failures leave their message in a
 * static status string shared by every instance.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import bravivex.signnet.beans.CertVerifyBean;
import bravivex.signnet.beans.CoordinateBean;
import bravivex.signnet.beans.PresignData;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.FileChannelRandomAccessSource;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.AcroFields.FieldPosition;
import com.itextpdf.text.pdf.AcroFields.Item;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.parser.ContentByteUtils;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

/**
 * Clase con implementación de funcionalidades para firmar Pdf de forma visible
 */

public class SignNetVisiblePdf extends SignNetPdf {
	private static Logger log = Logger.getLogger(SignNetVisiblePdf.class);
	/**
	 * Bytes reserved for the encoded CMS signature inside the signature dictionary; every signing
	 * path rejects a signature longer than this and pads a shorter one up to exactly this length.
	 */
	private static final int CONTENT_ESTIMATED = 15000;	
	/**
	 * Message of the last failure or rejection; being static, every instance and thread reads and
	 * overwrites the same value.
	 */
	private static String status = "";
	/**
	 * Settings read by every signing path and by appearenceVisible, which also changes some of
	 * them while it builds the box.
	 */
	private VisiblePdfParameters parameters; 
	
	public  SignNetVisiblePdf()
	{
		// Each signer starts with its own settings object, which callers fill through
		// getParameters before signing.
		parameters = new VisiblePdfParameters();
	}

	/**
	 * Returns the held settings object itself, so changes the caller makes to it apply to the next
	 * signing call on this instance.
	 */
	@Override
	public VisiblePdfParameters getParameters() {
		return parameters;
	}

	/**
	 * Signs the file at pdfSourcePath and writes the result to pdfTargetPath with its extension
	 * forced to .pdf; any failure sets status to its message and is rethrown wrapped in a
	 * RuntimeException.
	 */
	@Override
	public void sign(String pdfSourcePath,String pdfTargetPath){
		// The certificate, private key and chain all come from CertInfo, so signing cannot start
		// without it.
		if(this.getCertInfo() == null ) {
			throw new NullPointerException("CertInfo es nulo. Debe especificar un CertInfo para firmar");
		}
		// The BouncyCastle provider backs the CMS and time-stamp classes used below; adding it
		// again on later calls leaves the one already registered in place.
		Security.addProvider(new BouncyCastleProvider());
		// This one buffer serves twice: for hashing the range stream and later for copying the
		// temporary file to the target.
		int bufferSize = getBufferSize(pdfSourcePath);
		byte[] buffer = new byte[bufferSize];
        try{
        	log.info("Firmando " +  pdfSourcePath);
            FileInputStream fis = new FileInputStream(pdfSourcePath);
            RandomAccessSource ras = new FileChannelRandomAccessSource(fis.getChannel());
            PdfReader reader = new PdfReader(new RandomAccessFileOrArray(ras), null);       
            String xmlMetadata ="";   
	        // Metadata is required here: any exception while reading it into a string is reported
	        // as a PDF/A failure, after closing the reader.
	        try {
	             xmlMetadata = new String(reader.getMetadata());
		    	} 
		    	catch (Exception e) 
		    	{
		    		xmlMetadata ="";
		    		reader.close();
		    		log.error("El Documento no cumple con el standar PDF/A",e);
		    		this.setStatus("El Documento no cumple con el standar PDF/A");
		    		throw new Exception("El Documento no cumple con el standar PDF/A",e);
				}
            
            log.info("Version:"+reader.getPdfVersion());
            log.info("Permiso:"+reader.getPermissions());
            log.info("MetaData:"+xmlMetadata);
            //Validacion de permiso
             if((reader.getPermissions()!=0))
             {
            	 // Only a permission value of exactly 0 passes; any other value rejects the
            	 // document before anything is written.
            	 this.setStatus("El Documento no tiene Persmiso");
            	 throw new Exception("El Documento no tiene Persmiso");
             }
             //end validacion de permiso 
             String temporal=ClientDirectory.getClientDirectory()+UUID.randomUUID().toString() ;
             File tmpFile =new File(temporal);
	        // Append mode adds the signature as an incremental update, so earlier signatures keep
	        // covering their own revisions; the null character keeps the document's PDF version.
	        PdfStamper stp = PdfStamper.createSignature(reader, null, '\0',tmpFile,true);
            PdfSignatureAppearance sap = stp.getSignatureAppearance();
            // Box placement and shown text must be set before preClose, which fixes the appearance
            // into the file.
            sap = this.appearenceVisible(sap, reader);
            
            CertInfo certInfo = getCertInfo();
            sap.setCertificate(certInfo.getCertificate());
            // With the detached PKCS#7 subfilter, the Contents entry holds a CMS signature over
            // the byte ranges that surround it.
            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            // Here reason, location and contact come straight from the parameters, whatever
            // appearenceVisible chose to show inside the box.
            dic.setReason(this.parameters.getReason());
            dic.setLocation(this.parameters.getLocation());
            dic.setContact(this.parameters.getContact());
            dic.setDate(new PdfDate(sap.getSignDate()));
            // signDate is inherited state holding the appearance's signing time in milliseconds;
            // every signing call overwrites it.
            signDate = sap.getSignDate().getTime();
            sap.setCryptoDictionary(dic); 
            HashMap<PdfName,Integer> exc = new HashMap<PdfName,Integer>();
            // Each reserved byte is written as two hex digits, plus the two delimiters of a hex
            // string, so 15000 bytes need 15000 * 2 + 2 = 30002 characters.
            exc.put(PdfName.CONTENTS, Integer.valueOf(CONTENT_ESTIMATED * 2 + 2));
            // After preClose the byte layout is fixed and only Contents may still change;
            // sap.close must later be called to fill it.
            sap.preClose(exc);
           
            
            //Apply digest
            InputStream data = sap.getRangeStream();
            // The range stream yields every byte of the file except the reserved Contents hole,
            // and its digest is what the CMS signature covers.
            MessageDigest messageDigest = MessageDigest.getInstance(this.parameters.getHashAlgorithm());           
            // The first read is done apart from the loop but adds its bytes the same way; reading
            // stops at the first call that returns zero or -1.
            int n = data.read(buffer);
            if (n > 0) {
                messageDigest.update(buffer, 0, n);
            }
			while ((n = data.read(buffer)) > 0) {
		         messageDigest.update(buffer, 0,n);
		     }
			byte[] hash = messageDigest.digest();
			// The same Calendar goes to both the attribute bytes and the encoded signature, so the
			// attributes built by the two calls agree.
			Calendar cal = Calendar.getInstance();    
			log.info("method:SignNet | bravivex.signnet.SignNetPdf | Obteniendo crlBytes");
			// Each configured CRL is embedded in encoded form; with no CRL list configured,
			// crlBytes stays empty.
			ArrayList<byte[]> crlBytes = new ArrayList<byte[]>();	 
			ArrayList<X509CRL> crlList = new ArrayList<X509CRL>();
			if(this.parameters.getCrlValidate()!=null) {
				int cantidadCRL = this.parameters.getCrlValidate().size();				
				for(int i=0; i<cantidadCRL; i++){
					crlList.add(this.parameters.getCrlValidate().get(i));
					byte[] crlListCliente = this.parameters.getCrlValidate().get(i).getEncoded();
					crlBytes.add(crlListCliente);
					crlListCliente = null;
	     	 	}
			}   	
			

			// Stays null until an attempt below succeeds; each fallback runs only while it is
			// still null.
			byte [] encodedSig = null;
			
			
			//Sign with TSA time and CRL AND OCSP
			TSAClient tsc = null;			
			// Time-stamp servers are tried in list order and the first that answers wins; a
			// failing server is only logged before the next one is tried.
			if(this.parameters.getTsaServiceUrls()!=null) {
				
				for(TSAServiceUrl tsa_url : this.parameters.getTsaServiceUrls()) {
					tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
					// A new PdfPKCS7 for each attempt, so each one is fed the attribute bytes
					// exactly once.
					PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), this.parameters.getHashAlgorithm(), null,null, false);
					// The OCSP response and CRLs go into the signed attributes, and the same
					// values are passed again to getEncodedPKCS7 so the attributes rebuilt there
					// match the bytes just signed.
					byte[] content = sgn.getAuthenticatedAttributeBytes(hash, cal, this.parameters.getOcspValidate() , crlBytes, MakeSignature.CryptoStandard.CMS);
					try {
						sgn.update(content, 0, content.length);
						encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, this.parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);			
						log.info("Arhivo Pdf firmado con TimeStamp : "+tsa_url.getUrl());
						break;
					}
					catch(Exception e)
					{
						log.error("Fallo TSA : "+tsa_url.getUrl(), e);
					}
				}				
			}
			
			
			//Sign with time system and CRL AND OCSP
			if(encodedSig == null) {
				// Reached when no server is configured or every server failed; it uses the local
				// clock, and a failure here ends the signing.
				try {
					PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), this.parameters.getHashAlgorithm(), null,null, false);
					byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, this.parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);
					sgn.update(sh, 0, sh.length);
					encodedSig = sgn.getEncodedPKCS7(hash, cal, null, this.parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);
					log.info("Arhivo Pdf firmado con hora del sistema");
				}
				catch(Exception e)
				{
					log.error("Error al firmar Pdf con hora del sistema", e);
					throw e;
				}
			}
			
			
			//If signature too large, sign again without CRL AND OCSP
			if (CONTENT_ESTIMATED < encodedSig.length) { 		
			encodedSig = null;	
			//Sign with TSA time and without CRL AND OCSP
			if(this.parameters.getTsaServiceUrls()!=null) {
				for(TSAServiceUrl tsa_url : this.parameters.getTsaServiceUrls()) {
					tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
					PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), this.parameters.getHashAlgorithm(), null,null, false);
					byte[] content = sgn.getAuthenticatedAttributeBytes(hash, cal, null , null, MakeSignature.CryptoStandard.CMS);
					sgn.update(content, 0, content.length);
					try {
						encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, null, null, MakeSignature.CryptoStandard.CMS);			
						log.info("Arhivo Pdf firmado con TimeStamp : "+tsa_url.getUrl());
						break;
					}
					catch(Exception e)
					{
						log.error("Fallo TSA : "+tsa_url.getUrl(), e);
					}
				}				
			}
			
			
			//Sign with time system and without CRL AND OCSP
			if(encodedSig == null) {
				try {
					PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), this.parameters.getHashAlgorithm(), null,null, false);
					byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
					sgn.update(sh, 0, sh.length);
					encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null, null, MakeSignature.CryptoStandard.CMS);
					log.info("Arhivo Pdf firmado con hora del sistema");
				}
				catch(Exception e)
				{
					log.error("Error al firmar Pdf con hora del sistema", e);
					throw e;
				}
			}
			}	
			   
			//If still not enough space
			if (CONTENT_ESTIMATED < encodedSig.length) {
				throw new DocumentException("Not enough space");
			}
			
            // A shorter signature is padded with zero bytes: a 9000-byte signature gets 6000
            // trailing zeros, so the hex string fills exactly the 30002 characters reserved in
            // preClose.
            byte[] paddedSig = new byte[CONTENT_ESTIMATED];
            System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
            PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
            // close writes Contents into the reserved hole and finishes the temporary file.
            sap.close(dic2);                
            Date fecha = new Date();            
            log.info("Arhivo Pdf firmado con certificado correctamente - Fecha y Hora:"+fecha);            
            //closing      
            ras.close(); 
            reader.close();
            
            // Only an extension after the last slash or backslash is replaced: "out/doc.final" and
            // "out/doc" both become "out/doc.pdf", while "a.b/c" becomes "a.b/c.pdf".
            String DocFirmado =  pdfTargetPath.replaceAll("\\.[^.\\\\/]*$", "") + ".pdf";	             
            FileInputStream inputStream = new FileInputStream(tmpFile);  
    	    FileOutputStream outputStream = new FileOutputStream(DocFirmado); 
    	    
    	    // Copies the temporary file to the target in chunks of the buffer already used for
    	    // hashing.
    	    int readOriginal = 1;
    	    while((readOriginal = inputStream.read(buffer))!=-1)
    	    {
    	    	outputStream.write(buffer, 0, readOriginal); 
    	    }    	
    	    inputStream.close();
    	    outputStream.close();
    	    
    	    // The temporary file is removed only after the copy has finished.
    	    tmpFile.delete();
            log.info("Arhivo Firmado Correctamente: "+DocFirmado);
        }catch (Exception e) {
        	// Every failure, including the permission and PDF/A checks, sets status to its message
        	// and reaches the caller as a RuntimeException.
        	log.error("Error al firmar arhivo Pdf con certificado",e);
        	this.setStatus(e.getMessage());
            throw new RuntimeException(e);
        }   
	}
	
	/**
	 * Signs a PDF held in memory and returns the signed bytes; on any failure it sets status and
	 * returns null instead of throwing.
	 */
	@Override
	public byte[] sign(byte... pdfFile) {
		if(this.getCertInfo() == null ) {
			throw new NullPointerException("CertInfo es nulo. Debe especificar un CertInfo para firmar");
		}
		
        try{
        	
	        Security.addProvider(new BouncyCastleProvider());
	        PdfReader reader = new PdfReader(pdfFile);
	        log.info("Version:"+reader.getPdfVersion());
            log.info("Permiso:"+reader.getPermissions());
            
           //Validacion de permiso
            if((reader.getPermissions()!=0))
            {
            	this.setStatus("El Documento no tiene Persmiso");
            	throw new Exception("El Documento no tiene Persmiso");
            }
            //end validacion de permiso 
	          
	        log.info("Clase PdfReader instanciada...");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // With no temporary file, the whole signed document is built in bout.
            PdfStamper stp = PdfStamper.createSignature(reader, bout, '\0',null,true);      
            PdfSignatureAppearance sap = stp.getSignatureAppearance();           
            sap = this.appearenceVisible(sap, reader);
            
            CertInfo certInfo = getCertInfo();
            sap.setCertificate(certInfo.getCertificate());
            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            // Unlike the file overload, reason, location and contact are read back from the
            // appearance, so they hold only what appearenceVisible copied onto it under the show
            // settings.
            dic.setReason(sap.getReason());
            dic.setLocation(sap.getLocation());
            dic.setContact(sap.getContact());
            dic.setDate(new PdfDate(sap.getSignDate()));
            signDate = sap.getSignDate().getTime();
            
            sap.setCryptoDictionary(dic); 
            HashMap<PdfName,Integer> exc = new HashMap<PdfName,Integer>();
            exc.put(PdfName.CONTENTS, Integer.valueOf(CONTENT_ESTIMATED * 2 + 2));
            sap.preClose(exc);
           
            //Apply digest
            log.info("aplicando digest...");
            InputStream data = sap.getRangeStream();
            MessageDigest messageDigest = MessageDigest.getInstance(this.parameters.getHashAlgorithm());
            byte buf[] = new byte[8192];
            int n;
            while ((n = data.read(buf)) > 0) {
                messageDigest.update(buf, 0, n);
            }

            log.info("Iniciando proceso de Timestamping...");
			byte[] hash = messageDigest.digest();
			Calendar cal = Calendar.getInstance();  
			
			log.info("method:SignNet | bravivex.signnet.SignNetPdf | Obteniendo crlBytes");
			ArrayList<byte[]> crlBytes = new ArrayList<byte[]>();	
			ArrayList<X509CRL> crlList = new ArrayList<X509CRL>();
			if(this.parameters.getCrlValidate()!=null)
			{
				int cantidadCRL = this.parameters.getCrlValidate().size();
				for(int i=0; i<cantidadCRL; i++){
					crlList.add(this.parameters.getCrlValidate().get(i));
					byte[] crlListCliente = this.parameters.getCrlValidate().get(i).getEncoded();
					crlBytes.add(crlListCliente);
					crlListCliente = null;
	     	 	}
			}   	
           	
			byte [] encodedSig = null;
			
			
			//Sign with TSA time and CRL AND OCSP
			TSAClient tsc = null;	
			// Same server cascade as the file overload, but the attribute bytes and update sit
			// outside the try, so only an exception from getEncodedPKCS7 moves on to the next
			// server.
			if(this.parameters.getTsaServiceUrls()!=null) {
				for(TSAServiceUrl tsa_url : this.parameters.getTsaServiceUrls()) {
					tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
					PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), this.parameters.getHashAlgorithm(), null,null, false);
					byte[] content = sgn.getAuthenticatedAttributeBytes(hash, cal, this.parameters.getOcspValidate() , crlBytes, MakeSignature.CryptoStandard.CMS);
					sgn.update(content, 0, content.length);
					try {
						encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, this.parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);			
						log.info("Arhivo Pdf firmado con TimeStamp : "+tsa_url.getUrl());
						break;
					}
					catch(Exception e)
					{
						log.error("Fallo TSA : "+tsa_url.getUrl(), e);
					}
				}				
			}
			
			//Sign with time system and CRL AND OCSP
			if(encodedSig == null) {
				try {
					PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), this.parameters.getHashAlgorithm(), null,null, false);
					byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, this.parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);
					sgn.update(sh, 0, sh.length);
					encodedSig = sgn.getEncodedPKCS7(hash, cal, null, this.parameters.getOcspValidate(), crlBytes, MakeSignature.CryptoStandard.CMS);
					log.info("Arhivo Pdf firmado con hora del sistema");
				}
				catch(Exception e)
				{
					log.error("Error al firmar Pdf con hora del sistema", e);
					throw e;
				}
			}
			
			
			//If signature too large, sign again without CRL AND OCSP
			if (CONTENT_ESTIMATED < encodedSig.length) {
				encodedSig = null;	
				//Sign with TSA time and without CRL AND OCSP
				if(this.parameters.getTsaServiceUrls()!=null) {
					for(TSAServiceUrl tsa_url : this.parameters.getTsaServiceUrls()) {
						tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
						PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), this.parameters.getHashAlgorithm(), null,null, false);
						byte[] content = sgn.getAuthenticatedAttributeBytes(hash, cal, null , null, MakeSignature.CryptoStandard.CMS);
						sgn.update(content, 0, content.length);
						try {
							encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, null, null, MakeSignature.CryptoStandard.CMS);			
							log.info("Arhivo Pdf firmado con TimeStamp : "+tsa_url.getUrl());
							break;
						}
						catch(Exception e)
						{
							log.error("Fallo TSA : "+tsa_url.getUrl(), e);
						}
					}				
				}
				
				
				//Sign with time system and without CRL AND OCSP
				if(encodedSig == null) {
					try {
						PdfPKCS7 sgn = new PdfPKCS7(certInfo.getPrivateKey(),certInfo.getChain(), this.parameters.getHashAlgorithm(), null,null, false);
						byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
						sgn.update(sh, 0, sh.length);
						encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null, null, MakeSignature.CryptoStandard.CMS);
						log.info("Arhivo Pdf firmado con hora del sistema");
					}
					catch(Exception e)
					{
						log.error("Error al firmar Pdf con hora del sistema", e);
						throw e;
					}
				}
			}	
			   
			//If still not enough space
			if (CONTENT_ESTIMATED < encodedSig.length) {
				throw new DocumentException("Not enough space");
			}
			
            byte[] paddedSig = new byte[CONTENT_ESTIMATED];
            System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
            PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
            sap.close(dic2);           
            // bout holds the complete signed document only after close has filled Contents.
            return bout.toByteArray();
        }catch (Exception e) {
        	log.error("Error al firmar el documento",e);
        	this.setStatus(e.getMessage());
        	return null;
        }     
	}

	/**
	 * Prepares a signature whose value is made with a key held elsewhere. The returned PresignData
	 * keeps the open appearance, hash, Calendar and PdfPKCS7. The caller signs its attribute bytes
	 * and passes the same object, with the result, to postSign on a signer with the same settings.
	 */
	@Override
	public PresignData preSign(Certificate[] chain,String pdfSourcePath) throws IOException, DocumentException, GeneralSecurityException
	{
		Security.addProvider(new BouncyCastleProvider());
		FileInputStream fis = new FileInputStream(pdfSourcePath);
		RandomAccessSource ras = new FileChannelRandomAccessSource(fis.getChannel());
        PdfReader reader = new PdfReader(new RandomAccessFileOrArray(ras), null);       
        String temporal=ClientDirectory.getClientDirectory()+UUID.randomUUID().toString() ;
        PdfStamper stp = PdfStamper.createSignature(reader, null, '\0', new File(temporal), true);
        
        PdfSignatureAppearance sap = stp.getSignatureAppearance();
        sap = this.appearenceVisible(sap, reader);
        // The first chain entry is used as the signer's certificate, so the chain must be
        // non-empty with the signer first.
        sap.setCertificate(chain[0]);
        
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        // Both this field and the dictionary's date take the appearance's sign date, which
        // postSign later pairs with the stored Calendar.
        signDate = sap.getSignDate().getTime();
        
        sap.setCryptoDictionary(dic); 
        HashMap<PdfName,Integer> exc = new HashMap<PdfName,Integer>();
        exc.put(PdfName.CONTENTS, Integer.valueOf(CONTENT_ESTIMATED * 2 + 2));
        sap.preClose(exc);
        
        
        // Digests go through DigestAlgorithms with no provider name; both the hash below and the
        // PdfPKCS7 use them.
        ExternalDigest externalDigest = new ExternalDigest() {
			public MessageDigest getMessageDigest(String hashAlgorithm)
					throws GeneralSecurityException {
				return DigestAlgorithms.getMessageDigest(hashAlgorithm,null);
			}
		};
        
        // No private key: the signature value arrives later through setExternalDigest in postSign.
        PdfPKCS7 sgn = new PdfPKCS7(null,chain,this.parameters.getHashAlgorithm(), null,externalDigest,false);
        InputStream data = sap.getRangeStream();
        	        
        // The hash covers every byte of the file except the reserved Contents hole, as in the sign
        // overloads.
        byte[] hash = DigestAlgorithms.digest(data, externalDigest.getMessageDigest(this.parameters.getHashAlgorithm()));
        Calendar cal = Calendar.getInstance();        	
    	// No OCSP or CRLs go into these attributes; postSign also encodes with none, which keeps
    	// both sides equal.
    	byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS); 
        
        PresignData presignData = new PresignData();
        // The appearance carries the stamper state and temporary file, so it must stay open
        // between preSign and postSign.
        presignData.setAppearance(sap);
        presignData.setCalendar(cal);
        presignData.setHash(hash);
        presignData.setAuthenticatedAttributeBytes(sh);
        presignData.setPdfSourcePath(pdfSourcePath);
        presignData.setPdfPkcs7(sgn);
        
        return presignData;     
	}
	
	/**
	 * Completes a preSign call: signedData is the raw signature over the attribute bytes, and the
	 * signed PDF then replaces the file at the original source path.
	 */
	@Override
	public void postSign(PresignData presignData,byte[] signedData) throws IOException, DocumentException
	{
		PdfPKCS7 sgn =presignData.getPdfPkcs7();
		byte[] hash = presignData.getHash();
		Calendar cal = presignData.getCalendar();
		PdfSignatureAppearance sap = presignData.getAppearance();
		
		// The externally made signature value is taken as given and labelled RSA as its encryption
		// algorithm.
		sgn.setExternalDigest(signedData, null, "RSA");
		
		byte [] encodedSig = null;
		
		
		//Sign with TSA time
		if(this.parameters.getTsaServiceUrls()!=null) {
			for(TSAServiceUrl tsa_url : this.parameters.getTsaServiceUrls()) {
				TSAClient tsc = new TSAClientBouncyCastle(tsa_url.getUrl(), tsa_url.getUsername(), tsa_url.getPassword());
				try {
					
					encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, null, null, MakeSignature.CryptoStandard.CMS);			
					log.info("Arhivo Pdf firmado con TimeStamp : "+tsa_url.getUrl());
					break;
				}
				catch(Exception e)
				{
					log.error("Fallo TSA : "+tsa_url.getUrl(), e);
				}
			}				
		}
				
		//Sign with time system
		if(encodedSig == null) {
			// Reached when no server is configured or every server failed; it uses the local
			// clock, and a failure here is passed on.
			try {
				
				encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null, null, MakeSignature.CryptoStandard.CMS);
				log.info("Arhivo Pdf firmado con hora del sistema");
			}
			catch(Exception e)
			{
				log.error("Error al firmar Pdf con hora del sistema", e);
				throw e;
			}
		}
		   
		//If not enough space
		if (CONTENT_ESTIMATED < encodedSig.length) {
			throw new DocumentException("Not enough space");
		}
			
        // Zero padding up to the reserved length, exactly as in the sign overloads.
        byte[] paddedSig = new byte[CONTENT_ESTIMATED];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
		
        // A DocumentException from close is passed on as an IOException.
        try {
			sap.close(dic2);
		} catch (DocumentException e) {
			throw new IOException(e);
		}
        
        // The temporary file is the one created by preSign's stamper.
        File tempFile = sap.getTempFile();    
        File originalPdf = new File(presignData.getPdfSourcePath());
        
        FileInputStream inputStream = new FileInputStream(tempFile);  
	    // The source file is overwritten with the signed copy.
	    FileOutputStream outputStream = new FileOutputStream(originalPdf);
	    
	    // The buffer is sized from the source path, which still holds the unsigned document at
	    // this point.
	    int bufferSize = getBufferSize(presignData.getPdfSourcePath());
	    byte[] buffer = new byte[bufferSize];  
	    
	    int readOriginal = 0;
	    while((readOriginal = inputStream.read(buffer))!=-1)
	    {
	    	outputStream.write(buffer, 0, readOriginal);
	    }  	
	    
	    inputStream.close();
	    outputStream.close();
	    
	    tempFile.delete();
	}  
	
	/**
	 * Details from the latest verify call, shared by all callers. A call that finds no signatures
	 * returns before replacing it, and a call that stops at a failed check leaves the entries
	 * gathered so far.
	 */
	private static List<CertVerifyBean> listVerify = null;

	/**
	 * Returns the held list itself, or null while no verify call has found signatures.
	 */
	public static List<CertVerifyBean> InformacionValidacion()
	{ 
		return listVerify;
	}
	
	/**
	 * Returns true only if every signature passes. Each name is checked for coverage when it is
	 * the last one, then for a valid signature, then for revocation when an OCSP response is
	 * embedded; details of each passing signature are added to listVerify.
	 */
	public static boolean verify(String pdfSourcePath)
	{
		Security.addProvider(new BouncyCastleProvider());
		try (FileInputStream fis = new FileInputStream(pdfSourcePath)) {
			RandomAccessSource ras = new FileChannelRandomAccessSource(fis.getChannel());
			PdfReader reader = new PdfReader(new RandomAccessFileOrArray(ras), null);       
			AcroFields fields = reader.getAcroFields();
            ArrayList<String> names = fields.getSignatureNames();
            
            // A document with no signature fields is reported as not verified.
            if(names.size()==0)
            {
            	return false;
            }else{
            	listVerify = new ArrayList<CertVerifyBean>();
            }
            
            int i=1;
            for (String name : names) 
            {
            	// Only the final name in the list must cover the whole document; earlier
            	// signatures cover earlier revisions of an incrementally updated file.
            	if(name.equals(names.get(names.size()-1)) && !fields.signatureCoversWholeDocument(name))
            	{
            		return false;
            	}

            	log.info("Signature covers whole document: " + fields.signatureCoversWholeDocument(name));           
            	// verifySignature reads the signature stored in the field, and verify checks it
            	// against the digest of the bytes it covers.
            	PdfPKCS7 pkcs7 = fields.verifySignature(name);
            		if(pkcs7.verify()==false)
            		{	
            			return false;
            		}            	
            	// Revocation is checked only when an OCSP response is embedded; a signature
            	// carrying only CRLs passes this step.
            	if(pkcs7.getOcsp() != null && !pkcs7.isRevocationValid())
            	{
            		return false;
            	}
            	
            	//capturando respuesta
            	Calendar cal = pkcs7.getSignDate();
            	X509Certificate cert =  pkcs7.getSigningCertificate();             	
            	// Subject and issuer names are split at every comma, so a comma inside a quoted
            	// value also splits that value.
            	String[] Subjects =  cert.getSubjectDN().toString().split(",");
            	String[] Issuers = cert.getIssuerDN().toString().split(",");
            	BasicOCSPResp ocsp = pkcs7.getOcsp();  
            	Certificate[] chain = pkcs7.getSignCertificateChain();
            	Collection<CRL> crl = pkcs7.getCRLs();
            	System.out.println("Subject: " + CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));
				System.out.println("Email: " + CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("E"));
            	
            	CertVerifyBean listVerifyCert = new CertVerifyBean();
            	listVerifyCert.setChain(chain);
            	listVerifyCert.setIssuers(Issuers);
            	listVerifyCert.setSubjects(Subjects);
            	listVerifyCert.setSubject(CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));
            	listVerifyCert.setReason(pkcs7.getReason());
            	listVerifyCert.setLocation(pkcs7.getLocation());
            	listVerifyCert.setOcsp(ocsp);
            	listVerifyCert.setCrl(crl);
            	listVerifyCert.setDateExpire(cert.getNotAfter());
            	listVerifyCert.setDateInicial(cert.getNotBefore());
            	listVerifyCert.setDateSignature(cal.getTime());
            	// Numbers start at 1 and follow the order of the names.
            	listVerifyCert.setNumber(i);
            	listVerify.add(listVerifyCert);
            	i++;
            }
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} 
		
		return false;
	}
		
	/**
	 * Same checks as the path overload for a document in memory; the location is not recorded, and
	 * the coverage line is logged only for signatures that do not cover the whole document.
	 */
	public static boolean verify(byte... pdfFile)
	{
		Security.addProvider(new BouncyCastleProvider());
		try {
			PdfReader reader = new PdfReader(pdfFile);
			AcroFields fields = reader.getAcroFields();
            ArrayList<String> names = fields.getSignatureNames();
            
            if(names.size()==0)
            {
            	return false;
            }else{
            	listVerify = new ArrayList<CertVerifyBean>();
            }
            
            int i=1;            
            for (String name : names) {
                if(name.equals(names.get(names.size()-1)) && !fields.signatureCoversWholeDocument(name))
                {
                	return false;
                }
                if(!(fields.signatureCoversWholeDocument(name)))
                {
                	log.info("Signature covers whole document: " + fields.signatureCoversWholeDocument(name));
                }

            	PdfPKCS7 pkcs7 = fields.verifySignature(name);

            	if (pkcs7.verify() == false) 
            	{              	
            		return false;
            	}
            	if (pkcs7.getOcsp() != null && !pkcs7.isRevocationValid()) 
            	{
            		return false;
            	}
            	
            	Calendar cal = pkcs7.getSignDate();
            	X509Certificate cert = pkcs7.getSigningCertificate();
            	String[] Subjects = cert.getSubjectDN().toString().split(",");
            	String[] Issuers = cert.getIssuerDN().toString().split(",");
            	BasicOCSPResp ocsp = pkcs7.getOcsp();
            	Certificate[] chain = pkcs7.getSignCertificateChain();
            	Collection<CRL> crl = pkcs7.getCRLs();
            	System.out.println("Subject: " + CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));
				System.out.println("Email: " + CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("E"));
            	
            	CertVerifyBean listVerifyCert = new CertVerifyBean();
            	listVerifyCert.setChain(chain);
            	listVerifyCert.setIssuers(Issuers);
            	listVerifyCert.setSubjects(Subjects);
            	listVerifyCert.setSubject(CertificateInfo.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));
            	listVerifyCert.setReason(pkcs7.getReason());
            	listVerifyCert.setOcsp(ocsp);
            	listVerifyCert.setCrl(crl);
            	listVerifyCert.setDateExpire(cert.getNotAfter());
            	listVerifyCert.setDateInicial(cert.getNotBefore());
            	listVerifyCert.setDateSignature(cal.getTime());
            	listVerifyCert.setNumber(i);
            	listVerify.add(listVerifyCert);
            	i++;
            }
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} 
		
		return false;
	}
	
	
	/**
	 * Establece los parametros de apariencia de la firma visible en el documento
	 * @param sap instancia de {@link PdfSignatureAppearance}
	 * @param reader instancia de {@link PdfReader}
	 * @return instancia de {@link PdfSignatureAppearance}
	 */
	private PdfSignatureAppearance appearenceVisible(PdfSignatureAppearance sap,PdfReader reader)
	{		
		// Picks the box with one of four placement strategies, chosen by the type of the
		// configured position, then sets image, rendering mode and text. If the position is none
		// of the four types, no box is set. Every exception becomes a RuntimeException.
		try
		{ 
			final Map<String,Item> allFields = reader.getAcroFields().getFields();		 
			AcroFields acroFields = reader.getAcroFields();
			ArrayList<FieldPosition> signPositions = new ArrayList<FieldPosition>();
				
			int page = 1;
			// Fixed position: a corner, edge midpoint or centre of the page's crop box, moved off
			// existing signatures when this is not the first one on the page.
			if(this.parameters.getSignaturePosition() instanceof FixedSignaturePosition)
			{			
				FixedSignaturePosition position = (FixedSignaturePosition)this.parameters.getSignaturePosition();
				page = position.getPage();
				
				int numFirmas = 0;
				int numItem = allFields.size();
				// A field counts only if its name is "Signature" followed by a number from 1 to
				// the field count and its first widget is on the chosen page; "Signature2" counts,
				// "SignatureA" does not. The nested loops scan every field once per number.
				for (int j = 1; j <= numItem; j++) {				
					for (Entry<String, Item> item : allFields.entrySet()) 
					{
						System.out.print(item.getKey().replace("Signature", ""));
						if(item.getKey().replace("Signature", "").equals(String.valueOf(j)))
						{
							if(item.getKey().startsWith("Signature") && item.getValue().getPage(0)== page){
								numFirmas++;							
								signPositions.addAll(acroFields.getFieldPositions(item.getKey()));
							}		
						}				
					}					
				}
										
				// nFirma is this signature's number on the page: with two counted fields it is
				// "3".
				String nFirma = String.valueOf(numFirmas+1);			
				log.info("method:SignNet | bravivex.signnet.SignNetPdf | Número de Firma "+nFirma);				
				
				// The crop box is rotated until it matches the page rotation, so the anchors
				// follow the page as displayed.
				int rotation = reader.getPageRotation(page);
			    Rectangle r = reader.getCropBox(page);			    
			    while (r.getRotation() != rotation) {
			    	r = r.rotate();
			    }	
			    
			    // Only the local variable is cleared; the caller's reader stays open.
			    reader = null;
				    
			    float heightVB = position.getHeight();			    
			    float widthVB = position.getWidth();
		                   		    
			    // The first signature on the page goes straight to its anchor. Example with a crop
			    // box from 0,0 to 612,792 and a 200 by 50 box: TOP_RIGHT gives 412,742 to 612,792,
			    // and TOP_MIDDLE starts at (612 + 0 - 200) / 2 = 206, giving 206,742 to 406,792.
			    if(nFirma.equals("1"))
		        {
			    	if(position.getFixedPosition() == FixedPosition.TOP_RIGHT){			    		
			    		sap.setVisibleSignature(new Rectangle(r.getRight() - widthVB, r.getTop() - heightVB, r.getRight(), r.getTop()), page, null);
			    	}		    		
			    	if(position.getFixedPosition() == FixedPosition.TOP_MIDDLE){
			    		sap.setVisibleSignature(
			    				new Rectangle((r.getRight()+r.getLeft()-widthVB)/2, r.getTop() - heightVB, (r.getRight()+r.getLeft()-widthVB)/2+widthVB, r.getTop()), page, null);
			    	}				
			    	if(position.getFixedPosition() == FixedPosition.TOP_LEFT){
			    		sap.setVisibleSignature(new Rectangle(r.getLeft(), r.getTop() - heightVB, r.getLeft()+widthVB, r.getTop()), page, null);
			    	}
			    	
			    	if(position.getFixedPosition() == FixedPosition.MIDDLE_RIGHT){			    		
			    		sap.setVisibleSignature(new Rectangle(r.getRight() - widthVB, (r.getTop()+r.getBottom()-heightVB)/2, r.getRight(), (r.getTop()+r.getBottom()-heightVB)/2+heightVB), page, null);
			    	}
			    	if(position.getFixedPosition() == FixedPosition.MIDDLE_MIDDLE){			    		
			    		sap.setVisibleSignature(new Rectangle((r.getRight()+r.getLeft()-widthVB)/2, (r.getTop()+r.getBottom()-heightVB)/2, (r.getRight()+r.getLeft()-widthVB)/2 + widthVB, (r.getTop()+r.getBottom()-heightVB)/2 + heightVB), page, null);
			    	}
			    	if(position.getFixedPosition() == FixedPosition.MIDDLE_LEFT){			    		
			    		sap.setVisibleSignature(new Rectangle(r.getLeft(), (r.getTop()+r.getBottom()-heightVB)/2, r.getLeft() + widthVB, (r.getTop()+r.getBottom()-heightVB)/2 + heightVB), page, null);
			    	}
			    	
			    	if(position.getFixedPosition() == FixedPosition.BOTTOM_RIGHT){
			    		sap.setVisibleSignature(new Rectangle(r.getRight() - widthVB, r.getBottom(), r.getRight(), r.getBottom() + heightVB), page, null);
			    	}
			    	if(position.getFixedPosition() == FixedPosition.BOTTOM_MIDDLE){
			    		sap.setVisibleSignature(new Rectangle((r.getRight()+r.getLeft()-widthVB)/2, r.getBottom(), (r.getRight()+r.getLeft()-widthVB)/2 + widthVB, r.getBottom() + heightVB), page, null);
			    	}
			    	if(position.getFixedPosition() == FixedPosition.BOTTOM_LEFT){
			    		sap.setVisibleSignature(new Rectangle(r.getLeft(), r.getBottom(), r.getLeft() + widthVB, r.getBottom() + heightVB), page, null);
			    	}
		        }
			    else
			    {
			    	// Later signatures start at the same anchor. For each existing field, in list
			    	// order, that overlaps the box as moved so far, the box moves directly below
			    	// it for top and middle anchors. Example: an existing field at 412,742 to
			    	// 612,792 moves a TOP_RIGHT box to 412,692 to 612,742.
			    	if(position.getFixedPosition() == FixedPosition.TOP_RIGHT){
			    		Rectangle posicionFirma = new Rectangle(r.getRight() - widthVB, r.getTop() - heightVB, r.getRight(), r.getTop());
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			System.out.println(fieldPosition.position.getTop());
				    			System.out.println(fieldPosition.position.getBottom());
				    			System.out.println(position.getHeight());
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getBottom()-position.getHeight() , posicionFirma.getRight(), fieldPosition.position.getBottom());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}		    		
			    	if(position.getFixedPosition() == FixedPosition.TOP_MIDDLE){
			    		Rectangle posicionFirma = new Rectangle((r.getRight()+r.getLeft()-widthVB)/2, r.getTop() - heightVB, (r.getRight()+r.getLeft()-widthVB)/2+widthVB, r.getTop());
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getBottom()-posicionFirma.getHeight(), posicionFirma.getRight(), fieldPosition.position.getBottom());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}				
			    	if(position.getFixedPosition() == FixedPosition.TOP_LEFT){
			    		Rectangle posicionFirma = new Rectangle(r.getLeft(), r.getTop() - heightVB, r.getLeft() + widthVB, r.getTop());
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getBottom()-posicionFirma.getHeight(), posicionFirma.getRight(), fieldPosition.position.getBottom());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}
			    	
			    	if(position.getFixedPosition() == FixedPosition.MIDDLE_RIGHT){
			    		Rectangle posicionFirma = new Rectangle(r.getRight() - widthVB, (r.getTop()+r.getBottom()-heightVB)/2, r.getRight(), (r.getTop()+r.getBottom()-heightVB)/2+heightVB);
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getBottom()-posicionFirma.getHeight(), posicionFirma.getRight(), fieldPosition.position.getBottom());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}
			    	if(position.getFixedPosition() == FixedPosition.MIDDLE_MIDDLE){
			    		Rectangle posicionFirma = new Rectangle((r.getRight()+r.getLeft()-widthVB)/2, (r.getTop()+r.getBottom()-heightVB)/2, (r.getRight()+r.getLeft()-widthVB)/2 + widthVB, (r.getTop()+r.getBottom()-heightVB)/2 + heightVB);
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getBottom()-posicionFirma.getHeight(), posicionFirma.getRight(), fieldPosition.position.getBottom());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}
			    	if(position.getFixedPosition() == FixedPosition.MIDDLE_LEFT){
			    		Rectangle posicionFirma = new Rectangle(r.getLeft(), (r.getTop()+r.getBottom()-heightVB)/2, r.getLeft() + widthVB, (r.getTop()+r.getBottom()-heightVB)/2 + heightVB);
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getBottom()-posicionFirma.getHeight(), posicionFirma.getRight(), fieldPosition.position.getBottom());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}
			    	
			    	// Bottom anchors stack upward: the box's bottom is set to the top of the field
			    	// it overlaps.
			    	if(position.getFixedPosition() == FixedPosition.BOTTOM_LEFT){
			    		Rectangle posicionFirma = new Rectangle(r.getLeft(), r.getBottom(), r.getLeft() + widthVB, r.getBottom() + heightVB);
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getTop(), posicionFirma.getRight(), fieldPosition.position.getTop()+posicionFirma.getHeight());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}
			    	if(position.getFixedPosition() == FixedPosition.BOTTOM_MIDDLE){
			    		Rectangle posicionFirma = new Rectangle((r.getRight()+r.getLeft()-widthVB)/2, r.getBottom(), (r.getRight()+r.getLeft()-widthVB)/2 + widthVB, r.getBottom() + heightVB);
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getTop(), posicionFirma.getRight(), fieldPosition.position.getTop()+posicionFirma.getHeight());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}
			    	if(position.getFixedPosition() == FixedPosition.BOTTOM_RIGHT){
			    		Rectangle posicionFirma = new Rectangle(r.getRight() - widthVB, r.getBottom(), r.getRight(), r.getBottom() + heightVB);
			    		for(FieldPosition fieldPosition: signPositions)
			    		{	
				    		boolean intersect = existCollision(posicionFirma, fieldPosition.position);
				    		if(intersect)
				    		{
				    			posicionFirma = new Rectangle(posicionFirma.getLeft(), fieldPosition.position.getTop(), posicionFirma.getRight(), fieldPosition.position.getTop()+posicionFirma.getHeight());
				    		}		
			    		}
			    		sap.setVisibleSignature(posicionFirma, page, null);
			    	}
			    }
			}
			else if (this.parameters.getSignaturePosition() instanceof FieldSignaturePosition)
			{
				// Field position: the signature goes into an existing signature field with that
				// name, which carries its own page and box.
				FieldSignaturePosition position = (FieldSignaturePosition)this.parameters.getSignaturePosition();
				String field = position.getSignatureField();
				sap.setVisibleSignature(field);			
			}
			else if(this.parameters.getSignaturePosition() instanceof CoordinateSignaturePosition)
			{				
				// Coordinate position: the box comes from the coordinate bean whose number is one
				// above the count of this page's fields whose names start with "Signature".
				CoordinateSignaturePosition position = (CoordinateSignaturePosition)this.parameters.getSignaturePosition();
				
				page = position.getPage();
								
				int numFirmas = 0;		
				for (Entry<String, Item> item : allFields.entrySet()) 
				{
					// Unlike the fixed case, any name starting with "Signature" counts here, with
					// no check on a numeric suffix.
					if(item.getKey().startsWith("Signature") && item.getValue().getPage(0)== page)
					{
						numFirmas++;							
						signPositions.addAll(acroFields.getFieldPositions(item.getKey()));
					}	
				}
				
				List<CoordinateBean> listCoordinate = position.getCoordinates();
				if(listCoordinate!=null)
				{
					for(CoordinateBean coordinateBean : listCoordinate)
					{
						// Example: two such fields on the page select the bean with positionCoord
						// 3; if several beans match, the last one wins.
						if(coordinateBean.getPositionCoord()==(numFirmas+1))
						{
							float llx = coordinateBean.getX1();
							float lly = coordinateBean.getY1();
							float urx = coordinateBean.getX2();
							float ury = coordinateBean.getY2();
							
							Rectangle rect = new Rectangle(llx,lly,urx,ury);
							// The chosen box is stored on the configured position and stays there
							// for later calls; if no bean matches, whatever box is already stored
							// there is used.
							position.setCoordinate(rect);
						}
					}
				}					
				
				Rectangle rect = position.getCoordinate();
				sap.setVisibleSignature(rect,page,null);				
			}
			else if(this.parameters.getSignaturePosition() instanceof TagSignaturePosition)
			{
				// Tag position: the box is placed where the tag text is found, on the first page
				// whose text contains the tag and for which the listener reports a match.
				TagSignaturePosition position = (TagSignaturePosition)this.parameters.getSignaturePosition();				
				String tag = position.getSignatureTag();
				
				float height = position.getHeight();
				float width = position.getWidth();
				
				int nPages = reader.getNumberOfPages();
				int numItem = allFields.size();
				
				float objSignX1 = 0;
	    		float objSignY1 = 0;
	    		
				
				for(int pag=1;pag<=nPages;pag++)
				{
					// Plain text extraction only decides which pages contain the tag; the exact
					// spot comes from the content stream pass below.
					String str = PdfTextExtractor.getTextFromPage(reader, pag, new SimpleTextExtractionStrategy());
					int numFirmas =0;			
					if(str.contains(tag))
					{
						for (int j = 1; j <= numItem; j++) {				
							for (Entry<String, Item> item : allFields.entrySet()) 
							{
								System.out.println(item.getKey().replace(tag, ""));
								System.out.println(item.getKey().lastIndexOf("-"));
								System.out.println(item.getKey().length());
								System.out.println(item.getKey().indexOf("-"));
								System.out.println(item.getKey().substring(item.getKey().lastIndexOf("-")+1, item.getKey().length()));
								
								// The signature number is the part of the field name after its
								// last '-', which matches the names this block gives its own
								// fields.
								String numFirmaTag = item.getKey().substring(item.getKey().lastIndexOf("-")+1, item.getKey().length());
								if(numFirmaTag.equals(String.valueOf(j)))
								{
									if(item.getKey().startsWith(tag) && item.getValue().getPage(0)== pag){
										numFirmas++;							
										signPositions.addAll(acroFields.getFieldPositions(item.getKey()));
									}
								}					
							}					
						}
						
						String nFirma = String.valueOf(numFirmas+1);			
						log.info("method:SignNet | bravivex.signnet.SignNetPdf | Número de Firma "+nFirma);						
							
						// The listener receives the tag, this signature's number on the page and
						// the page number; getI, getRectX1 and getRectY1 are read back after the
						// pass.
						RenderListener listener = new MyTextRenderListener(tag,numFirmas+1,pag);
				        PdfContentStreamProcessor processor = new PdfContentStreamProcessor(listener);
					    PdfDictionary pageDic = reader.getPageN(pag);
				        PdfDictionary resourcesDic = pageDic.getAsDict(PdfName.RESOURCES);
				        processor.processContent(ContentByteUtils.getContentBytesForPage(reader,pag), resourcesDic);			
					    
				        int valor = ((MyTextRenderListener)listener).getI();
						if(valor >=1){ 					
							objSignX1 =  ((MyTextRenderListener)listener).getRectX1();
							objSignY1 =  ((MyTextRenderListener)listener).getRectY1();
							
							// The box starts at the found point and extends width to the right and
							// height downward.
							Rectangle rect = new Rectangle(objSignX1,objSignY1,objSignX1+width, objSignY1-height);
							
							// The new field's name is the tag, the total field count, '-' and the
							// page signature number; with tag "FIRMA", four fields and one earlier
							// signature it is "FIRMA4-2", whose suffix the counting loop above
							// reads back.
							sap.setVisibleSignature(rect, pag, tag+numItem+"-"+nFirma);

							// Only the first page that gives a position is used.
							break;
						}
						else
						{
							objSignX1 =  0;
		            		objSignY1=  0;
						}						
					}
					else
					{						
						objSignX1 =  0;
	            		objSignY1=  0;
					}  					
				}				
				
				// Both coordinates still at 0 means no page gave a position; a match found exactly
				// at 0,0 is treated the same way.
				if(objSignX1 == 0 && objSignY1 == 0)
				{
            		throw new Exception("No se encontro Tag");
				}

			}
			
			if(this.parameters.getRenderingMode()== RenderingMode.GRAPHIC ||
			   this.parameters.getRenderingMode()== RenderingMode.GRAPHIC_AND_DESCRIPTION)
			{				
				// With no signature image, a graphic mode is downgraded to DESCRIPTION in the
				// parameters themselves, so the change stays for later calls.
				if(this.parameters.getSingImage()==null)
				{	
					this.parameters.setRenderingMode(RenderingMode.DESCRIPTION);
				}
				else
				{
					Image image = this.parameters.getSingImage();			
					sap.setSignatureGraphic(image);				
				}
			}
												
	        sap.setImage(this.parameters.getBackgroundImage());       
	        sap.setRenderingMode(this.parameters.getRenderingMode());
	        log.info("method:appearenceVisible | bravivex.signnet.SignNetPdf | agregando Razón, Location, Contacto");
	        // A personalized description replaces the generated text; reason, location and contact
	        // are then not set on the appearance at all.
	        if(this.parameters.getUsePersonalizedDescription())
	        {	        	
	        	sap.setLayer2Font(this.parameters.getFont());
	            sap.setLayer2Text(this.parameters.getPersonalizedDescription());
	        }
	        else
	        {
	        	if(this.parameters.getShowReason())
	            {	            	
	            	// The reason is shown only when enabled and not blank; with the flag on, trim
	            	// needs a non-null reason.
	            	if(this.parameters.getReason().trim().length() >0)
	            	{
	            		sap.setReason(this.parameters.getReason());
	            	}
	            }
	            
	            if(this.parameters.getShowLocation())
	            {	            	
	            	if(this.parameters.getLocation().trim().length() >0)
	            	{
	            		sap.setLocation(this.parameters.getLocation());
	            	}
	            }  
	            
	            // The contact is set whenever no personalized description is used; it has no show
	            // flag.
	            sap.setContact(this.parameters.getContact());  
	        }
	        
	        return sap;        
		}
		catch(Exception e)
        {
			log.error("method:appearenceVisible | bravivex.signnet.SignNetPdf | Error method:appearenceVisible",e);
			throw new RuntimeException(e);
        }	
		
	}
	
	/**
	 * Overlap test for two rectangles: true only when both their horizontal spans and their
	 * vertical spans overlap by more than a shared edge.
	 */
	private boolean existCollision(Rectangle rectangleA,Rectangle rectangleB) {				 
		float ax = rectangleA.getLeft();
		float bx = rectangleA.getRight();	        
		float by = rectangleA.getBottom();
		float cy = rectangleA.getTop();
		
		float kx = rectangleB.getLeft();
		float lx = rectangleB.getRight();     
		float ly = rectangleB.getBottom();
		float my = rectangleB.getTop();
		
		boolean collisionX = false;
		// The spans are half-open, so boxes that only touch do not collide. Example: A spans y 692
		// to 742 and B spans 742 to 792; neither 742 < 692 nor 742 < 742 holds, so stacked
		// signatures can sit edge to edge.
		if (kx < ax && ax < lx || ax <= kx && kx < bx) {
			collisionX = true;
		}
		
		boolean collisionY = false;
		if (ly < by && by < my || by <= ly && ly < cy) {
			collisionY = true;
		}
		
		if (collisionX && collisionY) {
			return true;
		}
		else {
			return false;
		}
	} 	
	
	/**
	 * Returns the message of the most recent failure from any instance; success does not clear it.
	 */
	public static String getStatus()
	{
		return status;
	}

	/**
	 * Static, so a call made through an instance still sets the value every instance sees.
	 */
	public static void setStatus(String status)
	{
		SignNetVisiblePdf.status = status;
	}
		
}
