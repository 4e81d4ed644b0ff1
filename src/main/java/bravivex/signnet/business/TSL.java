/*
 * Obtains a local copy of a trust service list XML and parses it into the DOM held in tslDocument.
 * The constructor gets the file in one of three ways: it reuses a cached file younger than 12
 * hours, downloads one over HTTPS through the configured proxy, or uses an existing file when
 * offline. validateTSL first checks the document's XML signature. X509KeySelector supplies the
 * key, and only from a KeyInfo certificate whose algorithm fits the signature method and that
 * chains to the configured trust anchors. It then compares each issuer level of the given chain
 * with the list's subject names. Levels that do not match are recorded in a static list that
 * InfoVerifyTSL exposes to every caller.
 */
package bravivex.signnet.business;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import bravivex.signnet.beans.CertInfoTSL;
import com.itextpdf.text.pdf.security.CertificateInfo;

import sun.security.x509.X509CertImpl;

public class TSL {

    private static Logger log = Logger.getLogger(TSL.class);
    /**
     * Set only by downloadTSL during construction; validateXMLSignature and verifyCertificateInTSL
     * both read it, so they rely on the constructor having succeeded.
     */
    private Document tslDocument;
    private String urlTSL;

    /**
     * Copies the HTTPS response body to targetDirectory plus filename, adding a trailing separator
     * if needed. Any failure is logged and rethrown, wrapped with the URL in the message.
     */
    private void downloadTSLFile(String urlTSL, String targetDirectory, String filename) throws Exception {
        try {
            log.info("Conectándose a " + urlTSL);
            URL url=new URL(urlTSL);
            // The cast means urlTSL must be an https URL; any other scheme fails here and ends up
            // in the catch below.
            HttpsURLConnection urlCon=(HttpsURLConnection) url.openConnection(ProxySetting.getProxy());
            log.info("Validar TSL: Obteniendo el documento TSL de la ruta. "+urlTSL);
            InputStream is=urlCon.getInputStream();
            if(!targetDirectory.endsWith(File.separator)){
                targetDirectory+=File.separator;
            }
            Download.createDirectoryIfNotExist(targetDirectory);
            FileOutputStream fos=new FileOutputStream(targetDirectory+filename);
            log.info("Validar TSL: Guardando el documento TSL en la ruta. "+targetDirectory+filename);
            // Copies in 1000-byte chunks until read returns -1 at end of stream (or 0).
            byte[] array = new byte[1000];
            int leido = is.read(array);
            while (leido > 0) {
                fos.write(array, 0, leido);
                leido = is.read(array);
            }
            is.close();
            fos.close();
        } catch (Exception e) {
            log.error("Error al descargar el archivo TSL desde " + urlTSL, e);
            throw new Exception("Error al descargar el archivo TSL desde " + urlTSL, e);
        }
    }

    /**
     * Returns directorio/archivo when a usable file is available. That is the case when it is
     * younger than time hours, when a new download succeeds, or when offline and the file is still
     * on disk. Returns null if the download fails or, when offline, no file exists.
     * VerifyFile.verifyFile deletes a stale file before this method decides to download.
     */
    public String verifyFileDownloadTSL(String urlTSL, String directorio, String archivo, long time) {
        String rutaDescarga = null;
        rutaDescarga = directorio + File.separator + archivo;
        log.info("Verificando Ruta TSL: " + rutaDescarga);
        if (!VerifyFile.verifyFile(rutaDescarga, time)) {
            log.info("Se procedera a descargar TSL");
            if (VerifyInternet.isInternetReachable()) {
                log.info("Existe Conexión a Internet. Descargando TSL");
                try {
                    downloadTSLFile(urlTSL, directorio, archivo);
                    log.info("TSL descargada: " + archivo);
                } catch (Exception e) {
                    // The download error is already logged inside downloadTSLFile; a null path is
                    // the only signal the caller gets.
                    rutaDescarga = null;
                }
            } else {
                log.info("No existe Conexión a Internet. Ubicar TSL descargado");
                if (!Download.verifyDirectoryIfFileExist(rutaDescarga)) {
                    log.info("No existe Conexión a Internet. No existe Archivo TSL");
                    rutaDescarga = null;
                }
            }
        }
        return rutaDescarga;
    }

    private void downloadTSL() throws Exception {
        // Fixed cache location: SignnetTemp/Tsls/tsl-pe.xml under the client directory.
        String directorio = ClientDirectory.getClientDirectory() + "SignnetTemp" + File.separator + "Tsls";
        String archivoTsl = "tsl-pe.xml";
        String rutaDescarga = null;
        // 12 is the maximum age in hours before the cached list is fetched again.
        rutaDescarga = verifyFileDownloadTSL(urlTSL, directorio, archivoTsl, 12);
        if (rutaDescarga == null) {
            throw new Exception("No se pudo obtener el archivo TSL desde " + urlTSL);
        }
        log.info("Lectura de Archivo TSL");
        File file = new File(rutaDescarga);
        DOMParser parser = new DOMParser();
        parser.parse(file.getPath());
        Document doc = parser.getDocument();
        this.tslDocument = doc;
    }

    /**
     * Downloads and parses eagerly, so constructing an instance can block on the network and
     * throws if no list file can be obtained.
     */
    public TSL(String urlTSL) throws Exception {
        this.urlTSL = urlTSL;
        downloadTSL();
    }

    /**
     * Throws if the list's signature does not validate. Returns true as soon as any chain element
     * from index 1 onward appears in the list. A chain of zero or one elements returns false
     * without any lookup and leaves listVerifyTSL as a previous call left it.
     */
    public boolean validateTSL(Certificate... chain) throws Exception {
        log.info("***** Iniciando validación TSL ********");
        boolean validarFirmaXML = this.validateXMLSignature();
        if (!validarFirmaXML) {
            log.error("Archivo TSL ha sido alterado y no corresponde a la firma realizada.");
            throw new Exception("Archivo TSL ha sido alterado y no corresponde a la firma realizada.");
        }
        if (chain.length > 1) { // almenos en la posición 0 se encuentra el certificado principal
            log.info("Validar TSL: Verificando que la cadena de certificados figura en la TSL.");
            // basta con que un nivel de la cadena figure en la TSL
            listVerifyTSL = new ArrayList<CertInfoTSL>();
            // Index 0 is the end-entity certificate and is skipped; only its issuers are looked
            // up.
            for (int i = 1; i < chain.length; i++) {
                X509Certificate xchain = (X509Certificate) chain[i];
                // Takes the CN value of the subject for logging. For example, the token
                // "CN=Example CA" becomes "Example CA" after dropping the three characters "CN=".
                CertificateInfo.X509NameTokenizer iss = new CertificateInfo.X509NameTokenizer(xchain.getSubjectDN().getName());
                String datoIs;
                String aliasCertificado = "";
                while (iss.hasMoreTokens()) {
                    datoIs = iss.nextToken();
                    if (datoIs.startsWith("CN")) {
                        aliasCertificado = datoIs.substring(3);
                        break;
                    }
                }
                log.info("Nivel : " + i + " Alias: " + aliasCertificado);
                CertInfoTSL certInfoTSL = new CertInfoTSL();
                certInfoTSL.setNameCerti(aliasCertificado);
                if (this.verifyCertificateInTSL(chain[i])) {
                    certInfoTSL.setValidateTSL("Nivel : " + i + " Certificado se encuentra en la TSL (verificado)");
                    log.info("Nivel : " + i + " Certificado se encuentra en la TSL (verificado)");
                    log.info("Validar TSL: Validación TSL exitosa");
                    // The matching level is not added to listVerifyTSL, so the list ends up
                    // holding only the levels checked before the match.
                    return true;
                } else {
                    log.info("Nivel : " + i + " Certificado no se encuentra en la TSL (verificado)");
                    certInfoTSL.setValidateTSL("Nivel : " + i + " Certificado no se encuentra en la TSL (verificado)");
                    listVerifyTSL.add(certInfoTSL);
                }
            }
        }
        log.warn("Validar TSL: Validación TSL no exitosa...");
        return false;
    }

    /**
     * Validates the first ds:Signature element found. When core validation fails, it logs the
     * signature-value and per-reference results for diagnosis but still returns false.
     */
    private boolean validateXMLSignature() throws Exception {
        log.debug("Validar TSL: Iniciando la validación de la Firma del XML (\"tsl-pe.xml\")...");
        // Create a DOM XMLSignatureFactory that will be used to unmarshal the document containing the XMLSignature
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // Find Signature element
        NodeList nl = tslDocument.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (nl.getLength() == 0) {
            throw new Exception("Validar TSL: No se puede encontrar el elemento de firma \"Signature\"");
        }
        // Create a DOMValidateContext and specify a KeySelector and document context
        DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));
        // Caches the dereferenced reference data during validation, which keeps it available for
        // the per-reference checks below.
        valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // unmarshal the XMLSignature
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);
        // Validate the XMLSignature
        boolean sv = true;
        boolean coreValidity = false;
        // An exception here only leaves coreValidity false. If it came from the key selector
        // finding no key, the call at the signature-value check below runs the selector again, and
        // that exception is not caught.
        try {
            coreValidity = signature.validate(valContext);
        } catch (Exception e) {
        }
        // Check core validation status
        if (coreValidity) {
            log.info("Validar TSL: La firma del documento XML ha superado la validación básica...");
            return coreValidity;
        }
        log.info("Validar TSL: La validación básica de la firma del XML (\"tsl-pe.xml\") ha fallado.");
        // check the validation status of the signature value
        sv = signature.getSignatureValue().validate(valContext);
        log.info("Validar TSL: Estado de validación de firma: " + sv);
        // check the validation status of each Reference
        if (!sv) {
            log.info("Validar TSL: Checkeando el estado de validación de cada una de las referencias.");
            // j only numbers the references in the log output.
            Iterator i = signature.getSignedInfo().getReferences().iterator();
            for (int j = 0; i.hasNext(); j++) {
                boolean refValid = ((Reference) i.next()).validate(valContext);
                log.info("Validar TSL: Referencia [" + j + "] estado de validación: " + refValid);
            }
            return coreValidity;
        }
        // the signature value is valid but a reference failed: the TSL was changed after signing
        return coreValidity;
    }

    /**
     * Compares the certificate subject in RFC 2253 form, as returned by
     * getSubjectX500Principal().getName(), character for character with the text of each
     * tsl:X509SubjectName element. Elements are matched by their literal qualified name, so the
     * list must use the tsl prefix.
     */
    private boolean verifyCertificateInTSL(Certificate certificate) throws CertificateException {
        NodeList listaSujetosTSL = tslDocument.getElementsByTagName("tsl:X509SubjectName");
        String subject = ((X509Certificate) certificate).getSubjectX500Principal().getName();
        boolean exist = false;
        for (int i = 0; i < listaSujetosTSL.getLength(); i++) {
            String sujetoTSL = listaSujetosTSL.item(i).getFirstChild().getNodeValue();

            if (sujetoTSL.equals(subject)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Supplies the signature-verification key from the Signature's KeyInfo, taking the first
     * embedded certificate that passes both checks below and throwing KeySelectorException when
     * none does.
     */
    static class X509KeySelector extends KeySelector {

        @Override
        public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
            Iterator ki = keyInfo.getContent().iterator();
            while (ki.hasNext()) {
                XMLStructure info = (XMLStructure) ki.next();
                if (!(info instanceof X509Data)) {
                    continue;
                }
                X509Data x509Data = (X509Data) info;
                Iterator xi = x509Data.getContent().iterator();
                while (xi.hasNext()) {
                    Object o = xi.next();
                    // Only entries of the JDK-internal X509CertImpl class are considered; any
                    // other X509Data content is skipped.
                    if (!(o instanceof X509CertImpl)) {
                        continue;
                    }
                    final PublicKey key = ((X509CertImpl) o).getPublicKey();
                    // Make sure the algorithm is compatible with the method, and that a root the
                    // JVM trusts vouches for the certificate.
                    if (algEquals(method.getAlgorithm(), key.getAlgorithm()) && isTrusted((X509Certificate) o)) {
                        return new KeySelectorResult() {
                            @Override
                            public Key getKey() {
                                return key;
                            }
                        };
                    }
                }
            }
            throw new KeySelectorException("No key found!");
        }

        /**
         * Validates a one-certificate path with PKIX against CertInfo.getTrustAnchors(), with
         * revocation checking off. Any exception, including path-validation failure, yields false
         * after logging.
         */
        boolean isTrusted(X509Certificate certificate) {
            try {
                PKIXParameters parameters = new PKIXParameters(CertInfo.getTrustAnchors());
                parameters.setRevocationEnabled(false);
                CertPathValidator.getInstance("PKIX").validate(
                        CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate)), parameters);
                return true;
            } catch (Exception e) {
                log.error("El certificado de la firma no proviene de una raíz de confianza", e);
                return false;
            }
        }

        /**
         * Accepts exactly three pairs, ignoring case: a DSA key with DSA-SHA1, or an RSA key with
         * RSA-SHA1 or RSA-SHA256. For example, an "RSA" key with the rsa-sha256 URI gives true,
         * while an "EC" key gives false for every URI.
         */
        boolean algEquals(String algURI, String algName) {
            if ((algName.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) || (algName.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1)) || (algName.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Static, so every TSL instance and thread shares it; it is replaced on each validateTSL call
     * whose chain has more than one element, and stays null until the first such call.
     */
    private static List<CertInfoTSL> listVerifyTSL = null;

    /**
     * Hands out the shared list itself rather than a copy.
     */
    public static List<CertInfoTSL> InfoVerifyTSL() {
        return listVerifyTSL;
    }
}
