package eu.unicore.security;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/** Stand-in for the security library's certificate checks: the validity dates. */
public class CertificateUtils {
	/** Checks the dates when checkValidity is set; logProblems is not used by our callers. */
	public static void verifyCertificate(X509Certificate cert, boolean checkValidity, boolean logProblems)
			throws CertificateExpiredException, CertificateNotYetValidException {
		if (checkValidity)
			cert.checkValidity();
	}
}
