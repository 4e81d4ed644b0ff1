/*
 * Adds nothing to Parameters; only the type differs.
 */
package bravivex.signnet.business;

public class XmlDSignParameters extends Parameters {
}
