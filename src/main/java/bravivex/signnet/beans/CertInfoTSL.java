/*
 * Holds the outcome of checking one certificate against a TSL as four text values: the certificate
 * name, the validation result, and the service status with its starting time. The setters store
 * whatever they get, with no checks or conversion.
 */
package bravivex.signnet.beans;

/**
 * 
 * 
 *         CertInfoTSL
 * 
 *         CertInfoTSL Es el contenedor de la informacion de la validación contra el TSL
 *
 */
public class CertInfoTSL {

	private String nameCerti;
	private String validateTSL;
	/**
	 * These two fields start with a capital letter, so their setters assign them without "this".
	 */
	private String ServiceStatus;
	private String StatusStartingTime;
	
	
	public String getNameCerti() {
		return nameCerti;
	}


	public void setNameCerti(String nameCerti) {
		this.nameCerti = nameCerti;
	}


	public String getServiceStatus() {
		return ServiceStatus;
	}


	public void setServiceStatus(String serviceStatus) {
		ServiceStatus = serviceStatus;
	}


	public String getStatusStartingTime() {
		return StatusStartingTime;
	}


	public void setStatusStartingTime(String statusStartingTime) {
		StatusStartingTime = statusStartingTime;
	}


	public String getValidateTSL() {
		return validateTSL;
	}


	public void setValidateTSL(String validateTSL) {
		this.validateTSL = validateTSL;
	}

	
}
