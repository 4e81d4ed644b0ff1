/*
 * STAND-IN (stubs/): a small RFC 3161 time-stamp server for tests and tries on this machine, in place
 * of the time-stamp services the library asks in production. It is not part of the library.
 */
package bravivex.signnet.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers a POSTed application/timestamp-query with an application/timestamp-reply signed with the
 * key and certificate of a PKCS#12 file. Any path is served, and a request sent to it as an HTTP
 * proxy (absolute URL in the request line) is answered the same way.
 * By hand: java -cp ... bravivex.signnet.stubs.TimeStampServer tsa.p12 password port
 */
public class TimeStampServer {

	private final HttpServer server;
	private final TimeStampResponseGenerator responseGenerator;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public TimeStampServer(String pkcs12Path, char[] password, int port) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pkcs12Path)) {
			keyStore.load(in, password);
		}
		String alias = keyStore.aliases().nextElement();
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
		X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", key, cert),
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.toLowerCase().startsWith("application/timestamp-query")) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			TimeStampRequest request = new TimeStampRequest(body.toByteArray());
			byte[] reply = responseGenerator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		} catch (Exception e) {
			// Here a request that cannot be parsed or answered gets a bare HTTP 500 with no body,
			// whereas an RFC 3161 service answers with a time-stamp reply whose status is a
			// rejection.
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/tsa";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		TimeStampServer server = new TimeStampServer(args[0], args[1].toCharArray(), Integer.parseInt(args[2]));
		server.start();
		System.out.println("Time-stamp stand-in at " + server.getUrl());
	}
}
