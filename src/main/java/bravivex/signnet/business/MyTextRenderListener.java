/*
 * Finds the position of the numFirma-th occurrence of a search string texto while PDF text is
 * parsed, one chunk per renderText call. Each chunk is appended to texto1, so an occurrence split
 * over several chunks still matches. On a match, rectX/rectY take the current chunk's ascent-line
 * origin, rectX1/rectY1 take the last chunk holding texto's first character, and pagina takes the
 * page number pag given at construction. Chunks without a full match move rectX/rectY to the
 * longest prefix of texto, up to four characters, that they contain.
 */
package bravivex.signnet.business;

import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

public class MyTextRenderListener implements RenderListener {

	float rectX = 0;
	float rectY = 0;
	float rectX1 = 0;
	float rectY1 = 0;
	float rectX2 = 0;
	float rectY2 = 0;
	int numFirma;
	int pagina;
	/**
	 * Stays 0 until the numFirma-th match is recorded, then holds numFirma.
	 */
	int i=0;

	private Rectangle2D.Float textRectangle = null;
	String texto = "";
	/**
	 * Joined text of every chunk seen so far; it is never cleared, only altered by the replace
	 * below.
	 */
	String texto1 = "";
	int j = 0;
	int pag;

	public MyTextRenderListener(String texto, int numFirma, int pag) {
		this.texto = texto;
		this.numFirma = numFirma;
		this.pag = pag;
	}

	public void renderText(TextRenderInfo renderInfo) {

		System.out.println(renderInfo.getText());

		texto1 = texto1 + renderInfo.getText();

		// Needs a non-empty texto, since substring(0, 1) throws otherwise.
		if (renderInfo.getText().contains(texto.substring(0, 1))) {
			rectX2 = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY2 = (float) renderInfo.getAscentLine().getBoundingRectange().getY();
		}

		if (texto1.contains(texto)) {

			j++;
			// marca la aparición ya contada para no volver a encontrarla
			texto1=texto1.replace(texto.substring(0, 1), "%");

			if (j == numFirma) {
				rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
				rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();
				rectX1 = rectX2;
				rectY1 = rectY2;

				pagina=pag;
				i=numFirma;
			}
			
		} else if (texto.length() >= 4 && renderInfo.getText().contains(texto.subSequence(0, 4))) {
			rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();

		} else if (texto.length() >= 3 && renderInfo.getText().contains(texto.subSequence(0, 3))) {
			rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();

		} else if (texto.length() >= 2 && renderInfo.getText().contains(texto.subSequence(0, 2))) {
			rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();

		} else if (renderInfo.getText().contains(texto.subSequence(0, 1))) {
			rectX = (float) renderInfo.getAscentLine().getBoundingRectange().getX();
			rectY = (float) renderInfo.getAscentLine().getBoundingRectange().getY();

		}

	}

	public int getI() {
		return i;
	}
	public void setI(int i) {
		this.i = i;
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

	public int getNumFirma() {
		return numFirma;
	}

	public void setNumFirma(int numFirma) {
		this.numFirma = numFirma;
	}

	public int getPagina() {
		return pagina;
	}

	public void setPagina(int pagina) {
		this.pagina = pagina;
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
