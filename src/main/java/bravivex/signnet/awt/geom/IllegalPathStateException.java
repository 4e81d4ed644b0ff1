package bravivex.signnet.awt.geom;

/**
 * Unchecked, so callers need not declare it when a path operation fails.
 */
@SuppressWarnings({ "squid:S1165", "squid:MaximumInheritanceDepth", "squid:S2166"})
public class IllegalPathStateException extends RuntimeException{
	private static final long serialVersionUID = -5158084205220481094L;

	public IllegalPathStateException() {
        super();
    }

    public IllegalPathStateException(String s) {
        super(s);
    }
}
