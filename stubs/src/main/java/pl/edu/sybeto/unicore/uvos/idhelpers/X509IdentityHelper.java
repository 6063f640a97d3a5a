package pl.edu.sybeto.unicore.uvos.idhelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;

import pl.edu.sybeto.unicore.uvos.api.Identity;
import pl.edu.sybeto.unicore.uvos.api.exceptions.InvalidValueException;

/** Stand-in for the VO server's helper for X.509 identities in PEM. */
public class X509IdentityHelper {
	private final X509Certificate certificate;

	public X509IdentityHelper(Identity identity) throws InvalidValueException {
		try {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(identity.getValue().getBytes("US-ASCII")));
		} catch (Exception e) {
			throw new InvalidValueException("The identity is not an X.509 certificate in PEM format: " + e.getMessage());
		}
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/** Parses a PEM PKCS#10 request; its signature is not checked. */
	public static PKCS10CertificationRequest parseCSR(String pem) throws IOException {
		Object o = new PEMReader(new StringReader(pem)).readObject();
		if (!(o instanceof PKCS10CertificationRequest))
			throw new IOException("Not a PEM certificate request");
		return (PKCS10CertificationRequest) o;
	}
}
