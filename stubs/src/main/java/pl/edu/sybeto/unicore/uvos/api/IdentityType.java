package pl.edu.sybeto.unicore.uvos.api;

/** Stand-in for the VO server's identity types; a name ends with its short form after a colon. */
public enum IdentityType {
	DN, EMAIL, X509CERT;

	public String getName() {
		return "vo:identity:" + name();
	}
}
