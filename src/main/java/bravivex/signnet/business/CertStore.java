/*
 * Lists certificates from the Windows personal store (Windows-MY), with expired ones filtered out,
 * optionally wrapped as CertInfoBean. cargarCertificadoskeyStore loads the store and returns null
 * on any failure. getNotExpiredX509Certificates turns that null into an empty list, and
 * getNotExpiredCertInfoBeans builds on its result.
 */
package bravivex.signnet.business;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import bravivex.signnet.beans.CertInfoBean;

public class CertStore {
	
	public static String configDir = "";

	/**
	 * Keeps certificates whose notAfter is strictly after now; empty when the store cannot be read.
	 */
	public static List<X509Certificate> getNotExpiredX509Certificates() {
		
		List<X509Certificate> lista = new ArrayList<X509Certificate>();
		List<X509Certificate> listaFiltrada = new ArrayList<X509Certificate>();
		
		lista = cargarCertificadoskeyStore();
		if (lista == null) {
			return listaFiltrada;
		}
		Date fechaActual = new Date();
		for (X509Certificate cert : lista) {
			// Null entries, from aliases that have no certificate, are skipped.
			if (cert != null && cert.getNotAfter().after(fechaActual) == true) { //Certificado NO Expirado
				listaFiltrada.add(cert);
			}
		}
		return listaFiltrada;
	}

	/**
	 * Wraps each unexpired certificate in a CertInfoBean, keeping the order of the store's
	 * aliases.
	 */
	public static List<CertInfoBean> getNotExpiredCertInfoBeans() {
		List<X509Certificate> lista = new ArrayList<X509Certificate>();
		List<CertInfoBean> listaFiltrada = new ArrayList<CertInfoBean>();
		lista = getNotExpiredX509Certificates();
		for (X509Certificate cert : lista) {
			CertInfoBean cerInfo = new CertInfoBean(cert);
			listaFiltrada.add(cerInfo);
		}
		
		return listaFiltrada;
	}

	/**
	 * Always opens the Windows-MY store, whatever the OS. Any exception, including that store type
	 * being unavailable, yields null. Entries follow alias order and may be null for aliases
	 * without a certificate.
	 */
	public static List<X509Certificate> cargarCertificadoskeyStore() {

		char[] pwd = null;
		String s = "";

		String MICROSOFT_WINDOWS_PROVIDER_TYPE = "Windows-MY";
		ArrayList lista = new ArrayList<Object>();
		try {

			KeyStore ks = KeyStore.getInstance(MICROSOFT_WINDOWS_PROVIDER_TYPE);

			ks.load(null, pwd);
			X509Certificate cert;

			for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
				s = en.nextElement();
				cert = ((X509Certificate) ks.getCertificate(s));
				lista.add(cert);

			}

			return lista;

		} catch (Exception e) {
			return null;
		}

	}
	
	
	
}
