/*
 * Signs a PDF in memory with the key and certificate chain from CertificationPath and returns the
 * signed bytes. firmar opens the document for an appended signature and picks a visible rectangle
 * from the count of existing "Signature" fields on a page and from whether that page's text
 * contains the marker image:osifirma. It then sets the graphic and signature dictionary, and
 * reserves room for the signature before hashing the rest of the file. It builds a detached
 * PKCS#7, trying each TSA URL in turn before falling back to the local clock, and writes it into
 * the reserved gap.
 */
package bravivex.signnet.business;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import bravivex.signnet.beans.SignBean;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;
import com.itextpdf.text.pdf.parser.ContentByteUtils;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;

public class SignNetPfx
{
	private static Logger log = Logger.getLogger(SignNetPfx.class);
	
	/**
	 * Returns the signed PDF, or null when any step throws, because every exception is caught at
	 * the end and only printed; callers must test for null.
	 */
	public byte[] firmar(SignBean objSign, byte[] pdfFile, int page)
	{
		try
		{
			// Registers BouncyCastle, whose algorithms the PKCS#7 and TSA classes below use;
			// adding a provider whose name is already installed leaves the list unchanged.
			Security.addProvider(new BouncyCastleProvider());
			PdfReader reader = new PdfReader(pdfFile);
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Append mode writes the signature as an incremental update after the original bytes,
			// so signatures already in the file keep covering their byte ranges.
			PdfStamper stp = PdfStamper.createSignature(reader, bout, '\0', null, true);
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			sap.setAcro6Layers(true);
			
			int nPages = reader.getNumberOfPages();
			// Holds the size of the last page, whose height is read later as pageHeight.
			Rectangle r = reader.getPageSize(nPages);
			byte[] imgByte = null;
			
			// Recorre las páginas hasta encontrar la marca image:osifirma
			for (int pag = 1; pag <= nPages; pag++) {
				Map<String, AcroFields.Item> allFields;
				AcroFields acroFields;
			
				allFields = reader.getAcroFields().getFields();
				acroFields = reader.getAcroFields();

				ArrayList<AcroFields.FieldPosition> signPositions = new ArrayList<AcroFields.FieldPosition>();
			      int numFirmas = 0;
	
			      // Counts fields named "Signature..." whose first widget lies on this page;
			      // numFirmas + 1 is the ordinal of the new signature, so two such fields give
			      // nFirma "3".
			      for (Map.Entry<String, AcroFields.Item> item : allFields.entrySet())
			      {
			        if ((item.getKey().startsWith("Signature")) && (((AcroFields.Item)item.getValue()).getPage(0).intValue() == pag))
			        {
			          numFirmas++;
			          signPositions.addAll(acroFields.getFieldPositions((String)item.getKey()));
			        }
			      }
		      String nFirma = String.valueOf(numFirmas + 1);
		     
		      
		      String pageText = PdfTextExtractor.getTextFromPage(reader, pag, new SimpleTextExtractionStrategy());
		      // Without the marker a fixed grid on the last page is used: ordinals 1 to 3 take x
		      // 0..180, 190..370 and 380..560 at y 50..100, and ordinals 4 to 6 take the same
		      // columns at y 0..50. Ordinal 7 or more keeps all four coordinates at 0. The
		      // rectangle is set again for each page without the marker.
		      if (!pageText.contains("image:osifirma"))
		      {
		    	  System.out.println("No se encontro image:osifirma");
		        float x1 = 0;
		        float x2 = 0;
		        float y1 = 0;
		        float y2 = 0;
		        if ((nFirma.equals("1")) || (nFirma.equals("4"))) {
		          x2 = 180.0f;
		        }
		        if ((nFirma.equals("2")) || (nFirma.equals("5")))
		        {
		          x1 = 190.0f;
		          x2 = 370.0f;
		        }
		        if ((nFirma.equals("3")) || (nFirma.equals("6")))
		        {
		          x1 = 380.0f;
		          x2 = 560.0f;
		        }
		        if ((nFirma.equals("1")) || (nFirma.equals("2")) || (nFirma.equals("3")))
		        {
		          y1 = 50.0f;
		          y2 = 100.0f;
		        }
		        if ((nFirma.equals("4")) || (nFirma.equals("5")) || (nFirma.equals("6")))
		        {
		          y1 = 0.0f;
		          y2 = 50.0f;
		        }
		        sap.setVisibleSignature(new Rectangle(x1, y1, x2, y2), nPages, null);
		      }
		      else
		      {
		        System.out.println("Se encontro image:osifirma");
		        RenderListener listener = new MyTextRenderListener();
		        PdfContentStreamProcessor processor = new PdfContentStreamProcessor(listener);
		        
		        PdfDictionary pageDic = reader.getPageN(pag);
		        PdfDictionary resourcesDic = pageDic.getAsDict(PdfName.RESOURCES);
		        // The listener's coordinates come from the content stream of the page with the mark.
		        processor.processContent(ContentByteUtils.getContentBytesForPage(reader, pag), resourcesDic);
		        
		        objSign.getAltoRubrica();
		        objSign.getAnchoRubrica();
		        
		        float vGapVB = 20.0f;
		        float X1 = 0.0f;
		        float Y1 = 0.0f;
		        float X2 = 0.0f;
		        float Y2 = 0.0f;
		        float pageHeight = r.getHeight();
		        float objSignX1 = 0.0f;
		        float objSignX2 = 0.0f;
		        float objSignY1 = 0.0f;
		        float objSignY2 = 0.0f;
		        String f;
		        float signX1;
		        float signY1;
		        float signX2;
		        float signY2;
		        if (nFirma.equals("1"))
		        {
		          // The first signature is anchored at the listener's coordinates: llx 100 and lly
		          // 300 give a box spanning x 98..330 and y 243..308.
		          objSignX1 = ((MyTextRenderListener)listener).getLlx();
		          objSignY1 = ((MyTextRenderListener)listener).getLly();
		          
		    		// The white image goes in as the appearance image at x 0 and the listener's y;
		    		// the signer's own graphic is set after the loop.
		    		byte[] imgBlanco = Base64.decode(objSign.getRubricaBlanco());
					Image img = Image.getInstance(imgBlanco);
					img.setAbsolutePosition(0F, objSignY1);
					sap.setImage(img);
					
		          sap.setVisibleSignature(new Rectangle(objSignX1 - 2.0F, objSignY1 + 8.0F, objSignX1 + 230.0F, objSignY1 - 57.0F), pag, null);
		        }
		        else
		        {
		          // Later ordinals rely on fields Signature1 to Signature(i-1) existing; the
		          // previous field's box is read first.
		          int i = Integer.parseInt(nFirma);
		          f = Integer.toString(i - 1);
		          signX1 = ((AcroFields.FieldPosition)reader.getAcroFields().getFieldPositions(new StringBuilder().append("Signature").append(f).toString()).get(0)).position.getLeft();
		          signY1 = ((AcroFields.FieldPosition)reader.getAcroFields().getFieldPositions(new StringBuilder().append("Signature").append(f).toString()).get(0)).position.getBottom();
		          signX2 = ((AcroFields.FieldPosition)reader.getAcroFields().getFieldPositions(new StringBuilder().append("Signature").append(f).toString()).get(0)).position.getRight();
		          signY2 = ((AcroFields.FieldPosition)reader.getAcroFields().getFieldPositions(new StringBuilder().append("Signature").append(f).toString()).get(0)).position.getTop();
		          // Even ordinals start a new row: the left edge comes from Signature1 and the
		          // bottom from Signature(i-2), which is Signature1 again when i is 2. The box
		          // runs from 25 to 92 points below that bottom.
		          if (i % 2 == 0)
		          {
		            f = Integer.toString(i - 2);
		            if (i == 2) {
		              f = Integer.toString(1);
		            }
		            signX1 = ((AcroFields.FieldPosition)reader.getAcroFields().getFieldPositions("Signature1").get(0)).position.getLeft();
		            signY1 = ((AcroFields.FieldPosition)reader.getAcroFields().getFieldPositions(new StringBuilder().append("Signature").append(f).toString()).get(0)).position.getBottom();
		            
		            sap.setVisibleSignature(new Rectangle(signX1 - 2.0F, signY1 - 25.0F, signX1 + 230.0F, signY1 - 92.0F), pag, null);
		          }
		          else
		          {
		            // Odd ordinals sit 20 points right of the previous field with its top and
		            // bottom, so a Signature2 ending at x 330 gives x 350..580.
		            sap.setVisibleSignature(new Rectangle(signX2 + 20.0F, signY2, signX2 + 20.0F + 230.0F, signY1), pag, null);
		          }
		        }
		        break;
		      }
			}

			reader.close();
			reader = null;	

			// The decoded signer graphic is drawn beside the text description because of the
			// GRAPHIC_AND_DESCRIPTION mode set below.
			imgByte = Base64.decode(objSign.getRubrica());

			sap.setSignatureGraphic(Image.getInstance(imgByte));

			// The appearance shows reason and location only when isFirma is set and they are not
			// empty; the crypto dictionary below receives them either way.
			if(objSign.isFirma()){
				if(!"".equals(objSign.getSubject())){
					sap.setReason(objSign.getSubject());
				}
				if(!"".equals(objSign.getLocal())){
					sap.setLocation(objSign.getLocal());
				}
			}
			sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);

			CertificationPath certificationPath = CertificationPath.getInstance();

			// Only the chain is given here for the appearance text; the private key is used later,
			// when PdfPKCS7 builds the signature.
			sap.setCrypto(null, certificationPath.getChain(), null, PdfSignatureAppearance.WINCER_SIGNED);

			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));

			dic.setReason(objSign.getSubject());
			dic.setLocation(objSign.getLocal());
			dic.setContact(objSign.getContacto());
			dic.setDate(new PdfDate(sap.getSignDate()));
			sap.setCryptoDictionary(dic);

			// 15000 bytes are reserved for the signature; hex writing doubles that, and the 2
			// extra are the angle brackets, so 30002 characters are left out of the hashed range.
			int contentEstimated = 15000;
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
			sap.preClose(exc);

			log.info("method:firmar | com.bravivex.firma | aplicando digest");
			// The range stream yields every byte except the reserved /Contents gap, which is read
			// in 8 KB chunks into the digest. getHash must name a JCA digest that PdfPKCS7 also
			// accepts.
			InputStream data = sap.getRangeStream();
			MessageDigest messageDigest = MessageDigest.getInstance(objSign.getHash());

			byte buf[] = new byte[8192];
			int n;

			while ((n = data.read(buf)) > 0)
				messageDigest.update(buf, 0, n);

			PdfPKCS7 sgn;
			byte[] content;
			
			log.info("Iniciando proceso de Timestamping...");
			byte[] hash = messageDigest.digest();
			// The same calendar feeds the authenticated attributes and the encoded signature, so
			// both carry one signing time.
			Calendar cal = Calendar.getInstance();
			byte[] encodedSig = null;
			TSAClient tsc = null;
			
			// Aplicando Timestamping
			if(objSign.getTsaUrls() != null){
				String[] tsaUrls = objSign.getTsaUrls();
				
				// Each URL gets a fresh PdfPKCS7; the first successful timestamp ends the loop,
				// and a failure is logged before the next URL is tried.
				for(String tsa_url: tsaUrls) {
		        	// Intentando insertar Timestamp de un TSA
					log.info("Intentando insertar timestamp del TSA: "+tsa_url);
		        	tsc = new TSAClientBouncyCastle(tsa_url);
		        	sgn= new PdfPKCS7(certificationPath.getPrivateKey(), certificationPath.getChain(), null, objSign.getHash(), null, false);
					content =  sgn.getAuthenticatedAttributeBytes(hash, cal, null);
					sgn.update(content, 0, content.length);
					
					try {
						encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, null);
						log.info("Arhivo Pdf firmado con TimeStamp de : " + tsa_url);
						break;
					}
					catch(Exception e) {
						log.warn("Fallo TSA : "+tsa_url);
						continue;
					}
				}
				// Si no puedo Firmar con la hora del TSA firmo con hora del servidor	
				if(encodedSig == null) {
					try {
						sgn= new PdfPKCS7(certificationPath.getPrivateKey(), certificationPath.getChain(), null, objSign.getHash(), null, false);
						byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null);

						sgn.update(sh, 0, sh.length);
						encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null);
						log.info("Arhivo Pdf firmado con hora del sistema");
					}
					catch(Exception e) {
						log.warn("Error al firmar Pdf con hora del sistema");
						throw e;
					}
				}				
			}
			else {
				// Si no hay un TSA se firma con la hora del Servidor
				try {
			
					// Same steps as the fallback above, fetching the key and chain straight from
					// the singleton.
					sgn= new PdfPKCS7(CertificationPath.getInstance().getPrivateKey(), CertificationPath.getInstance().getChain(), null, objSign.getHash(), null, false);
					byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null);

					sgn.update(sh, 0, sh.length);
					encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null);
					log.info("Arhivo Pdf firmado con hora del sistema");
				}
				catch(Exception e) {
					log.error("Error al firmar Pdf con hora del sistema", e);
					e.printStackTrace();
					throw e;
				}
			}

			// An encoded signature longer than the reserved space aborts signing; a shorter one is
			// padded with the zeros of a new array to fill the gap exactly.
			if (contentEstimated < encodedSig.length)
				throw new DocumentException("Not enough space");

			byte[] paddedSig = new byte[contentEstimated];

			System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

			PdfDictionary dic2 = new PdfDictionary();

			dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
			// Writes /Contents into the gap and completes the incremental update in bout, whose
			// bytes are returned.
			sap.close(dic2);
			
			log.info("method:firmar | com.bravivex.firma | documento firmado correctamente");			
			return bout.toByteArray();

		} catch (Exception e) {

			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
}
