/*
 * Tests certification-path checking against a small PKI. The PKI has a root trusted through
 * TestPki.trust, a good leaf and a revoked leaf, and a local HTTP file server that serves the
 * root's CRL at the address written into each leaf. Each test points ClientDirectory at a fresh
 * temporary directory, where downloaded CRLs are cached, and builds CertInfo from a PKCS#12 file
 * written there. The status text is static on CertInfo, so every assertion on it reads what the
 * validation just run left behind.
 */
package bravivex.signnet.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CertificationPathTest {
	private static final char[] PASSWORD = "clave".toCharArray();
	private static TestPki.FileServer http;
	private static TestPki.Issued root;
	private static TestPki.Issued good;
	private static TestPki.Issued revoked;
	private File dir;

	@BeforeClass
	public static void setUpPki() throws Exception {
		http = new TestPki.FileServer();
		root = TestPki.ca("CN=Raiz Ruta,O=Bravivex,C=PE", null);
		// Both leaves name the same CRL address. That file is stored on the server right after,
		// listing only the revoked leaf's serial, so the good leaf passes revocation checking.
		good = TestPki.leaf("CN=Bueno,O=Bravivex,C=PE", root, http.url("/raiz.crl"));
		revoked = TestPki.leaf("CN=Revocado,O=Bravivex,C=PE", root, http.url("/raiz.crl"));
		http.files.put("/raiz.crl", TestPki.crl(root, 7, revoked.cert.getSerialNumber()).getEncoded());
		// Only this root is trusted for the whole class; the tests that build another CA rely on
		// that CA staying untrusted.
		TestPki.trust(root.cert);
	}

	@AfterClass
	public static void stop() {
		// Stops the file server so its port is freed once the class is done.
		http.stop();
	}

	@Before
	public void setUp() throws Exception {
		// A new directory for each test keeps a CRL cached by one test from being reused by
		// another, which the caching test depends on.
		dir = Files.createTempDirectory("ruta").toFile();
		ClientDirectory.setClientDirectory(dir.getPath());
	}

	/**
	 * Writes the leaf followed by the given issuers as one PKCS#12 entry under a fixed alias, then
	 * loads it as CertInfo. For example, certInfo(good, root) yields a two-element chain with the
	 * leaf at index 0.
	 */
	private CertInfo certInfo(TestPki.Issued leaf, TestPki.Issued... above) throws Exception {
		TestPki.Issued[] chain = new TestPki.Issued[above.length + 1];
		chain[0] = leaf;
		System.arraycopy(above, 0, chain, 1, above.length);
		String p12 = TestPki.p12(new File(dir, "cert.p12"), "firma", leaf.keys.getPrivate(), PASSWORD,
				TestPki.chain(chain).toArray(new java.security.cert.Certificate[0]));
		return new CertInfo(CertificateLocation.PFX, null, PASSWORD, p12, null, 6);
	}

	@Test
	public void loadFromPkcs12GivesAliasChainKeyAndNames() throws Exception {
		CertInfo info = certInfo(good, root);
		// The alias is the one passed to TestPki.p12, and index 0 of the name maps refers to the
		// leaf.
		assertEquals("firma", info.getAlias());
		assertArrayEquals(new Object[] { good.cert, root.cert }, info.getChain());
		assertNotNull(info.getPrivateKey());
		assertEquals("Bueno", info.getCertificateSubjectInfo(0).get("CN"));
		assertEquals("PE", info.getCertificateSubjectInfo(0).get("C"));
		assertEquals("Raiz Ruta", info.getCertificateIssuerInfo(0).get("CN"));
	}

	@Test
	public void validateGoodChainDownloadsTheCrlAndReusesItWhileFresh() throws Exception {
		// The first validation downloads the CRL and caches it in the client directory, named
		// after the leaf's CN with a .crl extension.
		assertTrue(certInfo(good, root).validateCertificationPath());
		File cached = new File(dir, "SignnetTemp" + File.separator + "Crls" + File.separator + "Bueno.crl");
		assertTrue(cached.isFile());

		byte[] served = http.files.get("/raiz.crl");
		// The server now serves a CRL that revokes the good leaf. Validation still passes, which
		// shows the cached CRL was used instead of a new download. The old bytes are put back in
		// finally for later tests.
		http.files.put("/raiz.crl", TestPki.crl(root, 7, good.cert.getSerialNumber()).getEncoded());
		try {
			assertTrue(certInfo(good, root).validateCertificationPath());
		} finally {
			http.files.put("/raiz.crl", served);
		}
	}

	@Test
	public void validateRejectsExpiredUnusableForeignAndRevoked() throws Exception {
		// This leaf is built to be out of date; the status must hold its CN followed by the expiry
		// word.
		TestPki.Issued expired = TestPki.issue("CN=Vencido,O=Bravivex,C=PE", TestPki.rsa(), root, null, false,
				KeyUsage.digitalSignature, http.url("/raiz.crl"), null, null, -30, -1);
		assertFalse(certInfo(expired, root).validateCertificationPath());
		assertTrue(CertInfo.getStatus().contains("Vencido Expirado"));

		// Only keyEncipherment is set, so the missing digitalSignature usage is what makes
		// validation fail.
		TestPki.Issued noSigning = TestPki.issue("CN=Sin Uso,O=Bravivex,C=PE", TestPki.rsa(), root, null, false,
				KeyUsage.keyEncipherment, http.url("/raiz.crl"), null, null, -1, 365);
		assertFalse(certInfo(noSigning, root).validateCertificationPath());
		assertTrue(CertInfo.getStatus().contains("firmado digital inactivo"));

		// A separately built CA with the same DN as the trusted root; matching names alone must
		// not let its leaf through. The status is cleared first, so a non-empty status proves this
		// validation wrote one.
		TestPki.Issued otherCa = TestPki.ca("CN=Raiz Ruta,O=Bravivex,C=PE", null);
		TestPki.Issued foreign = TestPki.leaf("CN=Ajeno,O=Bravivex,C=PE", otherCa, http.url("/raiz.crl"));
		CertInfo.setStatus("");
		assertFalse(certInfo(foreign, root).validateCertificationPath());
		assertFalse(CertInfo.getStatus().isEmpty());

		// A revoked leaf gives exactly the path-failure message, with nothing carried over from
		// earlier calls.
		assertFalse(certInfo(revoked, root).validateCertificationPath());
		assertEquals("Ruta de certificación no válida", CertInfo.getStatus());

		// An untrusted CA fails even with a reachable CRL that revokes nothing. The same holds
		// when the file is loaded through CertificationPath directly.
		TestPki.Issued selfMade = TestPki.ca("CN=Raiz Propia,O=Bravivex,C=PE", null);
		http.files.put("/propia.crl", TestPki.crl(selfMade, 7).getEncoded());
		TestPki.Issued vouched = TestPki.leaf("CN=Propio,O=Bravivex,C=PE", selfMade, http.url("/propia.crl"));
		assertFalse(certInfo(vouched, selfMade).validateCertificationPath());
		assertFalse(CertificationPath.newInstance(CertificateLocation.PFX, null, PASSWORD,
				TestPki.p12(new File(dir, "propio.p12"), "propio", vouched.keys.getPrivate(), PASSWORD, vouched.cert, selfMade.cert))
				.validacionRutaCertificacion());
	}

	/** A distribution point whose URI comes before another name. */
	@Test
	public void validateTakesTheUriOfADistributionPointWithSeveralNames() throws Exception {
		KeyPair keys = TestPki.rsa();
		// The URI comes first and a directory name second; a passing validation shows that the URI
		// was taken to fetch the CRL.
		GeneralNames names = new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/raiz.crl")),
				new GeneralName(new X500Name("CN=CRL1,O=Bravivex,C=PE")) });
		// Validity runs from one TestPki.DAY before now to one DAY after, and the issuer is the
		// trusted root's DN.
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
				new X500Name(root.dn), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + TestPki.DAY),
				new X500Name("CN=Dos Nombres,O=Bravivex,C=PE"),
				SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
		// Critical key usage with digitalSignature, the usage the earlier test shows validation
		// requires.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
				new DistributionPoint[] { new DistributionPoint(
						new DistributionPointName(names), null, null) }));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(root.keys.getPrivate())));
		// The Issued wrapper gets the certificate, its key pair and its DN, so certInfo can
		// package it like the other leaves.
		assertTrue(certInfo(new TestPki.Issued(cert, keys, "CN=Dos Nombres,O=Bravivex,C=PE"), root).validateCertificationPath());
	}

	@Test
	public void certificationPathValidatesAndKeepsTheLastInstance() throws Exception {
		String goodP12 = TestPki.p12(new File(dir, "bueno.p12"), "bueno", good.keys.getPrivate(), PASSWORD, good.cert, root.cert);
		// newInstance makes the path it creates the current instance, which getInstance then
		// returns.
		CertificationPath path = CertificationPath.newInstance(CertificateLocation.PFX, null, PASSWORD, goodP12);
		assertSame(path, CertificationPath.getInstance());
		assertTrue(path.validacionRutaCertificacion());

		String revokedP12 = TestPki.p12(new File(dir, "revocado.p12"), "revocado", revoked.keys.getPrivate(), PASSWORD,
				revoked.cert, root.cert);
		// A second newInstance replaces the first; getInstance now returns the newer path, and
		// that path fails because its leaf is revoked.
		CertificationPath revokedPath = CertificationPath.newInstance(CertificateLocation.PFX, null, PASSWORD, revokedP12);
		assertSame(revokedPath, CertificationPath.getInstance());
		assertFalse(revokedPath.validacionRutaCertificacion());
	}

	@Test
	public void readAccessPointsFindsCrlCrtAndOcspAddresses() throws Exception {
		TestPki.Issued cert = TestPki.issue("CN=Accesos,O=Bravivex,C=PE", TestPki.rsa(), root, null, false, KeyUsage.digitalSignature,
				"http://127.0.0.1:8080/raiz.crl", "http://127.0.0.1:8080/raiz.cer", "http://127.0.0.1:8081/ocsp", -1, 365);
		CertAccessPoints points = new CertAccessPoints(cert.cert);
		points.readAccessPoints();
		// Each getter must return exactly the one address given for it, as a single-element list,
		// once readAccessPoints has run.
		assertEquals(Arrays.asList("http://127.0.0.1:8080/raiz.crl"), points.getCrlUrls());
		assertEquals(Arrays.asList("http://127.0.0.1:8080/raiz.cer"), points.getCrtUrls());
		assertEquals(Arrays.asList("http://127.0.0.1:8081/ocsp"), points.getOcspUrls());
	}
}
