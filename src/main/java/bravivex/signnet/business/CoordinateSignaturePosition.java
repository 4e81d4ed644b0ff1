/*
 * Adds signature placement data to ByCoordSignaturePosition: one iText Rectangle and a list of
 * CoordinateBean entries. Both are held by reference through plain getters and setters with no
 * checks.
 */
package bravivex.signnet.business;

import java.util.List;

import bravivex.signnet.beans.CoordinateBean;
import com.itextpdf.text.Rectangle;

public class CoordinateSignaturePosition extends ByCoordSignaturePosition {

	private Rectangle coordinate;
	private List<CoordinateBean> coordinates;

	public List<CoordinateBean> getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(List<CoordinateBean> coordinates) {
		this.coordinates = coordinates;
	}

	public Rectangle getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(Rectangle coordinate) {
		this.coordinate = coordinate;
	}

	
	

}
