/*
 * Describes a failure for one document, as a name, an optional message and a numeric code.
 */
package bravivex.signnet.beans;

public class SignBeanError {

	private String nombreDocumento;
	private String nombreError;
	private int codigoError;

	public int getCodigoError() {
		return codigoError;
	}

	public void setCodigoError(int codigoError) {

		this.codigoError = codigoError;

	}

	public String getNombreDocumento() {
		return nombreDocumento;
	}

	public void setNombreDocumento(String nombreDocumento) {

		this.nombreDocumento = nombreDocumento;

	}

	/**
	 * Returns the message given to setError when one was set. Otherwise it builds a default from
	 * the code: 2 gives the protected-file text, and any other value, including the default 0,
	 * gives the file-not-found text.
	 */
	public String getnombreError() {
		if (nombreError != null) {
			return nombreError;
		}
		String nombreError = "No se puede hallar el archivo especificado";
		if (codigoError == 2) {

			nombreError = "El archivo se encuentra protegido";

		}
		return nombreError;
	}

	public void setError(String error) {

		this.nombreError = error;

	}

}
