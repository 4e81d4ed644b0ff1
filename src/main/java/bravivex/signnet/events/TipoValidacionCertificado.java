package bravivex.signnet.events;

/**
 * Esta enumeración contiene los tipos de validación de certificados que la librería
 * Signnet puede aplicar a los certificados de la ruta de certificación 
 * generada a partir de un certificado digital de una firma digital.
 * 
 */
public enum TipoValidacionCertificado {

	/**
	 * Each type is sent to listeners along with a ResultadoValidacionCertificado value.
	 */
	EXPIRACION_CERTIFICADO,
	
	USO_CERTIFICADO,
	
	FIRMA_DIGITAL_CERTIFICADO_DE_RUTA 
}
