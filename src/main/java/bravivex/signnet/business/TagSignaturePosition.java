package bravivex.signnet.business;

/**
 * La firma se coloca donde el PDF tiene impreso el texto signatureTag.
 */
public class TagSignaturePosition extends SignaturePosition {
	private String signatureTag;
	private float width;
	private float height;

	public String getSignatureTag() {
		return signatureTag;
	}

	public void setSignatureTag(String signatureTag) {
		this.signatureTag = signatureTag;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
