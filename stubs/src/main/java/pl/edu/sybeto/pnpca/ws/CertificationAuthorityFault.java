package pl.edu.sybeto.pnpca.ws;

/** Stand-in for the CA web service's fault: the CA refused a request. */
public class CertificationAuthorityFault extends Exception {
	public CertificationAuthorityFault(String message) {
		super(message);
	}
}
