package bravivex.signnet.events;

/**
 * Esta enumeración contiene los resultados posibles que puede 
 * tener cualquier validacion que se aplique a un certificado.
 * 
 */
public enum ResultadoValidacionCertificado {

	CERTIFICADO_EXPIRADO,
	
	CERTIFICADO_NO_EXPIRADO,
	
	USO_CERTIFICADO_FIRMA_DIGITAL_ACTIVO,
	
	USO_CERTIFICADO_FIRMA_DIGITAL_INACTIVO,
	
	/**
	 * Unlike the paired outcomes above, this result has no opposite value.
	 */
	FIRMA_CERTIFICADO_RUTA
}
