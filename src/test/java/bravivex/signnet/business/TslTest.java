/*
 * Tests the TSL class against a local HTTPS server that serves whatever bytes sit in `served` at
 * /tsl.xml. Each test builds a small trust-service status list from subject names, signs it with
 * TestPki, and loads it through `load`, which points ClientDirectory at a new temporary folder
 * before the TSL constructor downloads the list. `startHttps` replaces the JVM-wide
 * HttpsURLConnection socket factory and hostname verifier so the client trusts the test CA, and
 * `stop` puts the saved defaults back. The static certificates and `served` are shared by all
 * tests, so `served` must be set before any request reaches the server.
 */
package bravivex.signnet.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TslTest {
	private static final String NS = "http://uri.etsi.org/02231/v2#";
	private static HttpsServer https;
	/**
	 * Written by the test thread and read by the server's handler thread, so volatile keeps the
	 * handler from seeing a stale array.
	 */
	private static volatile byte[] served;
	private static SSLSocketFactory defaultFactory;
	private static HostnameVerifier defaultVerifier;
	private static TestPki.Issued ca;
	private static TestPki.Issued leaf;
	private static TestPki.Issued listSigner;

	@BeforeClass
	public static void startHttps() throws Exception {
		char[] password = "clave".toCharArray();
		TestPki.Issued serverCa = TestPki.ca("CN=CA HTTPS,O=Bravivex,C=PE", null);
		// The server certificate is named for the loopback address that the test URLs use.
		TestPki.Issued server = TestPki.issue("CN=127.0.0.1", TestPki.rsa(), serverCa, null, false,
				KeyUsage.digitalSignature | KeyUsage.keyEncipherment, null, null, null, -1, 30);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		// The CA certificate goes into the chain after the server certificate so the client can
		// build a path up to the CA it trusts.
		keys.setKeyEntry("servidor", server.keys.getPrivate(), password, new java.security.cert.Certificate[] { server.cert, serverCa.cert });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which `load` reads back to build its URL.
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		https.createContext("/tsl.xml", exchange -> {
			// The length is known before writing, so the reply is sent with a fixed length; a
			// request that arrives before `served` is set fails on the handler thread.
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		https.start();

		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", serverCa.cert);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trustManagers.getTrustManagers(), null);
		// The JVM-wide defaults are saved here so `stop` can restore them for code that runs after
		// this class.
		defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));

		ca = TestPki.ca("CN=Raiz Confiable,O=Bravivex,C=PE", null);
		leaf = TestPki.leaf("CN=Titular,O=Bravivex,C=PE", ca, null);
		listSigner = TestPki.issue("CN=Firmante TSL,O=Bravivex,C=PE", TestPki.rsa(), null, null, false, KeyUsage.digitalSignature, null,
				null, null, -1, 30);
		// Only `listSigner` is passed to `TestPki.trust`, so the untrusted-signer test depends on
		// its own signer never being passed there.
		TestPki.trust(listSigner.cert);
	}

	@AfterClass
	public static void stop() {
		https.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
	}

	private static String list(String... subjects) {
		// Subjects go in without XML escaping; the names used here contain no characters that
		// would need it.
		StringBuilder xml = new StringBuilder("<tsl:TrustServiceStatusList xmlns:tsl=\"" + NS + "\"><tsl:TrustServiceProviderList>");
		for (String subject : subjects) {
			xml.append("<tsl:X509SubjectName>").append(subject).append("</tsl:X509SubjectName>");
		}
		return xml.append("</tsl:TrustServiceProviderList></tsl:TrustServiceStatusList>").toString();
	}

	/** Serves the list and loads it into a new client folder, so that no cached list is reused. */
	private static TSL load(byte[] xml) throws Exception {
		served = xml;
		File dir = Files.createTempDirectory("tsl").toFile();
		ClientDirectory.setClientDirectory(dir.getPath());
		TSL tsl = new TSL("https://127.0.0.1:" + https.getAddress().getPort() + "/tsl.xml");
		assertTrue(new File(dir, "SignnetTemp" + File.separator + "Tsls" + File.separator + "tsl-pe.xml").isFile());
		return tsl;
	}

	@Test
	public void validateTslFindsTheIssuerInASignedList() throws Exception {
		String caSubject = ca.cert.getSubjectX500Principal().getName();
		TSL tsl = load(TestPki.signXml(TestPki.parseXml(list("CN=Otra,C=PE", caSubject)), listSigner));
		assertTrue(tsl.validateTSL(leaf.cert, ca.cert));

		TSL without = load(TestPki.signXml(TestPki.parseXml(list("CN=Otra,C=PE")), listSigner));
		assertFalse(without.validateTSL(leaf.cert, ca.cert));
		// InfoVerifyTSL is static, so its contents here reflect both validations above: one entry,
		// named by the CN of the CA.
		assertEquals(1, TSL.InfoVerifyTSL().size());
		assertEquals("Raiz Confiable", TSL.InfoVerifyTSL().get(0).getNameCerti());
	}

	@Test
	public void validateTslRejectsAListChangedAfterSigning() throws Exception {
		String signed = new String(TestPki.signXml(TestPki.parseXml(list("CN=Otra,C=PE")), listSigner), "UTF-8");
		// The CA's subject is inserted after signing, so the list now names the issuer but no
		// longer matches its signature. `validateTSL` must therefore throw instead of returning
		// true.
		String changed = signed.replace("<tsl:X509SubjectName>CN=Otra,C=PE</tsl:X509SubjectName>",
				"<tsl:X509SubjectName>CN=Otra,C=PE</tsl:X509SubjectName><tsl:X509SubjectName>"
						+ ca.cert.getSubjectX500Principal().getName() + "</tsl:X509SubjectName>");
		TSL tsl = load(changed.getBytes("UTF-8"));
		try {
			tsl.validateTSL(leaf.cert, ca.cert);
			fail("a changed list is refused");
		} catch (Exception expected) {
			assertEquals("Archivo TSL ha sido alterado y no corresponde a la firma realizada.", expected.getMessage());
		}
	}

	@Test
	public void validateTslRejectsAListSignedByAnUntrustedCertificate() throws Exception {
		// This signer has the same subject as `listSigner` but a new key, so only the name
		// matches. Any exception counts as a refusal.
		TestPki.Issued selfMade = TestPki.issue("CN=Firmante TSL,O=Bravivex,C=PE", TestPki.rsa(), null, null, false,
				KeyUsage.digitalSignature, null, null, null, -1, 30);
		TSL tsl = load(TestPki.signXml(TestPki.parseXml(list(ca.cert.getSubjectX500Principal().getName())), selfMade));
		try {
			tsl.validateTSL(leaf.cert, ca.cert);
			fail("a list signed by an untrusted certificate is refused");
		} catch (Exception expected) {
		}
	}

	@Test
	public void tslWithNoListToReadSaysSo() throws Exception {
		ClientDirectory.setClientDirectory(Files.createTempDirectory("tsl").toFile().getPath());
		try {
			// Nothing is expected to listen on loopback port 1, and the new client folder holds no
			// stored list. The constructor should then throw a message that names the URL.
			new TSL("https://127.0.0.1:1/tsl.xml");
			fail("no list, no TSL");
		} catch (Exception expected) {
			assertEquals("No se pudo obtener el archivo TSL desde https://127.0.0.1:1/tsl.xml", expected.getMessage());
		}
	}
}
