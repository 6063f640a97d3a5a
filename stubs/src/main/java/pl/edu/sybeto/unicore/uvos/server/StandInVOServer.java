package pl.edu.sybeto.unicore.uvos.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.webapp.WebAppContext;
import org.picocontainer.DefaultPicoContainer;

import pl.edu.sybeto.unicore.uvos.api.Group;
import pl.edu.sybeto.unicore.uvos.api.VOApplication;
import pl.edu.sybeto.unicore.uvos.api.VOApplicationForm;
import pl.edu.sybeto.unicore.uvos.engine.api.VOApplicationInterface;
import pl.edu.sybeto.unicore.uvos.util.Configuration;

/**
 * Stand-in for the VO server that hosts the registration module. It reads one properties file,
 * keeps the application forms it names and the applications it receives in memory, starts the
 * HTTPS CA stand-in, and serves the exploded war in Jetty 6 with a PicoContainer holding itself
 * and the configuration in the context attribute uvos.container.ref.
 */
public class StandInVOServer implements VOApplicationInterface {
	private final List<VOApplicationForm> forms = new ArrayList<VOApplicationForm>();
	private final List<VOApplication> applications = Collections.synchronizedList(new ArrayList<VOApplication>());
	private Server jetty;

	public static void main(String[] args) throws Exception {
		start(args[0]).jetty.join();
	}

	public static StandInVOServer start(String propertiesFile) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(propertiesFile)) {
			p.load(in);
		}
		StandInVOServer vo = new StandInVOServer();
		for (int i = 1; p.getProperty("form." + i + ".name") != null; i++) {
			String f = "form." + i + ".";
			String constraints = new String(Files.readAllBytes(Paths.get(p.getProperty(f + "constraints"))), "UTF-8");
			vo.forms.add(new VOApplicationForm(i, p.getProperty(f + "name"), p.getProperty(f + "description", ""),
					p.getProperty(f + "agreement", ""), new Group(p.getProperty(f + "baseGroup", "/")), constraints));
		}

		// The JVM trusts the CAs of the server's truststore, the HTTPS CA stand-in's among them.
		System.setProperty("javax.net.ssl.trustStore", p.getProperty("uvos.server.https.truststore"));
		System.setProperty("javax.net.ssl.trustStorePassword", p.getProperty("uvos.server.https.truststorePasswd"));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, null, null);
		SSLContext.setDefault(ssl);
		StandInCA.start(Integer.parseInt(p.getProperty("ca.port")), p.getProperty("ca.keystore"),
				p.getProperty("ca.keystorePasswd"));

		DefaultPicoContainer pico = new DefaultPicoContainer();
		pico.addComponent(VOApplicationInterface.class, vo);
		pico.addComponent(Configuration.class, new Configuration(p));
		vo.jetty = new Server(Integer.parseInt(p.getProperty("http.port")));
		WebAppContext webapp = new WebAppContext(p.getProperty("webapp"), "/");
		// The module reads its host's Jetty context (PicoAccessor), so no server class is hidden.
		webapp.setServerClasses(new String[0]);
		webapp.setAttribute("uvos.container.ref", pico);
		vo.jetty.setHandler(webapp);
		vo.jetty.start();
		return vo;
	}

	public List<VOApplication> getApplications() {
		return applications;
	}

	@Override
	public List<VOApplicationForm> getApplicationForms() {
		return forms;
	}

	@Override
	public void submitApplication(VOApplication a) {
		applications.add(a);
		System.out.println(("Application for form " + a.getFormId() + ": " + a.getIdentity().getType().getName() + " "
				+ a.getIdentity().getValue() + ", CSR " + a.isCSR() + ", contact " + a.getContactEmail() + ", requests "
				+ a.getRequests()).replaceAll("\\s*\n\\s*", " "));
	}
}
