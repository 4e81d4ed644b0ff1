package bravivex.signnet.events;

/**
 * Esta enumeración contiene los resultados posibles que puede 
 * tener cualquier validación por donde pase una ruta de certificación.
 * 
 */
public enum ResultadoValidacionRutaCertificacion {

	/**
	 * A route has only two outcomes here: valid or not valid.
	 */
	RUTA_CERTIFICACION_VALIDA,
	
	RUTA_CERTIFICACION_NO_VALIDA
}
