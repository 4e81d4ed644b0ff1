/*
 * Finds the first place a search string texto appears in PDF text passed chunk by chunk to
 * renderText, even when texto is split over several chunks. Chunks are appended to texto1. The
 * first time the joined text contains texto, rectX/rectY take the current chunk's ascent-line
 * origin, while rectX1/rectY1 take the last chunk seen holding texto's first character. Without a
 * full match, rectX/rectY follow the longest prefix of texto, four characters down to one, found
 * in the current chunk.
 */
package bravivex.signnet.business;

import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

public class MyTextRenderListener_backup2 implements RenderListener {

	float rectX = 0;
	float rectY = 0;
	float rectX1 = 0;
	float rectY1 = 0;
	float rectX2 = 0;
	float rectY2 = 0;

	private Rectangle2D.Float textRectangle = null;
	String texto = "";
	/**
	 * texto1 is never trimmed, so once it contains texto every later chunk also counts as a match;
	 * j keeps rising while only j == 1 records coordinates.
	 */
	String texto1 = "";
	int j = 0;

	public MyTextRenderListener_backup2(String texto) {
		this.texto = texto;

	}

	public void renderText(TextRenderInfo renderInfo) {

		System.out.println(renderInfo.getText());

		texto1 = texto1 + renderInfo.getText();

		// Runs before the match test, so when the chunk completing texto itself holds the first
		// character, rectX1/rectY1 equal rectX/rectY.
		if (renderInfo.getText().contains(texto.substring(0, 1))) {
			rectX2 = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY2 = (float) renderInfo.getAscentLine().getBoundingRectange().getY();
		}

		if (texto1.contains(texto)) {

			j++;

			if (j == 1) {
				rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
				rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();
				rectX1 = rectX2;
				rectY1 = rectY2;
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

	public int getJ() {
		return j;
	}

	public void setJ(int j) {
		this.j = j;
	}

	public float getRectX1() {
		return rectX1;
	}

	public void setRectX1(float rectX1) {
		this.rectX1 = rectX1;
	}

	public float getRectY1() {
		return rectY1;
	}

	public void setRectY1(float rectY1) {
		this.rectY1 = rectY1;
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
