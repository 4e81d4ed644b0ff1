/*
 * Four signer kinds, each mapped by SignNet.getInstance to a concrete SignNet subclass.
 */
package bravivex.signnet.business;

public enum SignerType {
	VISIBLE_PDF_SIGNER,
	INVISIBLE_PDF_SIGNER,
	PKCS7_SIGNER,
	XMLDSIGN_SIGNER;
}
