/*
 * Exercises PKCS#7 signing, co-signing and verification, and RSA file encryption, against the
 * shared PKI from TestPki.Signing, writing every file into that PKI's folder. Each test signs a
 * freshly written text file through signer(), then reads the result back with SignNetPKCS7.verify.
 * Where a detached signature or a cancelled choice is involved, answerDialogs closes the message
 * and drives the file chooser on a second thread. verify fills a static list read through
 * InformacionValidacion, so each read of that list must follow the verify it belongs to.
 */
package bravivex.signnet.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.BeforeClass;
import org.junit.Test;

import bravivex.signnet.beans.CertVerifyBean;
import bravivex.signnet.exceptions.InvalidKeyUsageException;

public class Pkcs7CipherTest {
	/**
	 * Comma-separated key=value pairs; the first test expects asunto, local and contacto back as
	 * reason, location and contact.
	 */
	private static final String DATA_OF_SIGN = "extension=txt,asunto=Prueba,local=Lima,contacto=Ana";
	/**
	 * Built once per JVM by TestPki.Signing.get, which also points the client directory back at
	 * this PKI's folder.
	 */
	private static TestPki.Signing pki;

	@BeforeClass
	public static void setUp() throws Exception {
		pki = TestPki.Signing.get();
	}

	/**
	 * Called with no arguments the varargs array is empty, which gives the signatures made without
	 * a time stamp.
	 */
	private SignNetPKCS7 signer(TSAServiceUrl... tsaUrls) {
		// getInstance returns a general type; the cast gives access to getParameters.
		SignNetPKCS7 signer = (SignNetPKCS7) SignNet.getInstance(SignerType.PKCS7_SIGNER, pki.certInfo);
		signer.getParameters().setTsaServiceUrls(tsaUrls);
		return signer;
	}

	/**
	 * Overwrites the named file each time with the same fixed UTF-8 text and returns its path, so
	 * every test starts from known content.
	 */
	private String text(String name) throws Exception {
		File file = pki.file(name);
		Files.write(file.toPath(), "Contenido del documento de prueba".getBytes("UTF-8"));
		return file.getPath();
	}

	/** Answers the message and the file chooser that verify and addSign open: choose the file, or cancel when null. */
	private static Thread answerDialogs(final File choice) {
		// verify and addSign wait on these dialogs, so they are answered from this thread while
		// the test thread is inside that call; callers join it afterwards.
		Thread thread = new Thread(() -> {
			try {
				final Window message = waitForWindowWith(JOptionPane.class);
				// Swing components are touched only on the event dispatch thread, hence
				// invokeAndWait; the chooser is looked for only after the message is gone.
				SwingUtilities.invokeAndWait(() -> message.dispose());
				final JFileChooser chooser = find(waitForWindowWith(JFileChooser.class), JFileChooser.class);
				SwingUtilities.invokeAndWait(() -> {
					// A null choice cancels, which the tests expect to make verify return false
					// and addSign throw.
					if (choice == null) {
						chooser.cancelSelection();
					} else {
						chooser.setSelectedFile(choice);
						chooser.approveSelection();
					}
				});
			} catch (Exception e) {
				// The exception ends only this thread, not the test that started it.
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		return thread;
	}

	private static Window waitForWindowWith(Class<? extends Component> type) throws InterruptedException {
		// 300 rounds of 100 ms bound the wait at about 30 seconds.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				// isShowing skips windows that were disposed but are still listed by getWindows,
				// so a dismissed message is not found again.
				if (window.isShowing() && find(window, type) != null) {
					return window;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no dialog with " + type.getSimpleName());
	}

	private static <T extends Component> T find(Container container, Class<T> type) {
		// Depth-first search in component order; returns the first match, or null when the tree
		// holds none.
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void signAttachedWithAndWithoutTimeStampThenVerify() throws Exception {
		String source = text("adjunto.txt");
		// The time-stamped signature uses the TSA list whose first address is dead, so signing has
		// to reach the second address to succeed.
		String timed = pki.file("adjunto-sello.signet").getPath();
		signer(pki.tsaUrls()).sign(source, timed, true, DATA_OF_SIGN, "TipoFirma=Simple");
		assertTrue(SignNetPKCS7.verify(timed, null));
		// Index 0 is the only signer of this attached signet.
		CertVerifyBean info = SignNetPKCS7.InformacionValidacion().get(0);
		assertEquals("Prueba", info.getReason());
		assertEquals("Lima", info.getLocation());
		assertEquals("Ana", info.getContact());
		// The reported expiry is the signer certificate's notAfter.
		assertEquals(pki.signer.cert.getNotAfter(), info.getDateExpire());
		// verify must have closed the signet; isOpen looks for a descriptor on it still held by
		// this JVM.
		assertFalse(TestPki.isOpen(timed));
		// Parses the written signet with Bouncy Castle and checks the digest algorithm OID of its
		// first signer.
		assertEquals("2.16.840.1.101.3.4.2.1", ((SignerInformation) new CMSSignedData(Files.readAllBytes(new File(timed).toPath()))
				.getSignerInfos().getSigners().iterator().next()).getDigestAlgOID());

		String untimed = pki.file("adjunto.signet").getPath();
		// The same source signed again without any TSA address must verify as well.
		signer().sign(source, untimed, true, DATA_OF_SIGN, "TipoFirma=Simple");
		assertTrue(SignNetPKCS7.verify(untimed, null));
	}

	@Test
	public void signDetachedCopiesTheOriginalAndVerifyAsksForIt() throws Exception {
		String source = text("separado.txt");
		String signet = pki.file("separado-firmado.signet").getPath();
		// false asks for a detached signature.
		signer().sign(source, signet, false, DATA_OF_SIGN, "TipoFirma=Simple");
		// The test expects the original copied beside the signet, under the signet's name with a
		// .txt ending.
		File copy = pki.file("separado-firmado.txt");
		assertArrayEquals(Files.readAllBytes(new File(source).toPath()), Files.readAllBytes(copy.toPath()));

		// With the original's path given, verify opens no dialog.
		assertTrue(SignNetPKCS7.verify(signet, copy.getPath()));

		// With null, verify asks for the original: the thread dismisses the message and picks the
		// copy, so the signature verifies.
		Thread answer = answerDialogs(copy);
		assertTrue(SignNetPKCS7.verify(signet, null));
		answer.join();

		// Cancelling the chooser makes the same verify return false.
		answer = answerDialogs(null);
		assertFalse(SignNetPKCS7.verify(signet, null));
		// join waits for the answering thread so its dialogs cannot spill into the next step.
		answer.join();
	}

	@Test
	public void addSignAddsASecondSignerOrNeedsTheOriginal() throws Exception {
		String signet = pki.file("una-firma.signet").getPath();
		String target = pki.file("dos-firmas.signet").getPath();
		signer().sign(text("dos-firmas.txt"), signet, true, DATA_OF_SIGN, "TipoFirma=Simple");
		// addSign reads the one-signer signet and writes a two-signer one to target; the source
		// keeps its single signer, as the next verify shows.
		signer().addSign(signet, target, true, "extension=txt,asunto=Conforme,local=Cusco,contacto=Luis", "TipoFirma=Simple");
		assertTrue(SignNetPKCS7.verify(signet, null));
		// One signer in the untouched source.
		assertEquals(1, SignNetPKCS7.InformacionValidacion().size());
		assertTrue(SignNetPKCS7.verify(target, null));
		// Two signers in the co-signed file.
		assertEquals(2, SignNetPKCS7.InformacionValidacion().size());

		// an earlier signer that no longer verifies stops the next one, even when the last verifies
		byte[] bytes = Files.readAllBytes(new File(target).toPath());
		byte[] first = ((SignerInformation) new CMSSignedData(bytes).getSignerInfos().getSigners().iterator().next()).getSignature();
		// ISO-8859-1 maps each byte to one char, so the index of the signature's text in the
		// file's text is its byte offset.
		int at = new String(bytes, "ISO-8859-1").indexOf(new String(first, "ISO-8859-1"));
		// Flipping the lowest bit of its first byte breaks the first signature while the second
		// signer stays intact.
		bytes[at] ^= 1;
		Files.write(new File(target).toPath(), bytes);
		try {
			// Co-signing on top of the broken signer must fail with CMSException.
			signer().addSign(target, pki.file("tres-firmas.signet").getPath(), true, DATA_OF_SIGN, "TipoFirma=Simple");
			fail("a signer that does not verify is not co-signed");
		} catch (CMSException expected) {
		}

		String detached = pki.file("separado-add.signet").getPath();
		signer().sign(text("separado-add.txt"), detached, false, DATA_OF_SIGN, "TipoFirma=Simple");
		// A detached signet needs its original for co-signing; this thread cancels the chooser
		// that asks for it.
		Thread answer = answerDialogs(null);
		try {
			// Source and target are the same path; the cancelled choice stops addSign before
			// anything is written.
			signer().addSign(detached, detached, false, DATA_OF_SIGN, "TipoFirma=Simple");
			fail("cancelling the chooser cancels the signature");
		} catch (CMSException expected) {
			assertEquals("Proceso de Firma cancelado. No se selecciono el Archivo Original", expected.getMessage());
		}
		answer.join();
	}

	@Test
	public void verifyRejectsASignetChangedAfterSigning() throws Exception {
		String signet = pki.file("cambiado.signet").getPath();
		signer().sign(text("cambiado.txt"), signet, true, DATA_OF_SIGN, "TipoFirma=Simple");
		byte[] bytes = Files.readAllBytes(new File(signet).toPath());
		// The attached signet carries the text; ISO-8859-1 keeps byte offsets, so indexOf finds
		// the first byte of the content.
		String content = new String(bytes, "ISO-8859-1");
		// Changing one byte of signed content must make verify return false rather than throw.
		bytes[content.indexOf("Contenido")] = 'X';
		Files.write(new File(signet).toPath(), bytes);
		assertFalse(SignNetPKCS7.verify(signet, null));
	}

	@Test
	public void rsaEncryptNeedsAnEncipheringCertificateAndDecryptRestoresTheFile() throws Exception {
		// A certificate whose only key usage is dataEncipherment, issued by the PKI's CA and valid
		// from a day ago for 365 days.
		TestPki.Issued cipher = TestPki.issue("CN=Cifrado,O=Bravivex,C=PE", TestPki.rsa(), pki.ca, null, false,
				KeyUsage.dataEncipherment, null, null, null, -1, 365);
		File certificate = pki.file("cifrado.cer");
		// DER-encoded certificate file that rsaEncrypt reads.
		Files.write(certificate.toPath(), cipher.cert.getEncoded());
		// The matching private key in PKCS#12 under the PKI password, for rsaDecrypt.
		String p12 = TestPki.p12(pki.file("cifrado.p12"), "cifrado", cipher.keys.getPrivate(), pki.password, cipher.cert);
		byte[] original = new byte[500];
		// The fixed seed 7 gives the same 500 bytes on every run.
		new Random(7).nextBytes(original);
		File plain = pki.file("plano.bin");
		Files.write(plain.toPath(), original);

		String encrypted = pki.file("plano.enc").getPath();
		String decrypted = pki.file("plano.dec").getPath();
		SignNetCipher.rsaEncrypt(plain.getPath(), certificate.getPath(), encrypted);
		SignNetCipher.rsaDecrypt(encrypted, decrypted, p12, pki.password);
		// Decrypting must restore the input byte for byte.
		assertArrayEquals(original, Files.readAllBytes(new File(decrypted).toPath()));

		File signing = pki.file("firma.cer");
		// The signer certificate carries digitalSignature and nonRepudiation but not
		// dataEncipherment, so rsaEncrypt must refuse it with InvalidKeyUsageException.
		Files.write(signing.toPath(), pki.signer.cert.getEncoded());
		try {
			SignNetCipher.rsaEncrypt(plain.getPath(), signing.getPath(), pki.file("no.enc").getPath());
			fail("a signing certificate does not encrypt");
		} catch (InvalidKeyUsageException expected) {
		}
		try {
			// A missing input file comes back as an exception with a fixed generic message.
			SignNetCipher.rsaEncrypt(pki.file("no-existe.bin").getPath(), certificate.getPath(), pki.file("nada.enc").getPath());
			fail("a missing file is not encrypted");
		} catch (Exception expected) {
			assertEquals("Error al cifrar el archivo.", expected.getMessage());
		}
	}
}
