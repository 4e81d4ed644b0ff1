package bravivex.signnet.text;

/**
 * Those elements that must be executed before the splitting into lines has been
 * done must implement this interface.
 * <p>
 * It serves only as a marker.
 * 
 */
public interface RtfElementInterface {
}
