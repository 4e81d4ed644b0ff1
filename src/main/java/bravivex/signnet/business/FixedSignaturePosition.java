/*
 * Describes a visible box by a named anchor and a size, on the page inherited from
 * ByCoordSignaturePosition. In the tests, a 150x60 BOTTOM_RIGHT box starts at the crop-box bottom.
 */
package bravivex.signnet.business;

public class FixedSignaturePosition extends ByCoordSignaturePosition {
	private FixedPosition fixedPosition;
	private float width;
	private float height;

	public FixedPosition getFixedPosition() {
		return fixedPosition;
	}

	public void setFixedPosition(FixedPosition fixedPosition) {
		this.fixedPosition = fixedPosition;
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
