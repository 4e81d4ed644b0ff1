package bravivex.signnet.events;

import java.util.EventObject;

/**
 * Esta clase es la encargada de construir el objeto del evento de tipo
 * {@link ValidacionRutaCertificacionEvent} de la librería Signnet.
 * 
 * Un objeto de este tipo lleva toda la información de la evaluación que se le 
 * aplicó a la ruta de certificación generada a partir de la firma digital de un documento.
 * 
 * Para obtener el objeto fuente con el cual se originó cualquiera evento de 
 * cualquier tipo, debe utilizarse el método {@link EventObject#getSource()}.
 * 
 * @see ValidacionRutaCertificacionListener
 * 
 */
public class ValidacionRutaCertificacionEvent extends EventObject {
	
	// Constantes.
	private static final long serialVersionUID = 8813725305982477170L;
	
	// Atributos del evento.
	private ResultadoValidacionRutaCertificacion resultadoValidacionRutaCertificacion;
	/**
	 * Nothing checks this value, so getMensajeValidacion may return null.
	 */
	private String mensajeValidacion;

	public ValidacionRutaCertificacionEvent(Object source, 
			ResultadoValidacionRutaCertificacion resultadoValidacionRutaCertificacion,
			String mensajeValidacion) {
		// EventObject rejects a null source with IllegalArgumentException. A null result or
		// message is stored unchanged.
		super(source);
		this.resultadoValidacionRutaCertificacion = resultadoValidacionRutaCertificacion;
		this.mensajeValidacion = mensajeValidacion;
	}  
	
	/**
	 * @return El resultado que arrojó la evaluación de la ruta de una
	 * certificación generada desde el certificado digital de una firma digital. 
	 * 
	 * @see ResultadoValidacionRutaCertificacion
	 * 
	 */
	public ResultadoValidacionRutaCertificacion getResultadoValidacionRutaCertificacion() {
		return this.resultadoValidacionRutaCertificacion;
	}
	
	/**
	 * @return El mensaje de la validación.
	 */
	public String getMensajeValidacion() {
		return this.mensajeValidacion;
	}
}
