package bravivex.signnet.business;

/**
 * Constants for certificate location.
 * <ul>
 * <li>PFX: A cryptographic file is located in a directory</li>
 * <li>CERTIFICATE_STORE: Cryptographic file is stored in the certificate store of the operating system.</li>
 * </ul>
 */
public enum CertificateLocation {
	PFX,
	/**
	 * CertInfo picks the store type from the os.name system property.
	 */
	CERTIFICATE_STORE
}
