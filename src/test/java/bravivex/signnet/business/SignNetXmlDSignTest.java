/*
 * Checks that SignNetXmlDSign.verify accepts an enveloped XML signature made by TestPki.signXml,
 * and returns false, without throwing, for altered, unsigned, missing and non-XML files.
 */
package bravivex.signnet.business;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

public class SignNetXmlDSignTest {
	private static final String XML = "<factura><numero>F001-1</numero><total>100.00</total></factura>";

	private static File write(String name, byte[] content) throws Exception {
		// createTempFile adds a random part to the name, so repeated calls do not clash.
		File file = File.createTempFile(name, ".xml");
		Files.write(file.toPath(), content);
		return file;
	}

	private static byte[] signed() throws Exception {
		// Each call makes a new self-signed key and certificate, added to the JVM trust store
		// before signing.
		TestPki.Issued signer = TestPki.issue("CN=Emisor XML,O=Bravivex,C=PE", TestPki.rsa(), null, null, false, KeyUsage.digitalSignature,
				null, null, null, -1, 30);
		TestPki.trust(signer.cert);
		return TestPki.signXml(TestPki.parseXml(XML), signer);
	}

	@Test
	public void verifyAcceptsAValidEnvelopedSignature() throws Exception {
		assertTrue(SignNetXmlDSign.verify(write("firmado", signed()).getPath()));
	}

	@Test
	public void verifyRejectsChangedUnsignedMissingAndNonXmlFiles() throws Exception {
		// Changing the total after signing breaks the reference digest.
		String changed = new String(signed(), "UTF-8").replace("100.00", "900.00");
		assertFalse(SignNetXmlDSign.verify(write("cambiado", changed.getBytes("UTF-8")).getPath()));
		assertFalse(SignNetXmlDSign.verify(write("sinfirma", XML.getBytes("UTF-8")).getPath()));
		assertFalse(SignNetXmlDSign.verify(new File("no-existe.xml").getPath()));
		assertFalse(SignNetXmlDSign.verify(write("texto", "esto no es XML".getBytes("UTF-8")).getPath()));
	}
}
