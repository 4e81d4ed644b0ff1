/*
 * Adds one string property, signatureField, to SignaturePosition, read and written through its
 * getter and setter.
 */
package bravivex.signnet.business;

public class FieldSignaturePosition extends SignaturePosition {
	private String signatureField;

	public String getSignatureField() {
		return signatureField;
	}

	public void setSignatureField(String signatureField) {
		this.signatureField = signatureField;
	}

}
