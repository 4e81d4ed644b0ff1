/*
 * Concrete Parameters subclass that declares no members beyond the inherited settings.
 */
package bravivex.signnet.business;

public class PKCS7Parameters extends Parameters {

}
