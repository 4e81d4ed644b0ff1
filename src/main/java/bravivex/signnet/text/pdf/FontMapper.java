package bravivex.signnet.text.pdf;

import com.itextpdf.text.pdf.BaseFont;

/** Maps java.awt.Fonts to BaseFonts. Allows custom mapping of
 * java.awt.Fonts.
 * @see DefaultFontMapper
 * 
 */
public interface FontMapper {

    /** Maps a BaseFont to java.awt.Font
     * @param font a BaseFont
     * @param size a size
     * @return a java.awt.Font
     */    
    public java.awt.Font pdfToAwt (BaseFont font, int size);
    
    /** Maps a java.awt.Font to BaseFont
     * @param font a java.awt.Font
     * @return a BaseFont
     */    
    public BaseFont awtToPdf(java.awt.Font font);

}
