/*
 * Builds the certificates, CRLs, key stores, PDF and XML documents and local servers that the
 * signing and revocation tests run against. issue is where every certificate is made: ca and leaf
 * call it with fixed key usages. crl, p12 and ocspResponder turn its Issued results into a
 * revocation list, a PKCS#12 file or a running openssl OCSP responder. Signing keeps one such PKI,
 * with its file server and time-stamp server, for the whole JVM. Bouncy Castle is registered when
 * the class loads, because every builder here asks for the "BC" provider.
 */
package bravivex.signnet.business;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

/**
 * Test-time PKI, documents and an HTTP file server on 127.0.0.1.
 */
public class TestPki {
	/**
	 * One day in milliseconds, used for validity and CRL dates.
	 */
	static final long DAY = 24L * 3600 * 1000;
	/**
	 * Starts from the clock and is incremented atomically per certificate, so serials never repeat
	 * within a run.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	static {
		// Must run before any setProvider("BC") call below.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** One issued certificate with its key. */
	static class Issued {
		final X509Certificate cert;
		final KeyPair keys;
		/**
		 * Kept as given, so certificates it issues carry exactly this string as their issuer name.
		 */
		final String dn;

		Issued(X509Certificate cert, KeyPair keys, String dn) {
			this.cert = cert;
			this.keys = keys;
			this.dn = dn;
		}
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1024-bit RSA keys.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static Issued ca(String dn, String crlUrl) throws Exception {
		KeyPair keys = rsa();
		// Self-signed, marked CA, with keyCertSign and cRLSign, valid from a day ago for 3650
		// days.
		return issue(dn, keys, null, null, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, crlUrl, null, null, -1, 3650);
	}

	/** Leaf with digitalSignature and nonRepudiation. */
	static Issued leaf(String dn, Issued issuer, String crlUrl) throws Exception {
		// Signed by issuer and valid from a day ago for 365 days.
		return issue(dn, rsa(), issuer, null, false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, crlUrl, null, null, -1, 365);
	}

	/**
	 * Issues a certificate; issuer null makes it self-signed. keyUsage 0 leaves the extension out;
	 * aia holds the .crt address and the OCSP address (either may be null).
	 */
	static Issued issue(String dn, KeyPair keys, Issued issuer, KeyPurposeId eku, boolean ca, int keyUsage, String crlUrl,
			String crtUrl, String ocspUrl, int fromDays, int toDays) throws Exception {
		// Issuer null means self-signed: the subject DN becomes the issuer name and the
		// certificate's own key signs it.
		X500Name issuerName = new X500Name(issuer == null ? dn : issuer.dn);
		PrivateKey signingKey = issuer == null ? keys.getPrivate() : issuer.keys.getPrivate();
		// Example: fromDays -1 and toDays 365 give validity from 24 hours ago to 365 days ahead,
		// so the certificate is valid at once.
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
				new Date(System.currentTimeMillis() + fromDays * DAY), new Date(System.currentTimeMillis() + toDays * DAY),
				new X500Name(dn), SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
		if (ca) {
			// basicConstraints with CA true, marked critical.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		if (keyUsage != 0) {
			// Key usage, and extended key usage below, are marked critical.
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		}
		if (eku != null) {
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
		}
		if (crlUrl != null) {
			// One distribution point with the URL as its full name, not critical.
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			builder.addExtension(Extension.cRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		// AIA is added only when at least one address is given; crtUrl becomes a caIssuers entry
		// and ocspUrl an ocsp entry.
		ASN1EncodableVector aia = new ASN1EncodableVector();
		if (crtUrl != null) {
			aia.add(new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, crtUrl)));
		}
		if (ocspUrl != null) {
			aia.add(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		}
		if (aia.size() > 0) {
			builder.addExtension(Extension.authorityInfoAccess, false, new DERSequence(aia));
		}
		// Signed with SHA256withRSA by the issuer's key, or by the certificate's own key when
		// self-signed.
		X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC")
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(signingKey)));
		return new Issued(cert, keys, dn);
	}

	/** A CRL of the issuer, valid until nextUpdateDays from now, revoking the serials given. */
	static X509CRL crl(Issued issuer, int nextUpdateDays, BigInteger... revoked) throws Exception {
		Date now = new Date();
		// thisUpdate lies two days back, before the revocation dates one day back.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuer.dn), new Date(now.getTime() - 2 * DAY));
		// Example: 7 keeps the CRL current for a week; -1 puts nextUpdate yesterday, which
		// RevocationTest expects to be reported out of date.
		builder.setNextUpdate(new Date(now.getTime() + nextUpdateDays * DAY));
		for (BigInteger serial : revoked) {
			// Each serial is revoked a day ago for keyCompromise; with no serials the CRL is
			// empty.
			builder.addCRLEntry(serial, new Date(now.getTime() - DAY), CRLReason.keyCompromise);
		}
		return new JcaX509CRLConverter().setProvider("BC")
				.getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(issuer.keys.getPrivate())));
	}

	/** Writes key and chain to a PKCS#12 file. */
	static String p12(File file, String alias, PrivateKey key, char[] password, Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading a null stream creates an empty store.
		store.load(null, null);
		// The key entry uses the same password as the store.
		store.setKeyEntry(alias, key, password, chain);
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, password);
		}
		return file.getPath();
	}

	/** A PDF with XMP metadata (what the signers take as PDF/A), one paragraph a line. */
	static String pdf(File file, boolean xmp, String... lines) throws Exception {
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		if (xmp) {
			// XMP metadata is added only when asked, before the document opens.
			writer.createXmpMetadata();
		}
		document.open();
		for (String line : lines) {
			document.add(new Paragraph(line));
		}
		document.close();
		return file.getPath();
	}

	/**
	 * Keeps the order given.
	 */
	static List<Certificate> chain(Issued... issued) {
		List<Certificate> chain = new ArrayList<Certificate>();
		for (Issued i : issued) {
			chain.add(i.cert);
		}
		return chain;
	}

	private static String pem(String type, byte[] der) {
		// The MIME encoder with 64-character lines and \n separators gives the PEM body layout;
		// type is the label after BEGIN and END.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type
				+ "-----\n";
	}

	private static String serial(BigInteger serial) {
		// openssl's index wants uppercase hex with an even number of digits; example: 2748 is ABC,
		// padded to 0ABC.
		String hex = serial.toString(16).toUpperCase();
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}

	/**
	 * Starts Debian's openssl OCSP responder for ca, signing with the given certificate and key; good is
	 * valid in its index, revoked (may be null) revoked.
	 */
	static Process ocspResponder(File dir, int port, Issued ca, Issued signer, Issued good, Issued revoked) throws Exception {
		File index = new File(dir, "index.txt");
		// One line per certificate in openssl's tab-separated index layout: status V or R, expiry,
		// revocation time (empty when valid), serial, file name and subject.
		Files.write(index.toPath(), ("V\t351231235959Z\t\t" + serial(good.cert.getSerialNumber()) + "\tunknown\t/CN=Vigente\n"
				+ (revoked == null ? "" : "R\t351231235959Z\t250101000000Z\t" + serial(revoked.cert.getSerialNumber())
						+ "\tunknown\t/CN=Anulado\n")).getBytes());
		File caPem = new File(dir, "ca.pem");
		Files.write(caPem.toPath(), pem("CERTIFICATE", ca.cert.getEncoded()).getBytes());
		File signerPem = new File(dir, "responder.pem");
		// signer's certificate and key sign the responses; it need not be issued by ca, which is
		// how the foreign-responder test is built.
		Files.write(signerPem.toPath(), pem("CERTIFICATE", signer.cert.getEncoded()).getBytes());
		File keyPem = new File(dir, "responder.key");
		// getEncoded of an RSA private key gives PKCS#8 DER, so it is written as an unencrypted
		// PRIVATE KEY PEM.
		Files.write(keyPem.toPath(), pem("PRIVATE KEY", signer.keys.getPrivate().getEncoded()).getBytes());
		File log = new File(dir, "ocsp-" + port + ".log");
		// Output and errors both go to a per-port log, which the loop below reads.
		Process process = new ProcessBuilder("openssl", "ocsp", "-index", index.getPath(), "-port", String.valueOf(port), "-rsigner",
				signerPem.getPath(), "-rkey", keyPem.getPath(), "-CA", caPem.getPath()).redirectErrorStream(true)
				.redirectOutput(log).start();
		// a probe connection would leave this responder busy, so its own word that it listens is awaited
		for (int i = 0; i < 100; i++) {
			// Polls for about 10 seconds, 100 rounds of 100 ms.
			if (new String(Files.readAllBytes(log.toPath())).contains("waiting for OCSP client connections")) {
				return process;
			}
			Thread.sleep(100);
		}
		// Stops the process before failing, so no responder is left behind.
		process.destroy();
		throw new IllegalStateException("OCSP responder did not start");
	}

	/**
	 * Created on the first trust call; trustFile holds its saved copy.
	 */
	private static KeyStore trusted;
	private static File trustFile;

	/** Adds the roots to the trust store the JVM is pointed at (javax.net.ssl.trustStore). */
	static synchronized void trust(X509Certificate... roots) throws Exception {
		// The first call creates the empty store and points the JVM's default trust store
		// properties at its file.
		if (trusted == null) {
			trusted = KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
			trustFile = File.createTempFile("confianza", ".p12");
			System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "clave");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		for (X509Certificate root : roots) {
			// The alias is the serial in decimal, so a later root with the same serial replaces
			// the earlier one.
			trusted.setCertificateEntry(root.getSerialNumber().toString(), root);
		}
		// The whole store is rewritten on each call, so the file holds every root added so far.
		try (OutputStream out = new FileOutputStream(trustFile)) {
			trusted.store(out, "clave".toCharArray());
		}
	}

	/** Whether this JVM still holds a file descriptor open on the file (Linux). */
	static boolean isOpen(String path) throws Exception {
		// Canonical, so it can be compared with the resolved link targets under /proc/self/fd.
		String target = new File(path).getCanonicalPath();
		try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().equals(target);
				} catch (Exception e) {
					// A descriptor closed between listing and reading counts as no match.
					return false;
				}
			});
		}
	}

	static int freePort() throws Exception {
		// Binds an ephemeral loopback port and releases it on close, returning the number for
		// another server to bind.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * One PKI for the signing tests, made once: a CA whose CRL is served over HTTP, a signer named
	 * in a PKCS#12 file and loaded as CertInfo, and the time-stamp stand-in.
	 */
	static class Signing {
		/**
		 * Made by get and kept for the life of the JVM.
		 */
		private static Signing instance;
		final File dir;
		final FileServer http;
		final Issued ca;
		final Issued signer;
		final String signerP12;
		final char[] password = "clave".toCharArray();
		final CertInfo certInfo;
		final bravivex.signnet.stubs.TimeStampServer tsa;

		private Signing() throws Exception {
			dir = java.nio.file.Files.createTempDirectory("signnet").toFile();
			// Set before anything downloads, so caches land in this PKI's folder.
			ClientDirectory.setClientDirectory(dir.getPath());
			http = new FileServer();
			ca = ca("CN=Signnet Test CA,O=Bravivex,C=PE", null);
			// A CRL with no revoked serials, current for seven days, served at /ca.crl.
			http.files.put("/ca.crl", crl(ca, 7).getEncoded());
			// The signer's CRL distribution point is this server's /ca.crl address, so revocation
			// checks on it reach that CRL.
			signer = issue("CN=Ana Firmante,O=Bravivex,C=PE", rsa(), ca, null, false,
					KeyUsage.digitalSignature | KeyUsage.nonRepudiation, http.url("/ca.crl"), null, null, -1, 365);
			// The PKCS#12 holds the signer key with the chain signer first, then the CA.
			signerP12 = p12(new File(dir, "signer.p12"), "signer", signer.keys.getPrivate(), password, signer.cert, ca.cert);
			certInfo = new CertInfo(CertificateLocation.PFX, null, password, signerP12, null, 6);
			// The TSA certificate carries the timeStamping extended key usage, critical, and
			// digitalSignature.
			Issued tsaCert = issue("CN=Signnet Test TSA,O=Bravivex,C=PE", rsa(), ca, KeyPurposeId.id_kp_timeStamping, false,
					KeyUsage.digitalSignature, null, null, null, -1, 365);
			String tsaP12 = p12(new File(dir, "tsa.p12"), "tsa", tsaCert.keys.getPrivate(), password, tsaCert.cert, ca.cert);
			tsa = new bravivex.signnet.stubs.TimeStampServer(tsaP12, password, 0);
			// Started here and left running for the rest of the JVM.
			tsa.start();
		}

		static synchronized Signing get() throws Exception {
			// Built on the first call; later calls reuse it.
			if (instance == null) {
				instance = new Signing();
			}
			// Other tests change the client directory, so each get points it back at this PKI's
			// folder.
			ClientDirectory.setClientDirectory(instance.dir.getPath());
			return instance;
		}

		/** A dead address first, then the stand-in. */
		TSAServiceUrl[] tsaUrls() {
			TSAServiceUrl dead = new TSAServiceUrl();
			dead.setUrl("http://127.0.0.1:1/tsa");
			TSAServiceUrl live = new TSAServiceUrl();
			live.setUrl(tsa.getUrl());
			return new TSAServiceUrl[] { dead, live };
		}

		File file(String name) {
			return new File(dir, name);
		}
	}

	/** Signs the document enveloped (rsa-sha256) with the signer's certificate in X509Data; returns it serialized. */
	static byte[] signXml(org.w3c.dom.Document document, Issued signer) throws Exception {
		javax.xml.crypto.dsig.XMLSignatureFactory factory = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM");
		// An empty URI references the whole document; the enveloped transform leaves the Signature
		// element out of the SHA-256 digest.
		javax.xml.crypto.dsig.Reference reference = factory.newReference("",
				factory.newDigestMethod(javax.xml.crypto.dsig.DigestMethod.SHA256, null),
				java.util.Collections.singletonList(factory.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED,
						(javax.xml.crypto.dsig.spec.TransformParameterSpec) null)), null, null);
		// Inclusive canonicalization and RSA with SHA-256 are used for the SignedInfo.
		javax.xml.crypto.dsig.SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(javax.xml.crypto.dsig.CanonicalizationMethod.INCLUSIVE,
						(javax.xml.crypto.dsig.spec.C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				java.util.Collections.singletonList(reference));
		javax.xml.crypto.dsig.keyinfo.KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
		// KeyInfo carries the signer certificate as X509Data, so a verifier can take the key from
		// the document.
		javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo = keyInfos.newKeyInfo(
				java.util.Collections.singletonList(keyInfos.newX509Data(java.util.Collections.singletonList(signer.cert))));
		// With the root element as parent, the Signature is appended as its last child.
		factory.newXMLSignature(signedInfo, keyInfo)
				.sign(new javax.xml.crypto.dsig.dom.DOMSignContext(signer.keys.getPrivate(), document.getDocumentElement()));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// An identity transformer serializes the signed DOM.
		javax.xml.transform.TransformerFactory.newInstance().newTransformer()
				.transform(new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(out));
		return out.toByteArray();
	}

	static org.w3c.dom.Document parseXml(String xml) throws Exception {
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		// The XML signature API needs namespace-aware parsing to handle the ds namespace.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** Files served over HTTP on 127.0.0.1; tests put paths and contents in the map. */
	static class FileServer {
		/**
		 * A concurrent map, because the server's threads read it while tests add entries.
		 */
		final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
		final HttpServer server;

		FileServer() throws Exception {
			// Port 0 picks a free loopback port; backlog 0 uses the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				// Lookup uses the path alone, so an absolute proxy-style request URI still maps to
				// its path.
				byte[] body = files.get(exchange.getRequestURI().getPath());
				if (body == null) {
					// Unknown paths get 404, where -1 means no body.
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					// The content length is the exact byte count.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				// Every exchange is closed, including the 404 ones.
				exchange.close();
			});
			server.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		void stop() {
			// stop(0) returns without waiting for exchanges in progress.
			server.stop(0);
		}
	}
}
