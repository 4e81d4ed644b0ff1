package bravivex.signnet.awt.geom;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.awt.geom.PathIterator;
import com.itextpdf.awt.geom.Point2D;
import com.itextpdf.awt.geom.Rectangle;
import com.itextpdf.awt.geom.Rectangle2D;

/**
 * The <code>Shape</code> interface provides definitions for objects that represent geometric shapes.
 */
public interface Shape {

	/**
	 * Tests if the interior of the <code>Shape</code> entirely contains the specified rectangular area. All
	 * coordinates that lie inside the rectangular area must lie within the <code>Shape</code> for the entire
	 * rectanglular area to be considered contained within the <code>Shape</code>.
	 *
	 * @param x  the X coordinate of the top-left corner of the specified rectangular area
	 * @param y  the Y coordinate of the top-left corner of the specified rectangular area
	 * @param w  the width of the specified rectangular area
	 * @param h  the height of the specified rectangular area
	 * @return  <code>true</code> if the <code>Shape</code> entirely contains the specified rectangular
	 *          area; <code>false</code> otherwise.
	 */
	boolean contains(double x, double y, double w, double h);

	/**
	 * Tests if a specified {@link Point2D} is inside the boundary of the <code>Shape</code>.
	 *
	 * @param p  a specified <code>Point2D</code>
	 * @return <code>true</code> if the <code>Shape</code> contains the <code>Point2D</code>;
	 *         <code>false</code> otherwise.
	 */
	boolean contains(Point2D p);

	/**
	 * Tests if a specified coordinate is inside the boundary of the <code>Shape</code>.
	 *
	 * @param x  the X coordinate of the specified coordinate to be tested
	 * @param y  the Y coordinate of the specified coordinate to be tested
	 * @return <code>true</code> if the <code>Shape</code> contains the specified coordinate; <code>false</code> otherwise.
	 */
	boolean contains(double x, double y);

	/**
	 * Tests if the interior of the <code>Shape</code> entirely contains the specified <code>Rectangle2D</code>.
	 *
	 *
	 * @param r  The specified <code>Rectangle2D</code>
	 * @return  <code>true</code> if the <code>Shape</code> entirely contains the specified <code>Rectangle2D</code>;
	 *          <code> false</code> otherwise.
	 */
	boolean contains(Rectangle2D r);

	/**
	 * Returns an integer {@link Rectangle} that completely encloses the <code>Shape</code>.
	 *
	 * @return an integer <code>Rectangle</code> that completely encloses the <code>Shape</code>.
	 */
	Rectangle getBounds();

	/**
	 * Returns a high precision and more accurate bounding box of the <code>Shape</code> than the
	 * <code>getBounds</code> method. Note that there is no guarantee that the returned {@link Rectangle2D} is the
	 * smallest bounding box that encloses the <code>Shape</code>, only that the <code>Shape</code> lies entirely
	 * within the indicated <code>Rectangle2D</code>.
	 *
	 * @return a <code>Rectangle2D</code> that is a high-precision bounding box of the <code>Shape</code>.
	 */
	Rectangle2D getBounds2D();

	/**
	 * Returns an iterator object that iterates along the Shape boundary and provides access to the geometry of the
	 * <code>Shape</code> itself, but does not flatten curves in the path.
	 * @param at  an optional {@link AffineTransform} that is applied to the coordinates in the returned path.
	 * @return  a <code>PathIterator</code> object that iterates along the boundary of the <code>Shape</code> object
	 *          and provides access to the geometry of the <code>Shape</code>.
	 *
	 */
	PathIterator getPathIterator(AffineTransform at);

	/**
	 * Returns an iterator object that iterates along the <code>Shape</code> boundary and
	 * provides access to a flattened view of the outline of the <code>Shape</code> geometry.
	 * <p>
	 * The iterator for this class is not multi-threaded safe, which means that this
	 * <code>Shape</code> class does not guarantee that modifications to the geometry of this
	 *<code> Shape</code> do not affect any iterations of that geometry that are already in progress.
	 *
	 * @param at  an optional {@link AffineTransform} that is applied to the coordinates in the returned path.
	 * @param flatness the maximum distance that the line segments used to approximate the curved segments may deviate from the original curve
	 * @return  the <code>PathIterator</code> object that iterates along the boundary
	 *          of this<code> Shape</code>  and provides access to a flatened view  if this
	 *<code> Shape</code> geometry.
	 */
	PathIterator getPathIterator(AffineTransform at, double flatness);

	/**
	 * Tests if the specified coordinates are inside the boundary of the <code>Shape</code>.
	 *
	 * @param x the X coordinate of the specified coordinates to be tested
	 * @param y the Y coordinate of the specified coordinates to be tested
	 * @param w the width of the specified coordinates to be tested
	 * @param h the height of the specified coordinates to be tested
	 * @return <code>true</code> if the <code>Shape</code> intersects the specified rectangular area;
	 *         <code>false</code> otherwise.
	 */
	boolean intersects(double x, double y, double w, double h);

	/**
	 * Tests if the interior of the <code>Shape</code> intersects the interior of a specified
	 * {@link Rectangle2D}. The rectangle is considered to intersect the<code> Shape</code> if the interior
	 * of the <code>Shape</code> intersects the interior of the <code>Rectangle2D</code>. This can result in
	 * an intersection even if the boundary of the <code>Shape</code> does not itself intersect with the boundary
	 * of the <code>Rectangle2D</code>. The <code>Rectangle2D</code> is also considered to intersect the <code>Shape</code>
	 * if the interior of the <code>Rectangle2D</code> intersects the interior of the <code>Shape</code>,
	 * even if the boundary of the <code>Rectangle2D</code> does not itself intersect the boundary of the <code>Shape</code>.
	 * @param r a specified <code>Rectangle2D</code>
	 * @return  <code>true</code> if the interior of the <code>Shape</code> and the interior of the
	 *          <code>Rectangle2D</code> intersect each other; <code>false</code> otherwise.
	 */
	boolean intersects(Rectangle2D r);
}
