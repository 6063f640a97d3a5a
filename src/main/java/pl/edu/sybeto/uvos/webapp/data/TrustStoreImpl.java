/*
 * Loads the trusted CA certificates used to validate user certificates. The constructor reads the
 * truststore location, password and type from the container's configuration, with defaults, loads
 * the keystore and turns each certificate entry into a trust anchor. Any failure is logged, and
 * the anchor set is left null or partly filled.
 */
package pl.edu.sybeto.uvos.webapp.data;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.picocontainer.PicoContainer;

import pl.edu.sybeto.unicore.uvos.util.Configuration;

public class TrustStoreImpl implements TrustStore
{
	private Set<TrustAnchor> taSet;
	
	private static final Logger log = Logger.getLogger(TrustStoreImpl.class);

	public TrustStoreImpl()
	{
		PicoContainer pico = PicoAccessor.getPico();
		// Without a container taSet stays null.
		if (pico == null)
			return;
		
		Configuration conf = pico.getComponent(Configuration.class);
		String passwd = conf.getAsString("uvos.server.https.truststorePasswd", "the!server", null);
		String truststoreFile = conf.getAsString("uvos.server.https.truststore", "conf/certs/dummyServerTruststore.jks", null);
		String type = conf.getAsString("uvos.server.https.truststoreType", "JKS", null);

		try
		{
			KeyStore truststore = KeyStore.getInstance(type);
			// try-with-resources closes the file even when loading fails.
			try (InputStream in = new BufferedInputStream(new FileInputStream(truststoreFile))) {
				truststore.load(in, passwd.toCharArray());
			}
			
			taSet = new HashSet<TrustAnchor>();
			Enumeration<String> aliases = truststore.aliases();
			while (aliases.hasMoreElements()) 
			{
				String alias = aliases.nextElement();
				// Key entries are skipped; only plain certificate entries become anchors.
				if (truststore.isCertificateEntry(alias))
				{
					// Null name constraints mean the anchor places no naming limits on the path.
					taSet.add(new TrustAnchor((X509Certificate)truststore.getCertificate(alias), null));
				}
			}
		} catch (Exception e)
		{
			// If loading failed, taSet is still null; if a later entry failed, it keeps the
			// anchors added before it.
			log.fatal("Can't initialize the list of trusted CAs for web registration module!", e);
		}
	}

	@Override
	public Set<TrustAnchor> getTrustAnchors() 
	{
		return taSet;
	}
}
