/*
 * Outcome of validateOcsp: three OCSP certificate states, plus ERROR for failed checks.
 */
package bravivex.signnet.business;

public enum OcspCertStatus {
    GOOD,
    REVOKED,
    UNKNOWN,
	ERROR;
}
