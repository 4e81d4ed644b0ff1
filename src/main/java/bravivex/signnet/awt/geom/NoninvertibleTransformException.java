package bravivex.signnet.awt.geom;

/**
 * Checked exception: callers must catch or declare it wherever it can be thrown.
 */
@SuppressWarnings({ "squid:S1165", "squid:MaximumInheritanceDepth", "squid:S2166"})
public class NoninvertibleTransformException extends Exception {
	private static final long serialVersionUID = 6137225240503990466L;
	
	public NoninvertibleTransformException(String s) {
        super(s);
    }
	
}
