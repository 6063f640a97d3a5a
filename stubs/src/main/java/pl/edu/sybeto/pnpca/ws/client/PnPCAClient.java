package pl.edu.sybeto.pnpca.ws.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.edu.sybeto.pnpca.ws.CertificationAuthorityFault;
import pl.edu.sybeto.unicore.uvos.server.StandInCA;

/**
 * Stand-in for the CA web-service client. Its service does the CA's part in this process: it
 * checks the request as a CA does, then keeps and prints it, or refuses it with the reason.
 */
public class PnPCAClient {
	private final Service service;

	public PnPCAClient(String url) throws MalformedURLException {
		service = new Service(new URL(url));
	}

	public Service getService() {
		return service;
	}

	public static class Service {
		/** The requests that the CA accepted, as "subject, email". */
		public static final List<String> ACCEPTED = Collections.synchronizedList(new ArrayList<String>());
		private final URL url;

		Service(URL url) {
			this.url = url;
		}

		public void sumbmitCertificateRequest(byte[] csr, String profile, String comment, String email)
				throws CertificationAuthorityFault {
			String subject;
			try {
				subject = StandInCA.checkRequest(new String(csr, "US-ASCII"));
			} catch (Exception e) {
				throw new CertificationAuthorityFault(e.getMessage());
			}
			ACCEPTED.add(subject + ", " + email);
			System.out.println("CA " + url + " accepted a request for " + subject + ", email " + email);
		}
	}
}
