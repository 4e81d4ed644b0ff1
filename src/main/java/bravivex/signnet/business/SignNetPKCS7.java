/*
 * Creates, co-signs and checks CMS (PKCS#7) signed files with Bouncy Castle, streaming file
 * content through buffers sized by getBufferSize. sign builds one signer from getCertInfo's
 * private key and chain, plus optional CRLs from parameters and a signed-attribute table that
 * holds an optional TSA token and two caller strings, then writes the content either encapsulated
 * or detached. addSign parses an existing signed file, asks the user through Swing for the
 * original when the content is detached, checks the existing signatures, and writes a new file
 * that holds the old signers plus a new one. The static verify checks each signer, stores details
 * in a static list read by InformacionValidacion, and returns true only when every signer passed.
 * Three maps keyed by the same hash names tie together the signature, digest and TSA request
 * algorithms.
 */
package bravivex.signnet.business;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.bouncycastle.x509.NoSuchStoreException;

import bravivex.signnet.beans.CertVerifyBean;

public class SignNetPKCS7 extends SignNet {

	private static Logger log = Logger.getLogger(SignNetPKCS7.class);

	/**
	 * Parametros de firma para PKCS7
	 */
	private PKCS7Parameters parameters = new PKCS7Parameters();

	/**
	 * Returns the live parameters object, not a copy, so hash algorithm, TSA URLs and CRLs set on
	 * it through this getter are what sign and addSign read.
	 */
	@Override
	public PKCS7Parameters getParameters() {
		return parameters;
	}

	/**
	 * Metodo para firma SignNet
	 * 
	 * @param fileSourcePath
	 * @param fileTargetPath
	 * @param dataOfSign
	 * @param dataOfValidation
	 * @throws IOException
	 * @throws OperatorCreationException
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws CertificateEncodingException
	 * @throws CRLException
	 */
	public void sign(String fileSourcePath, String fileTargetPath, boolean includeOriginalFile, String dataOfSign, String dataOfValidation)
			throws IOException, OperatorCreationException, CMSException, NoSuchAlgorithmException, NoSuchProviderException,
			CertificateEncodingException, CRLException {

		// A CertInfo must be set first; it supplies the signing certificate, the private key and
		// the chain that gets embedded.
		if (this.getCertInfo() == null) {
			throw new NullPointerException("CertInfo es nulo. Debe especificar un CertInfo para firmar");
		}

		// The builders below ask for the "BC" provider by name, so it must be registered; if one
		// with that name is already installed, addProvider leaves things unchanged.
		Security.addProvider(new BouncyCastleProvider());

		// The same buffer serves the signing loop and the detached copy below, and its size
		// depends only on the source file's length.
		int bufferSize = getBufferSize(fileSourcePath);
		byte[] buffer = new byte[bufferSize];
		int read = 0;

		CertInfo certInfo = this.getCertInfo();
		X509Certificate cert = (X509Certificate) certInfo.getCertificate();

		Collection<X509Certificate> certList = new ArrayList<X509Certificate>();
		Certificate[] chain = certInfo.getChain();

		// Every chain entry is cast to X509Certificate, so the chain must be non-null and hold
		// only X.509 certificates.
		for (int i = 0; i < chain.length; i++) {
			certList.add((X509Certificate) chain[i]);
		}

		Collection<X509CRL> crlList = new ArrayList<X509CRL>();
		// CRLs are optional; when present, every element must be an X509CRL or the cast throws
		// ClassCastException.
		if (parameters.getCrlValidate() != null) {
			int cantidadCRL = parameters.getCrlValidate().size();
			for (int i = 0; i < cantidadCRL; i++) {
				crlList.add((X509CRL) parameters.getCrlValidate().get(i));
			}
		}

		log.info("method:sign | bravivex.signnet.SignNet| Agregar Atributos");
		TimeStampToken tstok = null;
		// The timestamp is requested over the digest of the source file; getTimestampToken returns
		// null if no service answers, and the table then carries no token.
		if (parameters.getTsaServiceUrls().length > 0) {
			tstok = getTimestampToken(fileSourcePath, parameters);
		}

		CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();

		// DefaultSignedAttributeTableGenerator adds content type, message digest and signing time
		// to this table when they are absent, which is where verify later finds signingTime.
		AttributeTable atributos = getAttributeTable(tstok, dataOfSign, dataOfValidation);

		JcaSignerInfoGeneratorBuilder sigBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC")
				.build());
		sigBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(atributos));

		// The hash name picks an RSA signature algorithm from signatureAlgoritmo; a name outside
		// its six keys gives null and the build fails.
		SignerInfoGenerator signerInfoGen = sigBuilder.build(new JcaContentSignerBuilder(signatureAlgoritmo.get(parameters.getHashAlgorithm()))
				.build(certInfo.getPrivateKey()), cert);

		generator.addSignerInfoGenerator(signerInfoGen);
		log.info("method:sign | bravivex.signnet.SignNet| Agregar Certificados");
		Store certs = new JcaCertStore(certList);
		generator.addCertificates(certs);
		log.info("method:sign | bravivex.signnet.SignNet| Agregar Crls");
		Store crl = new JcaCRLStore(crlList);
		generator.addCRLs(crl);

		FileInputStream inputStream = new FileInputStream(fileSourcePath);
		FileOutputStream outputStream = new FileOutputStream(fileTargetPath);
		// The second argument decides encapsulation: true embeds the file content in the output,
		// false writes a detached signature with no content.
		OutputStream sigOut = generator.open(outputStream, includeOriginalFile);
		long inicio = new java.util.Date().getTime();
		log.debug("method:sign | bravivex.signnet.SignNet| hora Inicio:" + new Date(inicio).toString());
		while ((read = inputStream.read(buffer)) != -1) {
			sigOut.write(buffer, 0, read);
		}
		long fin = new java.util.Date().getTime();
		log.debug(" method:sign | bravivex.signnet.SignNet| hora Fin:" + new java.util.Date(fin).toString());
		// The elapsed milliseconds are read as a date to pull out minute, second and millisecond
		// fields, so spans of an hour or more wrap in the log.
		Calendar diff = new GregorianCalendar();
		diff.setTimeInMillis((fin - inicio));
		log.debug("method:sign | bravivex.signnet.SignNet| Tiempo total:" + diff.get(Calendar.MINUTE) + "m:" + diff.get(Calendar.SECOND)
				+ "s:" + diff.get(Calendar.MILLISECOND) + "ms");
		// Closing sigOut completes the digests and writes the SignerInfo, so it must come before
		// closing the underlying output stream.
		sigOut.close();
		outputStream.close();
		inputStream.close();

		if (!includeOriginalFile) {
			// Firma detached: se copia el documento original junto al
			// archivo firmado, con el nombre del firmado (sin ".signet")
			// y la extension original.

			String originalFile = fileSourcePath;
			// Example: source "C:\docs\a.pdf" and target "C:\out\a.signet" give extension ".pdf",
			// prefix "C:\out\a", and copy "C:\out\a.pdf". The source must contain a dot and the
			// target must contain ".signet" (in any case), or lastIndexOf returns -1 and substring
			// throws.
			int index = originalFile.toLowerCase().lastIndexOf(".");
			String originalExtension = originalFile.substring(index);

			String signedFile = fileTargetPath;
			index = signedFile.toLowerCase().lastIndexOf(".signet");
			String extract = signedFile.substring(0, index);

			String newFile = extract + originalExtension + "";

			FileInputStream fis = new FileInputStream(originalFile);
			FileOutputStream fos = new FileOutputStream(newFile);

			while ((read = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
			fis.close();
			fos.close();
		}
	}

	/**
	 * Metodo para adicion de firma al SignNet
	 * 
	 * @param fileSourcePath
	 * @throws IOException
	 * @throws CMSException
	 * @throws NoSuchProviderException
	 * @throws NoSuchStoreException
	 * @throws CertificateEncodingException
	 * @throws OperatorCreationException
	 * @throws NoSuchAlgorithmException
	 */
	public void addSign(String fileSourcePath, String fileTargetPath, boolean includeOriginalFile, String dataOfSign, String dataOfValidation)
			throws IOException, CMSException, NoSuchProviderException, NoSuchStoreException, CertificateEncodingException,
			OperatorCreationException, NoSuchAlgorithmException {

		// A CertInfo is required for the same reason as in sign: it provides the key and chain of
		// the added signer.
		if (this.getCertInfo() == null) {
			throw new NullPointerException("CertInfo es nulo. Debe especificar un CertInfo para firmar");
		}

		Security.addProvider(new BouncyCastleProvider());

		int bufferSize = getBufferSize(fileSourcePath);
		byte[] buffer = new byte[bufferSize];
		int readOriginal = 0;

		CertInfo certInfo = this.getCertInfo();
		X509Certificate cert = (X509Certificate) certInfo.getCertificate();
		Certificate[] chain = certInfo.getChain();

		Collection<X509Certificate> certList = new ArrayList<X509Certificate>();
		for (int i = 0; i < chain.length; i++) {
			certList.add((X509Certificate) chain[i]);
		}

		FileInputStream signed = new FileInputStream(fileSourcePath);
		InputStream contentStreamOriginal = null;
		CMSSignedDataParser signedData = null;

		boolean validar = true;
		// validateContent returns false for a detached signature, and in that case the original
		// must be supplied separately.
		validar = validateContent(fileSourcePath);

		DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

		if (!validar) {
			log.info("Seleccionar achivo original");
			javax.swing.JOptionPane.showMessageDialog(null, "Seleccione el Archivo Original", "Firmador Digital",
					javax.swing.JOptionPane.INFORMATION_MESSAGE);
			JFileChooser jf = new JFileChooser();
			jf.setDialogTitle("Archivo Original");
			jf.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// The chooser opens in the signed file's folder; the path must contain File.separator
			// or substring receives -1 and throws.
			File file = new File(fileSourcePath.substring(0, fileSourcePath.lastIndexOf(File.separator)));
			jf.setCurrentDirectory(file);
			Integer valor = jf.showOpenDialog(jf);
			// Cancelling or closing the chooser aborts with a CMSException before any output is
			// written.
			if (valor == javax.swing.JFileChooser.APPROVE_OPTION) {
				String ArchivoOrigen = jf.getSelectedFile().getPath();
				contentStreamOriginal = new FileInputStream(ArchivoOrigen);
				log.debug("Archivo Original " + ArchivoOrigen);
				// With a detached signature, the parser gets the chosen original as external
				// content so its digests can be computed.
				signedData = new CMSSignedDataParser(digestCalculatorProvider, new CMSTypedStream(new BufferedInputStream(contentStreamOriginal,
						getBufferSize(ArchivoOrigen))), new BufferedInputStream(signed, bufferSize));
			} else {
				log.info("Proceso de Firma cancelado. No se selecciono el Archivo Original");
				throw new CMSException("Proceso de Firma cancelado. No se selecciono el Archivo Original");
			}
		} else {
			signedData = new CMSSignedDataParser(digestCalculatorProvider, new BufferedInputStream(signed, bufferSize));
		}

		CMSTypedStream stream = signedData.getSignedContent();
		InputStream contentStream = stream.getContentStream();
		// The signed content is copied to a temporary file, which then serves both as input to the
		// timestamp digest and as the content of the new signature.
		String tempoFilePath = File.createTempFile("signcontenttmp", null).getPath();

		FileOutputStream tempoFileOutputStream = new FileOutputStream(tempoFilePath);
		// Reading the content through the parser is what feeds its digest calculators, so this
		// loop must finish before the signer infos are fetched and verified.
		while ((readOriginal = contentStream.read(buffer)) >= 0) {
			tempoFileOutputStream.write(buffer, 0, readOriginal);
		}
		tempoFileOutputStream.close();
		Store certificadosExistentes = signedData.getCertificates();
		// Existing certificates and attribute certificates are kept so that they can be copied
		// into the new file unchanged.
		Store atributosCertificadosExistentes = signedData.getAttributeCertificates("Collection", "BC");
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();

		boolean Valida = false;
		// Only signers with a matching certificate affect Valida. The first failure or exception
		// ends the loop with false. Example: signer 1 verifies (true) and signer 2 has no
		// certificate, so the result stays true. If no signer has a certificate, Valida stays
		// false and the method throws.
		for (Iterator<SignerInformation> iterator = signers.iterator(); iterator.hasNext();) {
			SignerInformation signer = iterator.next();
			Collection certCollection = certificadosExistentes.getMatches(signer.getSID());
			if (!certCollection.isEmpty()) {
				X509CertificateHolder certi = (X509CertificateHolder) certCollection.iterator().next();
				try {
					if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certi))) {
						log.info("El Documento ha sido alterado");
						Valida = false;
						break;
					} else {
						log.info("El Documento no ha sido alterado");
						Valida = true;
					}
				} catch (Exception ex) {
					log.error("El Documento ha sido alterado", ex);
					Valida = false;
					break;
				}
			}
		}

		// A new signature is added only when the existing ones check out; otherwise the else
		// branch cleans up and throws.
		if (Valida) {

			TimeStampToken tstok = null;
			if (parameters.getTsaServiceUrls().length > 0) {
				// The timestamp is taken over the extracted content, so it covers the same bytes
				// as the new signature.
				tstok = getTimestampToken(tempoFilePath, parameters);
			}

			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();

			AttributeTable atributos = getAttributeTable(tstok, dataOfSign, dataOfValidation);

			JcaSignerInfoGeneratorBuilder sigBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC")
					.build());
			sigBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(atributos));

			SignerInfoGenerator signerInfoGen = sigBuilder.build(new JcaContentSignerBuilder(signatureAlgoritmo.get(parameters.getHashAlgorithm()))
					.build(certInfo.getPrivateKey()), cert);

			gen.addSignerInfoGenerator(signerInfoGen);
			Store certs = new JcaCertStore(certList);
			gen.addCertificates(certs);
			// The new signer's chain is added first, followed by every certificate already in the
			// file, so earlier signers can still find their certificates.
			gen.addCertificates(certificadosExistentes);
			gen.addAttributeCertificates(atributosCertificadosExistentes);
			// Carrying over the existing SignerInfos is what makes the output co-signed rather
			// than a fresh single signature.
			gen.addSigners(signedData.getSignerInfos());

			FileInputStream inputStream = new FileInputStream(tempoFilePath);
			FileOutputStream outputStream = new FileOutputStream(fileTargetPath);
			// includeOriginalFile controls the output alone: a detached input can produce
			// encapsulated output and the other way round.
			OutputStream sigOut = gen.open(outputStream, includeOriginalFile);
			long inicio = new java.util.Date().getTime();
			log.debug("hora Inicio:" + new Date(inicio).toString());
			while ((readOriginal = inputStream.read(buffer)) != -1) {
				sigOut.write(buffer, 0, readOriginal);
			}
			long fin = new java.util.Date().getTime();
			log.debug("hora Fin:" + new java.util.Date(fin).toString());
			Calendar diff = new GregorianCalendar();
			diff.setTimeInMillis((fin - inicio));
			log.debug("Tiempo total:" + diff.get(Calendar.MINUTE) + "m:" + diff.get(Calendar.SECOND) + "s:" + diff.get(Calendar.MILLISECOND)
					+ "ms");
			sigOut.close();
			outputStream.close();
			inputStream.close();
			signed.close();
			// contentStreamOriginal is opened only in the detached branch, so it is closed only
			// there.
			if (!validar) {
				contentStreamOriginal.close();
			}
			File f = new File(tempoFilePath);
			f.delete();
		} else {
			// When the check fails, this branch releases the streams and deletes the temporary
			// file before reporting the failure.
			signed.close();
			if (contentStreamOriginal != null) {
				contentStreamOriginal.close();
			}
			new File(tempoFilePath).delete();
			throw new CMSException("Firma, no contiene Archivo Original");
		}
	}

	/**
	 * The list is shared by all callers and instances and is replaced by each verify call.
	 */
	private static List<CertVerifyBean> listVerify = null;

	/**
	 * Returns the details collected by the most recent verify, or null if verify has not yet
	 * reached the point where it builds the list.
	 */
	public static List<CertVerifyBean> InformacionValidacion() {
		return listVerify;
	}

	/**
	 * Método para validar Signnet
	 * 
	 * @param signnetFilePath
	 * @param originalFilePath
	 *            archivo original de una firma detached; si es null se pide al usuario
	 */
	public static boolean verify(String signnetFilePath, String originalFilePath) {

		// Static, so it needs no CertInfo; it only reads the file and the certificates embedded in
		// it.
		Security.addProvider(new BouncyCastleProvider());

		int bufferSize = getBufferSize(signnetFilePath);
		int readOriginal = 0;
		boolean verificado = false;

		try {

			FileInputStream signed = new FileInputStream(signnetFilePath);
			InputStream contentStreamOriginal = null;
			CMSSignedDataParser signedData = null;
			boolean validar = true;
			validar = validateContent(signnetFilePath);

			DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();
			// When the caller passes the original of a detached signature, no dialog is shown;
			// with null, the user is asked to choose one.
			if (!validar && originalFilePath != null) {
				contentStreamOriginal = new FileInputStream(originalFilePath);
				signedData = new CMSSignedDataParser(digestCalculatorProvider, new CMSTypedStream(new BufferedInputStream(
						contentStreamOriginal, getBufferSize(originalFilePath))), new BufferedInputStream(signed, bufferSize));
			} else if (!validar) {
				log.info("Seleccionar achivo original");
				javax.swing.JOptionPane.showMessageDialog(null, " Firma Detached, debe seleccionar el Archivo Original",
						"Firmador Digital", JOptionPane.INFORMATION_MESSAGE);
				JFileChooser jf = new JFileChooser();
				jf.setDialogTitle("Archivo Original");
				jf.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// The chooser starts in the signature's folder; the path must contain
				// File.separator or substring throws.
				File file = new File(signnetFilePath.substring(0, signnetFilePath.lastIndexOf(File.separator)));
				jf.setCurrentDirectory(file);
				Integer valor = jf.showOpenDialog(jf);
				if (valor == javax.swing.JFileChooser.APPROVE_OPTION) {
					String ArchivoOrigen = jf.getSelectedFile().getPath();
					contentStreamOriginal = new FileInputStream(ArchivoOrigen);
					System.out.println("Archivo Original " + ArchivoOrigen);
					signedData = new CMSSignedDataParser(digestCalculatorProvider, new CMSTypedStream(new BufferedInputStream(
							contentStreamOriginal, getBufferSize(ArchivoOrigen))), new BufferedInputStream(signed, bufferSize));
				} else {
					log.debug("Firma Detached, no contiene documento original");
					throw new CMSException("Firma Detached, no contiene documento original");
				}
			} else {
				// An encapsulated signature needs no external content, and any originalFilePath is
				// then ignored.
				signedData = new CMSSignedDataParser(digestCalculatorProvider, new BufferedInputStream(signed, bufferSize));
			}

			CMSTypedStream stream = signedData.getSignedContent();
			InputStream contentStream = stream.getContentStream();
			byte[] buffer = new byte[bufferSize];
			// The content is drained into a uniquely named file under the ClientDirectory path so
			// that the parser computes its digests before the signers are checked.
			String temporal = ClientDirectory.getClientDirectory() + UUID.randomUUID().toString();
			FileOutputStream tempoFileOutputStream = new FileOutputStream(temporal);
			while ((readOriginal = contentStream.read(buffer)) >= 0) {
				tempoFileOutputStream.write(buffer, 0, readOriginal);
			}
			tempoFileOutputStream.close();
			Store certs = signedData.getCertificates();
			signedData.getCRLs();
			DERBitString os = null;
			Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();

			// The list is replaced only once parsing reaches this point, so after an earlier
			// failure InformacionValidacion still returns the previous call's list.
			listVerify = new ArrayList<CertVerifyBean>();

			for (SignerInformation signer : signers) {

				Collection<? extends Certificate> certCollection = certs.getMatches(signer.getSID());
				if (!certCollection.isEmpty()) {
					Iterator certIt = certCollection.iterator();
					X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
					// A signer whose signature does not verify is skipped, not thrown, and the
					// final size check then turns the result to false.
					if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certHolder))) {
						// aprueba
						String algohash = signer.getDigestAlgOID();

						// The instance is not kept, but getInstance throws when the provider lacks
						// the signer's digest, and the catch below then makes the whole call
						// return false.
						MessageDigest.getInstance(algohash, BouncyCastleProvider.PROVIDER_NAME);

						AttributeTable signedAttributes = signer.getSignedAttributes();
						System.out.println(signedAttributes.toString());
						// If signingTime or the description attribute is missing, get returns
						// null, the next line throws, and verify returns false.
						Attribute dateAttribute = signedAttributes.get(CMSAttributes.signingTime);
						ASN1Set dateValues = dateAttribute.getAttrValues();
						ASN1Encodable dateValue = dateValues.getObjectAt(0);
						// The attribute value's string form is parsed back into a UTC time to
						// obtain a Date.
						DERUTCTime signingTime = new DERUTCTime(dateValue.toASN1Primitive().toString());
						Date dateSignature = signingTime.getDate();
						// Subject and issuer names are split on every comma, so a comma inside an
						// attribute value also starts a new element.
						String[] Subjects = certHolder.getSubject().toString().split(",");
						String[] Issuers = certHolder.getIssuer().toString().split(",");

						AttributeTable descriptionAttributes = signer.getSignedAttributes();
						System.out.println(descriptionAttributes.toString());
						Attribute descriptionAttribute = descriptionAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_signingDescription);
						ASN1Set descriptionValues = descriptionAttribute.getAttrValues();
						ASN1Encodable descriptionValue = descriptionValues.getObjectAt(0);
						os = DERBitString.getInstance(descriptionValue);
						// The description bytes are decoded with the platform default charset (the
						// same default that getBytes used when writing) and split into
						// comma-separated key=value pieces.
						String[] bytes = new String(os.getBytes()).split(",");
						System.out.println(bytes);
						int n = 0;
						String doc = "";
						String asunto = "";
						String local = "";
						String contacto = "";
						String rubrica = "";
						String TipoFirma = "";

						// Each piece is matched by key, case-insensitively except for TipoFirma,
						// and the value is the text after the last '='. Example: "asunto=Pago"
						// gives "Pago".
						for (int i = 0; i < bytes.length; i++) {

							if (bytes[i].toLowerCase().contains("exten")) {
								n = bytes[i].lastIndexOf("=") + 1;
								doc = bytes[i].substring(n, bytes[i].length());
							}

							if (bytes[i].toLowerCase().startsWith("asunto")) {
								n = bytes[i].lastIndexOf("=") + 1;
								asunto = bytes[i].substring(n, bytes[i].length());
							}

							if (bytes[i].toLowerCase().startsWith("local")) {
								n = bytes[i].lastIndexOf("=") + 1;
								local = bytes[i].substring(n, bytes[i].length());
							}

							if (bytes[i].toLowerCase().startsWith("contacto")) {
								n = bytes[i].lastIndexOf("=") + 1;
								contacto = bytes[i].substring(n, bytes[i].length());
							}
							if (bytes[i].toLowerCase().startsWith("rubrica")) {
								n = bytes[i].lastIndexOf("=") + 1;
								String rubri = bytes[i];
								// "rubrica=" is 8 characters long, so substring(8) keeps what
								// follows it only when the key is written exactly that way.
								rubrica = rubri.substring(8, rubri.length());
							}

							if (bytes[i].contains("TipoFirma")) {
								n = bytes[i].lastIndexOf("=") + 1;

								String TipoFirm = bytes[i];
								TipoFirma = TipoFirm.substring(15, TipoFirm.length());
							}
						}

						// Only the names, reason, location, contact, certificate expiry and
						// signing time are stored in the bean.
						CertVerifyBean listVerifyCert = new CertVerifyBean();
						listVerifyCert.setIssuers(Issuers);
						listVerifyCert.setSubjects(Subjects);
						listVerifyCert.setReason(asunto);
						listVerifyCert.setLocation(local);
						listVerifyCert.setContact(contacto);
						listVerifyCert.setDateExpire(certHolder.getNotAfter());
						listVerifyCert.setDateSignature(dateSignature);
						listVerify.add(listVerifyCert);

					}
				}

			}
			signed.close();
			if (contentStreamOriginal != null) {
				contentStreamOriginal.close();
			}
			new File(temporal).delete();
			// True only when at least one signer exists and every signer added a bean. Example:
			// with 2 signers and one lacking a matching certificate, size 1 is not 2, so the
			// result is false.
			verificado = !listVerify.isEmpty() && listVerify.size() == signers.size();
		} catch (Exception e) {
			log.error("Error al verificar la firma", e);
			return false;
		}
		return verificado;
	}

	/**
	 * Metodo para determinar el tamano optimo para buffer de archivo
	 * 
	 * @param archivoConsulta
	 * @return size Buffer Size
	 */
	protected static int getBufferSize(String archivoConsulta) {
		// File.length is 0 for a missing file, which gives 2048. Example: a 20 MB file is not
		// under 10 MB but is under 50 MB, so it gets 131072 bytes.
		File file = new File(archivoConsulta);
		long longitud = file.length();
		if (longitud < (1024 * 1024 * 10)) {// <10MB
			return 2048;
		} else if (longitud < (1024 * 1024 * 50)) {// <50MB
			return 1024 * 128;
		} else if (longitud < (1024 * 1024 * 100)) {// <100MB
			return 1024 * 256;
		} else if (longitud < (1024 * 1024 * 500)) {// <500MB
			return 1024 * 512;
		} else {
			return 1024 * 1024;
		}
	}

	/**
	 * Metodo para armar los atributos firmados del SignNet: marca de tiempo
	 * (si existe), datos de firma y datos de validacion
	 * 
	 * @param timestampToken
	 * @param datosFirma
	 * @param datosValidacion
	 * @return
	 * @throws IOException
	 */
	private AttributeTable getAttributeTable(TimeStampToken timestampToken, String datosFirma, String datosValidacion) throws IOException {

		// These dotted identifiers are written as attribute types in the signed attribute table
		// built below.
		final String ID_SIGNING_DESCRIPTION = "1.2.840.113549.1.9.13";
		final String ID_TIME_STAMP_TOKEN = "1.2.840.113549.1.9.16.2.14";
		final String ID_CER_TYPE = "1.2.840.113549.1.9.22";
		ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
		// The token's encoding is parsed back into an ASN.1 object and wrapped in a set, because
		// an Attribute holds its values as a set.
		if (timestampToken != null) {
			ASN1InputStream asn1InputStream = new ASN1InputStream(timestampToken.getEncoded());
			ASN1Primitive tstDER = asn1InputStream.readObject();
			ASN1Set ds = new DERSet(tstDER);
			Attribute tstAttribute = new Attribute(new ASN1ObjectIdentifier(ID_TIME_STAMP_TOKEN), ds);
			asn1EncodableVector.add(tstAttribute);
		}

		// Both caller strings must be non-null. Each is stored as the raw bytes of a bit string,
		// encoded with the platform default charset.
		ASN1Set descriptionSet = new DERSet(new DERBitString(datosFirma.getBytes()));
		Attribute descriptionAttribute = new Attribute(new ASN1ObjectIdentifier(ID_SIGNING_DESCRIPTION), descriptionSet);
		asn1EncodableVector.add(descriptionAttribute);

		ASN1Set certTypeSet = new DERSet(new DERBitString(datosValidacion.getBytes()));
		Attribute certTypeAttribute = new Attribute(new ASN1ObjectIdentifier(ID_CER_TYPE), certTypeSet);
		asn1EncodableVector.add(certTypeAttribute);

		// The resulting table is handed to DefaultSignedAttributeTableGenerator, so every entry
		// here becomes a signed attribute.
		AttributeTable attributeTable = new AttributeTable(asn1EncodableVector);
		return attributeTable;

	}

	/**
	 * Metodo para consultar la marca de tiempo
	 * 
	 * @param rutaArchivo
	 * @param parameters
	 * @return
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 */
	protected TimeStampToken getTimestampToken(String rutaArchivo, PKCS7Parameters parameters) throws IOException, NoSuchAlgorithmException,
			NoSuchProviderException {

		// Stays null unless some service returns a response that validates; callers then omit the
		// timestamp attribute.
		TimeStampToken token = null;

		// Consultar en orden los servicios TSA hasta obtener un timestampToken
		for (TSAServiceUrl tsa_url : parameters.getTsaServiceUrls()) {
			// Generate digest
			byte[] digest = getDigest(rutaArchivo, digestNames.get(parameters.getHashAlgorithm()));

			OutputStream out = null;
			// Any exception inside this try moves on to the next URL. getDigest runs outside the
			// try, though, so its exceptions propagate to the caller.
			try {
				// setup the timestamp request
				TimeStampRequestGenerator reqgen = new TimeStampRequestGenerator();
				URL url = new URL(tsa_url.getUrl());
				HttpURLConnection con;
				// The connection is opened through ProxySetting.getProxy(), so every TSA request
				// follows that proxy setting.
				con = (HttpURLConnection) url.openConnection(ProxySetting.getProxy());
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-type", "application/timestamp-query");

				// The request carries only the file digest, tagged with the TSP identifier for the
				// configured hash name.
				TimeStampRequest req = reqgen.generate(tsaNames.get(parameters.getHashAlgorithm()), digest);
				byte[] request = req.getEncoded();
				con.setRequestProperty("Content-length", String.valueOf(request.length));

				// send request
				out = con.getOutputStream();
				out.write(request);
				out.flush();

				// Verify result
				if (con.getResponseCode() != 200) {
					// A non-200 status is raised as an IOException so that the catch tries the
					// next service.
					throw new IOException("Received HTTP error: " + con.getResponseCode() + " - " + con.getResponseMessage());
				}

				log.debug("code:" + con.getResponseCode());
				InputStream in = con.getInputStream();
				log.debug("resMessage:" + con.getResponseMessage());

				// read timestamp response
				TimeStampResp resp = TimeStampResp.getInstance(new ASN1InputStream(in).readObject());
				TimeStampResponse response = new TimeStampResponse(resp);
				// validate throws if the response does not answer this request or was not granted,
				// which also falls through to the next service.
				response.validate(req);
				token = response.getTimeStampToken();
				log.debug(token.getTimeStampInfo().getGenTime());
				// The first successful service ends the search, so the order of getTsaServiceUrls
				// sets the priority.
				break;
			} catch (Exception e) {
				// se intenta con el siguiente servicio TSA
			}

		}
		return token;
	}

	/**
	 * Datos que identifican al algoritmo Hash para SignNet. Establece la
	 * relacion entre algoritmos presentes en la API tanto para firma digital
	 * como TSA
	 * 
	 */
	protected final static HashMap<String, String> digestNames = new HashMap<>();
	static {
		// The values are digest OID strings, passed to getDigest, which MessageDigest resolves
		// through the BC provider.
		digestNames.put("MD5", CMSSignedDataGenerator.DIGEST_MD5);
		digestNames.put("SHA1", CMSSignedDataGenerator.DIGEST_SHA1);
		digestNames.put("SHA224", CMSSignedDataGenerator.DIGEST_SHA224);
		digestNames.put("SHA256", CMSSignedDataGenerator.DIGEST_SHA256);
		digestNames.put("SHA384", CMSSignedDataGenerator.DIGEST_SHA384);
		digestNames.put("SHA512", CMSSignedDataGenerator.DIGEST_SHA512);
	}

	/**
	 * Datos que identifican al algoritmo de firma RSA para SignNet.
	 * Establece la relacion entre algoritmos presentes en la API tanto para
	 * firma digital como TSA
	 * 
	 */
	protected final static HashMap<String, String> signatureAlgoritmo = new HashMap<>();
	static {
		// These six keys match those of the other two maps; every value pairs the digest with RSA,
		// so signing expects an RSA private key.
		signatureAlgoritmo.put("MD5", "MD5WithRSA");
		signatureAlgoritmo.put("SHA1", "SHA1WithRSA");
		signatureAlgoritmo.put("SHA224", "SHA224WithRSA");
		signatureAlgoritmo.put("SHA256", "SHA256WithRSA");
		signatureAlgoritmo.put("SHA384", "SHA384WithRSA");
		signatureAlgoritmo.put("SHA512", "SHA512WithRSA");
	}

	/**
	 * Datos que identifican al algoritmo Hash para TSA . Establece la
	 * relacion entre algoritmos presentes en la API tanto para firma digital
	 * como para TSA
	 * 
	 */
	protected final static HashMap<String, ASN1ObjectIdentifier> tsaNames = new HashMap<>();
	static {
		// The values are the TSP algorithm identifiers used to tag the digest sent in a timestamp
		// request.
		tsaNames.put("MD5", TSPAlgorithms.MD5);
		tsaNames.put("SHA1", TSPAlgorithms.SHA1);
		tsaNames.put("SHA224", TSPAlgorithms.SHA224);
		tsaNames.put("SHA256", TSPAlgorithms.SHA256);
		tsaNames.put("SHA384", TSPAlgorithms.SHA384);
		tsaNames.put("SHA512", TSPAlgorithms.SHA512);
	}

	/**
	 * <p>
	 * Metodo para calcular el DigestValue/Hash de la ruta archivo en el
	 * algoritmo proporcionado
	 * <p>
	 * 
	 * @param archivo
	 *            Ruta del archivo de consulta
	 * @param algorithm
	 *            Algoritmo de firma
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	protected byte[] getDigest(String archivo, String algorithm) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
		String BC = BouncyCastleProvider.PROVIDER_NAME;// "BC"
		// An unknown algorithm or an unregistered BC provider throws here, before the file is
		// opened.
		MessageDigest msjDigest = MessageDigest.getInstance(algorithm, BC);
		int bufferSize = getBufferSize(archivo);
		byte[] buffer = new byte[bufferSize];
		FileInputStream fileInputStream = new FileInputStream(archivo);
		int read1;
		// The whole file is hashed in chunks, so memory use is bounded by the buffer size from
		// getBufferSize.
		while ((read1 = fileInputStream.read(buffer)) > 0) {
			msjDigest.update(buffer, 0, read1);
		}
		byte[] digest = msjDigest.digest();
		fileInputStream.close();

		return digest;
	}

	/**
	 * Método para evaluar si es contenido presente o no en firma
	 * 
	 * @param signedPathFile
	 * @throws CMSException
	 * @throws IOException
	 */
	private static boolean validateContent(String signedPathFile) throws CMSException, IOException {
		DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();
		FileInputStream signedFile = new FileInputStream(signedPathFile);
		// Only the header is parsed, which is enough for getSignedContent to tell whether content
		// is encapsulated.
		CMSSignedDataParser signedData = new CMSSignedDataParser(digestCalculatorProvider, signedFile);
		CMSTypedStream cmsTypedStream = signedData.getSignedContent();
		signedFile.close();
		// A null signed content means a detached signature, so false tells callers that the
		// original must be supplied separately.
		if (cmsTypedStream != null) {
			return true;
		} else {
			return false;
		}
	}
}
