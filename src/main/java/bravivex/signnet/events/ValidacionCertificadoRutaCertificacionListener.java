package bravivex.signnet.events;

import java.util.EventObject;

/**
 * Esta interfaz define el comportamiento de los objetos encargados de escuchar o responder
 * al evento {@link ValidacionCertificadoRutaCertificacionEvent} de la librería Signnet.
 * Además, se encarga de procesar aquel evento levantado por alguna operación 
 * realizada con algún certificado de la ruta de certificación generada desde el certificado 
 * de una firma digital. Para acceder al objeto de tipo {@link ValidacionCertificadoRutaCertificacionEvent}, debe 
 * implementarse el método {@link ValidacionCertificadoRutaCertificacionListener#handleValidacionCertificadoRutaCertificacionEvent(EventObject)}.
 * 
 * @see ValidacionCertificadoRutaCertificacionEvent
 * 
 */
public interface ValidacionCertificadoRutaCertificacionListener {

	/**
	 * Este método es llamado justamente después cuando ha ocurrido algún evento del tipo
	 * {@link ValidacionCertificadoRutaCertificacionEvent}.
	 * 
	 * @param e Evento del tipo {@link ValidacionCertificadoRutaCertificacionEvent} ocurrido justamente 
	 * después de haber evaluado algún certificado digital de una ruta de certificación.
	 */
	void handleValidacionCertificadoRutaCertificacionEvent(EventObject e);	
}
