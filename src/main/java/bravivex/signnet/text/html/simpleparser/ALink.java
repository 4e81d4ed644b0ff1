package bravivex.signnet.text.html.simpleparser;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.html.simpleparser.ChainedProperties;

/**
 * Interface for handling link tags.
 * 
 */
public interface ALink {
	/**
	 * Implement this interface in your class that needs to handle tag. With the
	 * properties and the Paragraph object one can add objects and dictate the
	 * behaviour of the new object's.
	 * 
	 * @param p
	 *            is the Paragraph of the tag
	 * @param h
	 *            are the properties of the current tag
	 * @return true if you added the element here; false if the element
	 *         should be added by the caller
	 */
	public boolean process(Paragraph p, ChainedProperties h);
}
