package bravivex.signnet.business;

import java.io.File;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SignNetXmlDSign extends SignNet {
	private static Logger log = Logger.getLogger(SignNetXmlDSign.class);
	private XmlDSignParameters parameters = new XmlDSignParameters();

	/**
	 * @inheritDoc
	 */
	public XmlDSignParameters getParameters(){
		return this.parameters; 
	}
		
	/**
	 * Verificación de archivos XML firmados (firma enveloped, con la clave del certificado de su X509Data).
	 * @param fileToVerifyPath El path del archivo, puede ser relativo o absoluto.
	 * @return true si la firma es válida.
	 */
	public static boolean verify(String fileToVerifyPath){
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document document = dbf.newDocumentBuilder().parse(new File(fileToVerifyPath));
			NodeList nl = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (nl.getLength() == 0) {
				log.info("No se encuentra el elemento de firma \"Signature\"");
				return false;
			}
			DOMValidateContext valContext = new DOMValidateContext(new TSL.X509KeySelector(), nl.item(0));
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(valContext);
			return signature.validate(valContext);
		} catch (Exception e) {
			log.error("Error al verificar el archivo XML firmado", e);
			return false;
		}
	}


	
}
