/*
 * Empty abstract base type that declares no fields or methods.
 */
package bravivex.signnet.business;

public abstract class SignaturePosition {
	
}
