package bravivex.signnet.exceptions;

/**
 * El uso del certificado no permite la operación solicitada.
 */
public class InvalidKeyUsageException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidKeyUsageException(String message) {
		super(message);
	}
}
