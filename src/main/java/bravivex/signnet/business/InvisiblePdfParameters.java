/*
 * Declares a Parameters subtype that adds no members of its own.
 */
package bravivex.signnet.business;

public class InvisiblePdfParameters extends Parameters {

}
