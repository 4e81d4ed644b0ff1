/*
 * STAND-IN (stubs/): the "Windows-MY" keystore of the Windows certificate store, which this machine
 * lacks. It serves the entries of a PKCS#12 file named by the system properties
 * signnet.windowsmy.file and signnet.windowsmy.password and, like the Windows store, asks no
 * password on load or getKey. Tests register it with Security.addProvider.
 */
package bravivex.signnet.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsMyProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsMyProvider() {
		super("SignnetWindowsMyStandIn", 1.0, "Windows-MY keystore stand-in");
		put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
	}

	public static class WindowsMyKeyStore extends KeyStoreSpi {
		private KeyStore store;

		private static char[] password() {
			return System.getProperty("signnet.windowsmy.password", "").toCharArray();
		}

		@Override
		public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
			try (InputStream in = new FileInputStream(System.getProperty("signnet.windowsmy.file"))) {
				store = KeyStore.getInstance("PKCS12");
				store.load(in, password());
			} catch (java.io.IOException e) {
				throw e;
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] ignored) {
			try {
				return store.getKey(alias, password());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return store.getCertificateChain(alias);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			try {
				return store.getCertificate(alias);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return new Date();
		}

		@Override
		public Enumeration<String> engineAliases() {
			try {
				return store.aliases();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			try {
				return store.containsAlias(alias);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public int engineSize() {
			try {
				return store.size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			try {
				return store.isKeyEntry(alias);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			try {
				return store.isCertificateEntry(alias);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			try {
				return store.getCertificateAlias(cert);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			// Storing a key throws in this stub, unlike the Windows-MY keystore of the JDK's
			// SunMSCAPI provider, which writes the key entry into the Windows certificate store.
			throw new UnsupportedOperationException("read only");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("read only");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("read only");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			// Deleting an entry throws in this stub, whereas the SunMSCAPI Windows-MY keystore
			// removes the entry from the Windows certificate store.
			throw new UnsupportedOperationException("read only");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("read only");
		}
	}
}
