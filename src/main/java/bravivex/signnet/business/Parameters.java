/*
 * Holds signature settings common to the signer types: reason, location and contact text, the hash
 * algorithm name, time stamping service URLs, and revocation evidence as CRLs and encoded OCSP
 * bytes. Setters store the references they receive as they are, so later changes to a passed list
 * or array show up here.
 */
package bravivex.signnet.business;

import java.security.cert.X509CRL;
import java.util.List;

public abstract class Parameters {
    private String reason;
    private String location;
    private String contact;
    /**
     * Defaults to SHA256 until a caller sets another name.
     */
    private String hashAlgorithm="SHA256";
    /**
     * Null until set, so readers have to allow for no time stamping services.
     */
    private TSAServiceUrl[] tsaServiceUrls = null;
    private List<X509CRL> crlValidate;
    /**
     * Raw encoded OCSP response bytes, such as those from Ocsp.getOcspValido.
     */
    private byte[] ocspValidate;

    public byte[] getOcspValidate() {
		return ocspValidate;
	}
	public void setOcspValidate(byte[] ocspRSaValidate) {
		this.ocspValidate= ocspRSaValidate;
	}

	public List<X509CRL> getCrlValidate() {
		return crlValidate;
	}
	public void setCrlValidate(List<X509CRL> crlBes) {
		this.crlValidate = crlBes;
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

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public TSAServiceUrl[] getTsaServiceUrls() {
        return tsaServiceUrls;
    }

    public void setTsaServiceUrls(TSAServiceUrl[] tsaServiceUrls) {
        this.tsaServiceUrls = tsaServiceUrls;
    }
}
