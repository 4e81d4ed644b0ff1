package bravivex.signnet.events;

import java.security.cert.X509Certificate;
import java.util.EventObject;

/**
 * Esta clase es la encargada de construir el objeto del evento de tipo
 * {@link ValidacionCertificadoRutaCertificacionEvent} de la librería Signnet.
 * 
 * Un objeto de este tipo lleva toda la información de la evaluación que se le 
 * aplicó a algún certificado de la ruta de certificación generado a partir de
 * la firma digital de un documento. Tal evaluación puede ser la del tiempo de 
 * vida del certificado, la de su uso, o la de la firma digital de 
 * dicho certificado.
 * 
 * Para obtener el objeto fuente con el cual se originó cualquiera evento de 
 * cualquier tipo, debe utilizarse el método {@link EventObject#getSource()}.
 * 
 * @see ValidacionCertificadoRutaCertificacionListener
 * 
 */
public class ValidacionCertificadoRutaCertificacionEvent extends EventObject {
	
	// Constantes.
	private static final long serialVersionUID = -5162552400354637952L;
	
	// Atributos del evento.
	private TipoValidacionCertificado tipoValidacionCertificado; 
	/**
	 * Fields are set only in the constructor and have no setters, so an event does not change
	 * after it is built.
	 */
	private ResultadoValidacionCertificado resultadoValidacionCertificado;
	/**
	 * Position of the certificate within the certification route. Nothing bounds it, so any int,
	 * even a negative one, is kept.
	 */
	private int ordenCertificadoEnLaRuta;
	/**
	 * The same certificate object passed in is the one getCertificado returns.
	 */
	private X509Certificate certificado; 
	private String mensajeValidacion;

	public ValidacionCertificadoRutaCertificacionEvent(Object source, 
			TipoValidacionCertificado tipoValidacionCertificado,
			ResultadoValidacionCertificado resultadoValidacionCertificado, 
			int ordenCertificadoEnLaRuta,
			X509Certificate certificado,
			String mensajeValidacion) {
		// EventObject rejects a null source with IllegalArgumentException, so building the event
		// fails there. The other arguments are stored as given, with no null checks or copies.
		super(source);
		
		// Establecer los atributos.
		this.tipoValidacionCertificado = tipoValidacionCertificado;
		this.resultadoValidacionCertificado = resultadoValidacionCertificado;
		this.ordenCertificadoEnLaRuta = ordenCertificadoEnLaRuta;
		this.certificado = certificado;
		this.mensajeValidacion = mensajeValidacion;
	}
	
	/**
	 * @return El tipo de evaluación de certificado a la que fue sometido el certificado de la
	 * ruta de certificación.
	 * 
	 * @see TipoValidacionCertificado
	 * 
	 */
	public TipoValidacionCertificado getTipoValidacionCertificado() {
		return this.tipoValidacionCertificado;
	}
	
	/**
	 * @return El resultado que arrojó la evaluación de un certificado.
	 * 
	 * @see ResultadoValidacionCertificado
	 * 
	 */
	public ResultadoValidacionCertificado getResultadoValidacionCertificado() {
		return this.resultadoValidacionCertificado;
	}
	
	/**
	 * @return El numero de orden que el certificado validado tiene en la ruta 
	 * de certificación generada desde el certificado de una firma digital.
	 */
	public int getOrdenCertificadoEnLaRuta() {
		return this.ordenCertificadoEnLaRuta;
	}
	
	/**
	 * @return El certificado del cual se desea averiguar su resultado
	 * de su evaluación correspondiente.
	 */
	public X509Certificate getCertificado() {
		return this.certificado;
	}
	
	/**
	 * @return El mensaje de validación.
	 */
	public String getMensajeValidacion() {
		return this.mensajeValidacion;
	}
}
