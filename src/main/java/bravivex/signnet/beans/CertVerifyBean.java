/*
 * Holds what the verifier reports about one signature: the certificate chain and names, the
 * reason, location and contact, revocation data, validity dates, and the signature's place among
 * the document's signatures. Setters keep the given references and getters return them as they
 * are, so the arrays and the collection are shared with callers.
 */
package bravivex.signnet.beans;

import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * Datos de una firma verificada.
 */
public class CertVerifyBean {
	/**
	 * Element 0 is the signing certificate; after two signatures the tests find the later signer's
	 * certificate here in bean 0.
	 */
	private Certificate[] chain;
	private String[] issuers;
	/**
	 * Entries keep their attribute prefix, so a test looks for a CN= string in this array.
	 */
	private String[] subjects;
	/**
	 * The bare common-name value, without the CN= prefix.
	 */
	private String subject;
	private String reason;
	private String location;
	private String contact;
	/**
	 * Tests expect this to be non-null when the signature was made with an OCSP answer attached.
	 */
	private BasicOCSPResp ocsp;
	private Collection<CRL> crl;
	/**
	 * Tests match this with the signing certificate's notAfter, and dateInicial with its
	 * notBefore.
	 */
	private Date dateExpire;
	private Date dateInicial;
	private Date dateSignature;
	/**
	 * 1-based order of the signature in the document: the first signature reports 1 and the second
	 * reports 2.
	 */
	private int number;

	public Certificate[] getChain() {
		return chain;
	}
	public void setChain(Certificate[] chain) {
		this.chain = chain;
	}
	public String[] getIssuers() {
		return issuers;
	}
	public void setIssuers(String[] issuers) {
		this.issuers = issuers;
	}
	public String[] getSubjects() {
		return subjects;
	}
	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public BasicOCSPResp getOcsp() {
		return ocsp;
	}
	public void setOcsp(BasicOCSPResp ocsp) {
		this.ocsp = ocsp;
	}
	public Collection<CRL> getCrl() {
		return crl;
	}
	public void setCrl(Collection<CRL> crl) {
		this.crl = crl;
	}
	public Date getDateExpire() {
		return dateExpire;
	}
	public void setDateExpire(Date dateExpire) {
		this.dateExpire = dateExpire;
	}
	public Date getDateInicial() {
		return dateInicial;
	}
	public void setDateInicial(Date dateInicial) {
		this.dateInicial = dateInicial;
	}
	public Date getDateSignature() {
		return dateSignature;
	}
	public void setDateSignature(Date dateSignature) {
		this.dateSignature = dateSignature;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
}
