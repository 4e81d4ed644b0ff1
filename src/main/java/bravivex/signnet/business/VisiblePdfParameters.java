/*
 * Adds to the inherited signing settings what a visible signature's appearance needs: where the
 * box goes, how it is drawn, optional images and font, and which text lines appear. The fields are
 * plain state read by the visible signer. The defaults are DESCRIPTION rendering and no reason,
 * location or personalized text.
 */
package bravivex.signnet.business;

import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;

public class VisiblePdfParameters extends Parameters {
	/**
	 * Sin posición la firma queda invisible.
	 */
	private SignaturePosition signaturePosition;
	/**
	 * The tests show that GRAPHIC without a sign image is set back to DESCRIPTION on this object
	 * during signing, while GRAPHIC_AND_DESCRIPTION with an image is kept.
	 */
	private RenderingMode renderingMode = RenderingMode.DESCRIPTION;
	/**
	 * This is the image the graphic rendering modes draw; with GRAPHIC and no image here, the mode
	 * falls back as described above.
	 */
	private Image singImage;
	private Image backgroundImage;
	private Font font;
	private String personalizedDescription;
	private boolean usePersonalizedDescription;
	private boolean showReason;
	private boolean showLocation;

	public SignaturePosition getSignaturePosition() {
		return signaturePosition;
	}

	public void setSignaturePosition(SignaturePosition signaturePosition) {
		this.signaturePosition = signaturePosition;
	}

	public RenderingMode getRenderingMode() {
		return renderingMode;
	}

	public void setRenderingMode(RenderingMode renderingMode) {
		this.renderingMode = renderingMode;
	}

	public Image getSingImage() {
		return singImage;
	}

	public void setSingImage(Image singImage) {
		this.singImage = singImage;
	}

	public Image getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public String getPersonalizedDescription() {
		return personalizedDescription;
	}

	public void setPersonalizedDescription(String personalizedDescription) {
		this.personalizedDescription = personalizedDescription;
	}

	public boolean getUsePersonalizedDescription() {
		return usePersonalizedDescription;
	}

	public void setUsePersonalizedDescription(boolean usePersonalizedDescription) {
		this.usePersonalizedDescription = usePersonalizedDescription;
	}

	public boolean getShowReason() {
		return showReason;
	}

	public void setShowReason(boolean showReason) {
		this.showReason = showReason;
	}

	public boolean getShowLocation() {
		return showLocation;
	}

	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}
}
