/*
 * Checks CRL and issuer certificate retrieval over HTTP and LDAP, CRL and OCSP validation, the
 * configured cache folder and proxy, and when a cached download is kept or refetched. One CA with
 * a good and a revoked leaf is made once, along with a CRL naming the revoked serial. The CRL and
 * the CA certificate are published both on a local HTTP file server and in an in-memory LDAP
 * directory, which stay up for the whole class. Each test gets its own temporary client directory,
 * where downloads are cached under SignnetTemp/Crls and SignnetTemp/Crts. Crl reports why a check
 * failed through getStatus, read right after the call.
 */
package bravivex.signnet.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.security.cert.X509CRL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

public class RevocationTest {
	private static TestPki.FileServer http;
	private static InMemoryDirectoryServer ldap;
	private static TestPki.Issued ca;
	private static TestPki.Issued good;
	private static TestPki.Issued revoked;
	private static X509CRL crl;
	private File dir;

	@BeforeClass
	public static void setUpServers() throws Exception {
		ca = TestPki.ca("CN=Raiz Revocacion,O=Bravivex,C=PE", null);
		good = TestPki.leaf("CN=Vigente,O=Bravivex,C=PE", ca, null);
		revoked = TestPki.leaf("CN=Anulado,O=Bravivex,C=PE", ca, null);
		// The CRL stays current for seven days and lists only the revoked leaf's serial.
		crl = TestPki.crl(ca, 7, revoked.cert.getSerialNumber());
		http = new TestPki.FileServer();
		// Keys are the request paths the file server matches.
		http.files.put("/raiz.crl", crl.getEncoded());
		http.files.put("/raiz.crt", ca.cert.getEncoded());

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Bravivex,c=PE");
		// Without a schema the directory accepts the bare top entry and the ;binary attribute
		// names.
		config.setSchema(null);
		// Port 0 lets the system choose a free loopback port, read later through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		// The base entry must exist before CA1 can be added under it.
		ldap.add(new Entry("o=Bravivex,c=PE", new Attribute("objectClass", "top", "organization"), new Attribute("o", "Bravivex")));
		// CA1 holds both the CRL and the CA certificate that the LDAP fetches ask for.
		ldap.add(new Entry("cn=CA1,o=Bravivex,c=PE", new Attribute("objectClass", "top"), new Attribute("cn", "CA1"),
				new Attribute("certificateRevocationList;binary", crl.getEncoded()),
				new Attribute("cACertificate;binary", ca.cert.getEncoded())));
		ldap.startListening();
	}

	@AfterClass
	public static void stop() {
		http.stop();
		// shutDown(true) also closes open connections.
		ldap.shutDown(true);
	}

	@Before
	public void setUp() throws Exception {
		// A fresh folder per test keeps one test's cached downloads from answering another's.
		dir = Files.createTempDirectory("revocacion").toFile();
		ClientDirectory.setClientDirectory(dir.getPath());
	}

	private static String ldapUrl(String attribute) {
		// In an LDAP URL the part after ? names the attribute to return, here one of the two
		// stored on CA1.
		return "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=CA1,o=Bravivex,c=PE?" + attribute;
	}

	@Test
	public void fetchCrlOverHttpAndLdap() throws Exception {
		X509CRL fetched = Crl.getCrlFromUrl(http.url("/raiz.crl"), "raiz.crl", 6);
		assertEquals(crl, fetched);
		assertTrue(new File(dir, "SignnetTemp" + File.separator + "Crls" + File.separator + "raiz.crl").isFile());
		assertEquals(crl, Crl.getCrlFromLdapUrl(ldapUrl("certificateRevocationList;binary")));
	}

	@Test
	public void validateCrlRevocationForGoodRevokedOutOfDateAndForged() throws Exception {
		assertTrue(Crl.validateCRLRevocation(good.cert, crl, ca.cert));

		// A serial on the CRL fails the check, and the status names the certificate by its CN.
		assertFalse(Crl.validateCRLRevocation(revoked.cert, crl, ca.cert));
		assertEquals("Validar por CRL: Certificado Anulado Revocado", Crl.getStatus());

		// A CRL whose next update was yesterday is out of date even though it revokes nothing.
		assertFalse(Crl.validateCRLRevocation(good.cert, TestPki.crl(ca, -1), ca.cert));
		assertEquals("Validar por CRL: CRL desactualizado", Crl.getStatus());

		// Same DN as the real CA but a new key, so the CRL's issuer name matches while its
		// signature cannot verify with ca.cert.
		TestPki.Issued forger = TestPki.ca("CN=Raiz Revocacion,O=Bravivex,C=PE", null);
		assertFalse(Crl.validateCRLRevocation(good.cert, TestPki.crl(forger, 7), ca.cert));
		assertEquals("Validar por CRL: la firma de la CRL no corresponde al emisor", Crl.getStatus());
	}

	@Test
	public void fetchIssuerCertificateOverHttpAndLdap() throws Exception {
		assertEquals(ca.cert, Ocsp.getCertificateFromUrl(http.url("/raiz.crt"), "raiz.crt", 6));
		assertTrue(new File(dir, "SignnetTemp" + File.separator + "Crts" + File.separator + "raiz.crt").isFile());
		assertEquals(ca.cert, Ocsp.getCertificateFromLdapUrl(ldapUrl("cACertificate;binary")));
	}

	@Test(timeout = 120000)
	public void validateOcspGoodRevokedAndForeignResponder() throws Exception {
		// Each responder gets its own port from freePort.
		int port = TestPki.freePort();
		// The CA signs the responses itself here; the responder knows good as valid and revoked as
		// revoked.
		Process process = TestPki.ocspResponder(dir, port, ca, ca, good, revoked);
		try {
			String url = "http://127.0.0.1:" + port;
			assertEquals(OcspCertStatus.GOOD, Ocsp.validateOcsp(good.cert, url, ca.cert));
			// A GOOD answer leaves getOcspValido non-null.
			assertNotNull(Ocsp.getOcspValido());
			assertEquals(OcspCertStatus.REVOKED, Ocsp.validateOcsp(revoked.cert, url, ca.cert));
		} finally {
			// destroy in finally stops the openssl process even when an assertion fails.
			process.destroy();
		}

		// A self-signed responder unrelated to ca; its answers must be rejected, giving ERROR.
		TestPki.Issued stranger = TestPki.ca("CN=Respondedor Ajeno,O=Otro,C=PE", null);
		port = TestPki.freePort();
		process = TestPki.ocspResponder(dir, port, ca, stranger, good, revoked);
		try {
			assertEquals(OcspCertStatus.ERROR, Ocsp.validateOcsp(good.cert, "http://127.0.0.1:" + port, ca.cert));
		} finally {
			process.destroy();
		}
	}

	@Test
	public void configurationFolderAndProxyAreTheOnesTheLibraryUses() throws Exception {
		try {
			Configuration.setClientDirectory(new File(dir, "no-existe").getPath());
			org.junit.Assert.fail("a folder that does not exist is refused");
		} catch (FileNotFoundException expected) {
		}
		File folder = Files.createTempDirectory("configuracion").toFile();
		Configuration.setClientDirectory(folder.getPath());
		// Configuration.setClientDirectory must move the cache the same way ClientDirectory does
		// in setUp.
		Crl.getCrlFromUrl(http.url("/raiz.crl"), "config.crl", 6);
		assertTrue(new File(folder, "SignnetTemp" + File.separator + "Crls" + File.separator + "config.crl").isFile());

		// The proxy is the file server itself, and the .invalid host never resolves, so the
		// download can only succeed through the proxy; the server matches the request by its path
		// alone.
		ProxySetting.setProxy(new Proxy(Proxy.Type.HTTP, http.server.getAddress()));
		try {
			String path = Download.download("http://signnet.invalid/raiz.crt", folder.getPath(), "por-proxy.crt");
			assertArrayEquals(ca.cert.getEncoded(), Files.readAllBytes(new File(path).toPath()));
		} finally {
			// Restored in finally so later tests connect directly.
			ProxySetting.setProxy(Proxy.NO_PROXY);
		}
	}

	@Test
	public void downloadKeepsAFreshFileAndRefetchesAStaleOne() throws Exception {
		http.files.put("/dato.txt", "uno".getBytes());
		String path = Download.download(http.url("/dato.txt"), dir.getPath(), "dato.txt");
		assertArrayEquals("uno".getBytes(), Files.readAllBytes(new File(path).toPath()));

		http.files.put("/dato.txt", "dos".getBytes());
		// The server now holds "dos", but the cached file is fresh, so verifyFileDownload returns
		// the same path and leaves the content unchanged.
		assertEquals(path, VerifyFile.verifyFileDownload(http.url("/dato.txt"), dir.getPath(), "dato.txt", 6));
		assertArrayEquals("uno".getBytes(), Files.readAllBytes(new File(path).toPath()));

		// Moving the modification time back seven hours makes the same call with 6 fetch the new
		// content.
		new File(path).setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L);
		VerifyFile.verifyFileDownload(http.url("/dato.txt"), dir.getPath(), "dato.txt", 6);
		assertArrayEquals("dos".getBytes(), Files.readAllBytes(new File(path).toPath()));
	}
}
