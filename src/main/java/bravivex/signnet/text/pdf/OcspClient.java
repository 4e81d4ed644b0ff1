package bravivex.signnet.text.pdf;

/**
 * This interface defines an OCSP client.
 */
public interface OcspClient {

    /**
     * OCSP call: generate a request, and parse the response.
     * @return Byte[] an encoded OCSP response
     */
    byte[] getEncoded();

}
