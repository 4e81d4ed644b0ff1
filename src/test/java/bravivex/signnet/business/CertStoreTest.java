/*
 * Writes a PKCS#12 file with one current and one expired key entry under a test CA. It passes the
 * file path and password through system properties and registers WindowsMyProvider, so that
 * CertStore's listing sees those entries. The tests check four things: only the unexpired entry is
 * listed and turned into a bean with serial, names and email; an unregistered provider gives an
 * empty list instead of an error; CertInfo finds the entry by alias prefix; and the entry's key
 * signs data that its certificate verifies.
 */
package bravivex.signnet.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bravivex.signnet.beans.CertInfoBean;
import bravivex.signnet.stubs.WindowsMyProvider;

/** The operating system's store, through the "Windows-MY" stand-in of stubs/. */
public class CertStoreTest {
	private static final String PASSWORD = "clave";
	private static TestPki.Issued ca;
	private static TestPki.Issued valid;

	@BeforeClass
	public static void fillStore() throws Exception {
		// The CA's DN supplies the issuer CN the bean test expects.
		ca = TestPki.ca("CN=Raiz Almacen,O=Bravivex,C=PE", null);
		valid = TestPki.issue("EMAILADDRESS=juan@bravivex.pe,CN=Juan Perez,O=Bravivex,C=PE", TestPki.rsa(), ca, null, false,
				KeyUsage.digitalSignature, null, null, null, -1, 365);
		TestPki.Issued expired = TestPki.issue("CN=Caducado,O=Bravivex,C=PE", TestPki.rsa(), ca, null, false, KeyUsage.digitalSignature,
				null, null, null, -60, -2);
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty keystore; setKeyEntry on an unloaded KeyStore
		// throws.
		store.load(null, null);
		// Both entries carry the CA certificate as the second chain element, which is why CertInfo
		// later reports a chain of length 2.
		store.setKeyEntry("caducado", expired.keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { expired.cert, ca.cert });
		store.setKeyEntry("juan perez - firma", valid.keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { valid.cert, ca.cert });
		// A fresh temporary directory for each run, so no store file from an earlier run is read.
		File file = new File(Files.createTempDirectory("almacen").toFile(), "windows-my.p12");
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, PASSWORD.toCharArray());
		}
		// The path and password are placed in properties before the provider is registered, which
		// is how this setup hands the written file to the store lookups below.
		System.setProperty("signnet.windowsmy.file", file.getPath());
		System.setProperty("signnet.windowsmy.password", PASSWORD);
		Security.addProvider(new WindowsMyProvider());
	}

	@AfterClass
	public static void removeStore() {
		// Removing the provider by name keeps later test classes from seeing these entries.
		Security.removeProvider("SignnetWindowsMyStandIn");
	}

	@Test
	public void listsOnlyUnexpiredCertificatesAsBeans() throws Exception {
		// A count of 1 shows the expired entry is filtered out; bean 0 must then be the valid
		// entry.
		assertEquals(1, CertStore.getNotExpiredX509Certificates().size());
		List<CertInfoBean> beans = CertStore.getNotExpiredCertInfoBeans();
		CertInfoBean bean = beans.get(0);
		// The serial is compared as lowercase hexadecimal, since BigInteger.toString(16) gives
		// lowercase digits without leading zeros.
		assertEquals(valid.cert.getSerialNumber().toString(16), bean.getSerie());
		assertEquals("Juan Perez", bean.getSubjectCN());
		assertEquals("juan@bravivex.pe", bean.getEmail());
		assertEquals("Raiz Almacen", bean.getIssuerCN());
	}

	@Test
	public void listsNothingWhenTheStoreIsMissing() {
		// With the provider gone, an empty list is expected rather than an exception. The provider
		// is re-added in finally because the other tests run in an unspecified order and still
		// need it.
		Security.removeProvider("SignnetWindowsMyStandIn");
		try {
			assertTrue(CertStore.getNotExpiredCertInfoBeans().isEmpty());
		} finally {
			Security.addProvider(new WindowsMyProvider());
		}
	}

	@Test
	public void certInfoFindsChainAndKeyByAliasPrefixAndSigns() throws Exception {
		String osName = System.getProperty("os.name");
		// os.name is overridden only while the CertInfo objects are built, and is restored in
		// finally so other code sees the real value.
		System.setProperty("os.name", "Windows 10");
		CertInfo info;
		try {
			// The alias argument is only the start of the valid entry's stored alias, and that is
			// enough for the lookup.
			info = new CertInfo(CertificateLocation.CERTIFICATE_STORE, "juan", null, null, null, 6);
			// A prefix that matches no entry leaves the private key null, for CertInfo and
			// CertificationPath alike, instead of throwing.
			assertNull(new CertInfo(CertificateLocation.CERTIFICATE_STORE, "nadie", null, null, null, 6).getPrivateKey());
			assertNull(CertificationPath.newInstance(CertificateLocation.CERTIFICATE_STORE, "nadie", null, null).getPrivateKey());
		} finally {
			System.setProperty("os.name", osName);
		}
		assertEquals(valid.cert, info.getCertificate());
		assertEquals(2, info.getChain().length);
		assertNotNull(info.getPrivateKey());
		// Signing with the found key and verifying with the certificate's public key shows that
		// the two come from the same entry.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(info.getPrivateKey());
		signature.update("documento".getBytes());
		byte[] signed = signature.sign();
		signature.initVerify(info.getCertificate().getPublicKey());
		signature.update("documento".getBytes());
		assertTrue(signature.verify(signed));
	}
}
