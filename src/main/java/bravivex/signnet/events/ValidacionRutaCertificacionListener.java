package bravivex.signnet.events;

import java.util.EventObject;

/**
 * Esta interfaz define el comportamiento de los objetos encargados de escuchar o responder
 * al evento {@link ValidacionRutaCertificacionEvent} de la librería Signnet.
 * Además, se encarga de procesar aquel evento levantado por alguna operación 
 * realizada con la ruta de certificación generada desde el certificado 
 * de una firma digital. Para acceder al objeto de tipo {@link ValidacionRutaCertificacionEvent}, debe 
 * implementarse el método {@link ValidacionRutaCertificacionListener#handleValidacionRutaCertificacionEvent(EventObject)}.
 * 
 * @see ValidacionRutaCertificacionEvent
 * 
 */
public interface ValidacionRutaCertificacionListener {
	
	/**
	 * Este método es llamado justamente después cuando ha ocurrido algún evento del tipo
	 * {@link ValidacionRutaCertificacionEvent}.
	 * 
	 * @param evento Evento del tipo {@link ValidacionRutaCertificacionEvent} ocurrido justamente 
	 * después de haber evaluado la ruta de certificación generada desde el certificado de una 
	 * firma digital.
	 */
	void handleValidacionRutaCertificacionEvent(EventObject evento);
}
