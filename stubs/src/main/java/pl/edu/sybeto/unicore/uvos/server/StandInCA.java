package pl.edu.sybeto.unicore.uvos.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.mortbay.util.IO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import pl.edu.sybeto.unicore.uvos.idhelpers.X509IdentityHelper;

/**
 * Stand-in for a CA that takes certificate requests over the older HTTPS form protocol: a
 * multipart POST to /requestsend.html whose part "request" holds the PEM request. It answers with a
 * page whose content div says that the request was received, or holds a warning with the reason.
 */
public class StandInCA implements HttpHandler {
	public static HttpsServer start(int port, String keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/requestsend.html", new StandInCA());
		server.start();
		return server;
	}

	/** Checks a request as a CA does and returns its subject, or throws with the reason. */
	public static String checkRequest(String pem) throws IOException, GeneralSecurityException {
		PKCS10CertificationRequest csr = X509IdentityHelper.parseCSR(pem);
		if (!csr.verify((String) null))
			throw new GeneralSecurityException("The request's signature does not match its public key");
		return csr.getCertificationRequestInfo().getSubject().toString();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String request = "";
		for (String part : IO.toString(exchange.getRequestBody(), "ISO-8859-1").split(Pattern.quote(boundary)))
			if (part.contains("name=\"request\""))
				request = part.substring(part.indexOf("\r\n\r\n") + 4, part.lastIndexOf("\r\n"));
		String content;
		try {
			String subject = checkRequest(request);
			System.out.println("HTTPS CA accepted a request for " + subject);
			content = "Your request for " + subject + " was received.";
		} catch (Exception e) {
			content = "<p class=\"warning\">" + e.getMessage() + "</p>";
		}
		byte[] page = ("<html><body><div class=\"content\">" + content + "</div></body></html>").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, page.length);
		exchange.getResponseBody().write(page);
		exchange.close();
	}
}
