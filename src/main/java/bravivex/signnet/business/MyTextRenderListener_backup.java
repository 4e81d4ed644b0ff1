/*
 * Records where a search string texto appears as PDF text is parsed, one chunk per renderText
 * call. A chunk that contains all of texto increments j, and only the first such chunk sets
 * rectX/rectY to its ascent-line origin. Other chunks fall back to the longest leading part of
 * texto they contain, from four characters down to one, and overwrite rectX/rectY each time.
 */
package bravivex.signnet.business;

import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

public class MyTextRenderListener_backup implements RenderListener {

	float rectX = 0;
	float rectY = 0;
	private Rectangle2D.Float textRectangle = null;
	String texto;
	int j = 0;

	public MyTextRenderListener_backup(String texto) {
		this.texto = texto;

	}

	public void renderText(TextRenderInfo renderInfo) {

		// Matching looks at one chunk at a time, so a texto split across chunks is never counted
		// as a full match.
		if (renderInfo.getText().contains(texto)) {

			j++;

			if (j == 1) {
				rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
				rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();
			}
		} else if (renderInfo.getText().contains(texto.subSequence(0, 4))) {
			rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();

		} else if (renderInfo.getText().contains(texto.subSequence(0, 3))) {
			rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();

		} else if (renderInfo.getText().contains(texto.subSequence(0, 2))) {
			rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();

		} else if (renderInfo.getText().contains(texto.subSequence(0, 1))) {
			rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();

		}

	}

	public float getLlx() {
		return rectX;
	}

	public float getLly() {
		return rectY;
	}

	public float getUrx() {
		return rectX;
	}

	public float getUry() {
		System.out.println(textRectangle.y + textRectangle.height);
		return textRectangle.y + textRectangle.height;
	}

	public float getWidth() {
		return textRectangle.width;
	}

	public float getHeight() {
		return textRectangle.height;
	}

	@Override
	public void beginTextBlock() {

	}

	@Override
	public void endTextBlock() {

	}

	@Override
	public void renderImage(ImageRenderInfo renderInfo) {

	}

}
