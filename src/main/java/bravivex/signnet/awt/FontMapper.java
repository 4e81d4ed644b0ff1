package bravivex.signnet.awt;

import java.awt.Font;

import com.itextpdf.text.pdf.BaseFont;

/** This interface is used to plug-in an external font
 * mapper. This feature enables the library user to substitute
 * Java fonts with non-standard names for iText fonts,
 * so that in the end PDF documents will use different
 * fonts rather than the Base14 fonts.
 */
public interface FontMapper {
    /** Maps an awt <CODE>Font</CODE> to an iText
     * <CODE>BaseFont</CODE>.
     * @param font the <CODE>Font</CODE> to map
     * @return a <CODE>BaseFont</CODE>.
     */
    public BaseFont awtToPdf(Font font);
    
    /** Maps an iText <CODE>BaseFont</CODE> to an awt <CODE>Font</CODE>.
     * @param font a <CODE>BaseFont</CODE>
     * @param size a size
     * @return a <CODE>Font</CODE>
     */
    public Font pdfToAwt(BaseFont font, int size);
}
