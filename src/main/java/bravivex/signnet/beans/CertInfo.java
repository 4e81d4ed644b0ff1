/*
 * Holds an X.509 certificate together with descriptive values about it: serial, issuer and subject
 * CN, validity dates and email. Each setter stores its argument as given, and nothing here derives
 * the other fields from the certificate, so whoever fills the bean must keep them consistent.
 */
package bravivex.signnet.beans;

import java.security.cert.X509Certificate;
import java.util.Date;

public class CertInfo {
	private X509Certificate certificado;
	private String serie;
	private String emisorCN;
	private String sujetoCN;
	/**
	 * Getters return the same Date objects that were stored, so a caller that changes a returned
	 * Date also changes the bean.
	 */
	private Date fechaInicial;
	private Date fechaExpiracion;
	private String email;
	
	public X509Certificate getCertificado() {
		return certificado;
	}
	public void setCertificado(X509Certificate certificado) {
		this.certificado = certificado;
	}
	public String getSerie() {
		return serie;
	}
	public void setSerie(String serie) {
		this.serie = serie;
	}
	public String getEmisorCN() {
		return emisorCN;
	}
	public void setEmisorCN(String emisorCN) {
		this.emisorCN = emisorCN;
	}
	public String getSujetoCN() {
		return sujetoCN;
	}
	public void setSujetoCN(String sujetoCN) {
		this.sujetoCN = sujetoCN;
	}
	public Date getFechaInicial() {
		return fechaInicial;
	}
	public void setFechaInicial(Date fechaInicial) {
		this.fechaInicial = fechaInicial;
	}
	public Date getFechaExpiracion() {
		return fechaExpiracion;
	}
	public void setFechaExpiracion(Date fechaExpiracion) {
		this.fechaExpiracion = fechaExpiracion;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
}
