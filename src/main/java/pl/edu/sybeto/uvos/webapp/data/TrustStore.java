package pl.edu.sybeto.uvos.webapp.data;

import java.security.cert.TrustAnchor;
import java.util.Set;

/**
 * Source of the CA certificates that uploaded identity certificates must chain to.
 */
public interface TrustStore
{
	
	/**	
	 * @return set of trusted CA certificates to be used as trust anchors.
	 */
	public Set<TrustAnchor> getTrustAnchors();
}
