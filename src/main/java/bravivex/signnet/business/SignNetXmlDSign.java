package bravivex.signnet.business;

public class SignNetXmlDSign extends SignNet {
	private XmlDSignParameters parameters = new XmlDSignParameters();

	/**
	 * @inheritDoc
	 */
	public XmlDSignParameters getParameters(){
		return this.parameters; 
	}
		
	/**
	 * Verificación de archivos XML firmados; no implementada, siempre devuelve false.
	 * @param fileToVerifyPath El path del archivo, puede ser relativo o absoluto.
	 * @return false.
	 */
	public static boolean verify(String fileToVerifyPath){
		return false;
	}


	
}
