package pl.edu.sybeto.uvos.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.security.auth.x500.X500Principal;

import pl.edu.sybeto.pnpca.ws.client.PnPCAClient;
import pl.edu.sybeto.unicore.uvos.api.VOApplication;
import pl.edu.sybeto.unicore.uvos.server.StandInVOServer;

/** The jobs through HTTP, against the stand-in VO server hosting the packaged webapp. */
public class RegistrationIT {
	/**
	 * Action paths read from the pages are appended to this, so they must be absolute paths on
	 * this host.
	 */
	private static final String BASE = "http://localhost:18080";
	/**
	 * Static and shared by all tests, so applications pile up across tests, and lastApplication is
	 * correct only straight after a successful upload.
	 */
	private static StandInVOServer server;
	/**
	 * JUnit 4 makes a new instance for each test method, so each test starts with a fresh client
	 * and no cookies.
	 */
	private final HttpClient client = new HttpClient();
	private String page;

	/**
	 * The path to the properties file is relative, so the tests must run from the directory that
	 * holds stubs/sample.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInVOServer.start("stubs/sample/server.properties");
	}

	/**
	 * Follows redirects by hand, so a POST and a GET behave alike: each 302 leads to a GET of its
	 * Location, and any other status, errors included, stores and returns the body.
	 */
	private String run(HttpMethodBase method) throws Exception {
		method.setFollowRedirects(false);
		// Recurses until a response is not a redirect, so a POST, a redirect and a GET end on the
		// rendered page.
		if (client.executeMethod(method) == 302)
			return run(new GetMethod(method.getResponseHeader("Location").getValue()));
		page = method.getResponseBodyAsString();
		return page;
	}

	/**
	 * The id goes in unencoded; the tests pass "x" and "9" to reach the error page.
	 */
	private String open(String formId) throws Exception {
		return run(new GetMethod(BASE + "/app/register?formId=" + formId));
	}

	/**
	 * Returns the first capture group of the first match in the current page, for example /app/x
	 * from action="/app/x". When nothing matches, the test fails and shows the whole page.
	 */
	private String found(String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** Submits the application step with the given name=value pairs. */
	private String submit(String... fields) throws Exception {
		PostMethod post = new PostMethod(BASE + found("action=\"([^\"]+)\""));
		// Spring Web Flow reads the event name from the part after _eventId_, so the value x does
		// not matter.
		post.addParameter("_eventId_submit", "x");
		// Splits at the first '=': "email=" gives an empty value, later '=' signs stay in the
		// value, and a field without '=' throws.
		for (String field : fields)
			post.addParameter(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		return run(post);
	}

	/** Opens a form and passes its application step to reach the identity step. */
	private void toIdentityStep(String formId, String... fields) throws Exception {
		open(formId);
		// "your identity" appears only on the identity page, so a rejected application step fails
		// here.
		assertTrue(submit(fields).contains("your identity"));
	}

	/** Submits the identity step as its page does (the hidden identity type included) with these parts. */
	private String upload(Part... parts) throws Exception {
		// The action and the hidden identityType are read from the current page before run
		// replaces it.
		PostMethod post = new PostMethod(BASE + found("action=\"([^\"]+)\""));
		List<Part> all = new ArrayList<Part>(Arrays.asList(parts));
		all.add(new StringPart("_eventId_submit", "x"));
		all.add(new StringPart("identityType", found("name=\"identityType\" value=\"([^\"]*)\"")));
		// Multipart is needed because the identity step takes file uploads; the test's own parts
		// come first, then the event and identityType.
		post.setRequestEntity(new MultipartRequestEntity(all.toArray(new Part[all.size()]), post.getParams()));
		return run(post);
	}

	private static Part file(String name, byte[] content) {
		// Every part gets the file name file.pem; only the part name selects the form field.
		return new FilePart(name, new ByteArrayPartSource("file.pem", content));
	}

	private static byte[] sample(String name) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/sample", name));
	}

	/** A PEM certificate request for CN=Carol Tester; broken, its signature does not verify. */
	private static byte[] csr(boolean broken) throws Exception {
		// Each call makes a fresh key pair, so no two requests share a key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		byte[] der = new PKCS10CertificationRequest("SHA256withRSA", new X500Principal("CN=Carol Tester"),
				keys.getPublic(), null, keys.getPrivate(), null).getEncoded();
		if (broken)
			der[der.length - 1] ^= 1;
		// The MIME encoder wraps lines at 76 characters with CRLF, which PEM readers accept.
		return ("-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END CERTIFICATE REQUEST-----\n").getBytes("US-ASCII");
	}

	private VOApplication lastApplication() {
		// Throws if the server has recorded no application yet.
		return server.getApplications().get(server.getApplications().size() - 1);
	}

	@Test
	public void opensAFormWithItsChoices() throws Exception {
		open("1");
		for (String shown : new String[] {"Physics VO", "Computing resources for physicists.", "research only", "/physics",
				">DN<", ">EMAIL<", ">X509CERT<", "/physics/theory", "cluster [big, small]", "I wish to submit a CSR"})
			assertTrue(shown, page.contains(shown));
		open("2");
		assertTrue(page.contains("Biology lab group"));
		// Form 2 offers no extra groups, no extra attributes and no email format.
		assertFalse(page.contains("additionalGroups") || page.contains("additionalAttrs") || page.contains(">EMAIL<"));
	}

	@Test
	public void showsTheErrorPage() throws Exception {
		// The replace puts a newline between the h1 and p elements, as the error page renders
		// them.
		assertTrue(open("x").contains("<h1>Error</h1><p>Wrong (not an integer) form id passed.</p>".replace("><", ">\n<")));
		assertTrue(open("9").contains("There is no form with id: 9"));
	}

	@Test
	public void applicationStepGoesOnToTheChosenFormat() throws Exception {
		toIdentityStep("1", "accepted=acceptedId", "idFormat=1");
		assertTrue(page.contains("(EMAIL)") && page.contains("passwd2"));
	}

	@Test
	public void applicationStepRules() throws Exception {
		open("1");
		assertTrue(submit("email=a@b").contains("You must choose an identity format"));
		assertTrue(submit("idFormat=0", "email=a@b").contains("You must accept the terms of VO."));
		assertTrue(submit("accepted=acceptedId", "idFormat=0", "email=a@").contains("Your email address is incorrect"));
		assertTrue(submit("idFormat=0", "email=").contains("You must enter an email address"));
		assertTrue(submit("idFormat=1", "isCSR=isCSR").contains("You must not ask for CSR when using an email"));
		// Form 2 has no agreement to accept.
		toIdentityStep("2", "idFormat=0", "email=a@b");
	}

	@Test
	public void identityStepTakesACertificate() throws Exception {
		toIdentityStep("1", "accepted=acceptedId", "idFormat=2", "email=alice@example.org");
		assertTrue(upload(file("idCert_file", sample("user.pem"))).contains("has been submitted"));
		// A certificate identity is stored as the uploaded PEM text, byte for byte.
		assertEquals(new String(sample("user.pem"), "US-ASCII"), lastApplication().getIdentity().getValue());
	}

	@Test
	public void identityChecks() throws Exception {
		toIdentityStep("1", "accepted=acceptedId", "idFormat=2", "email=a@b");
		assertTrue(upload().contains("The file was not uploaded"));
		// The 20 KiB of zero bytes must be over the upload limit.
		assertTrue(upload(file("idCert_file", new byte[20480])).contains("The uploaded file is too large"));
		assertTrue(upload(file("idCert_file", "no PEM".getBytes())).contains("not an X.509 certificate"));
		assertTrue(upload(file("idCert_file", sample("expired.pem"))).contains("Certificate is not valid"));
		assertTrue(upload(file("idCert_file", sample("user.pem")), file("caCert_file", "no PEM".getBytes()))
				.contains("not an X.509 certificate"));
		// Form 2 asks for certificate validation and says nothing of the user's CA.
		toIdentityStep("2", "idFormat=1", "email=a@b");
		assertTrue(upload(file("idCert_file", sample("other.pem"))).contains("Path does not chain with any of the trust anchors"));

		toIdentityStep("1", "accepted=acceptedId", "idFormat=1");
		// The passwords differ only in the case of the last letter.
		assertTrue(upload(new StringPart("email", "bob@example.org"), new StringPart("passwd1", "secret"),
				new StringPart("passwd2", "secreT")).contains("Passwords do not match"));

		toIdentityStep("1", "accepted=acceptedId", "idFormat=0", "email=a@b", "isCSR=isCSR");
		// Once a CSR is chosen, a certificate file is refused as a request.
		assertTrue(upload(file("idCert_file", sample("user.pem"))).contains("Invalid CSR (must be in PEM format)."));

		toIdentityStep("1", "accepted=acceptedId", "idFormat=0", "email=a@b");
		assertTrue(upload(file("idCert_file", sample("user.pem"))).contains("has been submitted"));
		// Format 0 on form 1 stores the certificate's subject DN, not the PEM text.
		assertEquals("CN=Alice Tester,O=VO Test", lastApplication().getIdentity().getValue());
	}

	@Test
	public void submitsTheApplication() throws Exception {
		toIdentityStep("1", "accepted=acceptedId", "idFormat=1", "additionalGroups=1", "additionalAttrs=0",
				"institution=Uni", "notes=Hello", "phone=123");
		assertTrue(upload(new StringPart("email", "bob@example.org"), new StringPart("passwd1", "secret"),
				new StringPart("passwd2", "secret"), file("caCert_file", sample("user.pem"))).contains("has been submitted"));
		VOApplication application = lastApplication();
		assertEquals("bob@example.org", application.getIdentity().getValue());
		assertEquals("secret", application.getIdentity().getAuthnData());
		assertEquals("bob@example.org", application.getContactEmail());
		String requests = application.getRequests();
		for (String requested : new String[] {"<path>/physics/lab</path>", "<name>role</name>", "<CACertificate>-----BEGIN CERTIFICATE",
				"<institution>Uni</institution>", "<notes>Hello</notes>", "<phone>123</phone>"})
			assertTrue(requests, requests.contains(requested));
		assertFalse(requests.contains("theory") || requests.contains("cluster"));
	}

	@Test
	public void forcedSelectionRequestsAllListed() throws Exception {
		toIdentityStep("2", "idFormat=0", "email=a@b");
		// The DN is typed with a space after the comma and stored without it.
		assertTrue(upload(new StringPart("idDN", "CN=Bob Tester, O=VO Test")).contains("has been submitted"));
		assertEquals("CN=Bob Tester,O=VO Test", lastApplication().getIdentity().getValue());
		// Form 2 requests its listed group and attribute even though none were ticked.
		assertTrue(lastApplication().getRequests().contains("<path>/biology/lab/staff</path>"));
		assertTrue(lastApplication().getRequests().contains("<name>lab</name>"));
	}

	@Test
	public void sendsACSRToTheHttpsCA() throws Exception {
		toIdentityStep("1", "accepted=acceptedId", "idFormat=0", "email=carol@example.org", "isCSR=isCSR");
		assertTrue(upload(file("idCert_file", csr(false))).contains("has been submitted"));
		assertTrue(lastApplication().isCSR());
		assertTrue(lastApplication().getIdentity().getValue().startsWith("-----BEGIN CERTIFICATE REQUEST-----"));

		toIdentityStep("1", "accepted=acceptedId", "idFormat=0", "email=carol@example.org", "isCSR=isCSR");
		// The CA's warning is embedded as returned, followed by the CA's host and port.
		assertTrue(upload(file("idCert_file", csr(true))).contains("It seems that CA rejected your CSR. The reason is: "
				+ "<p class=\"warning\">The request's signature does not match its public key</p> (CA: localhost:18443)"));

		toIdentityStep("3", "idFormat=0", "email=carol@example.org", "isCSR=isCSR");
		// Form 3 names a CA that cannot be reached, so the upload fails on the connection, not on
		// the request.
		assertTrue(upload(file("idCert_file", csr(false))).contains("Failed to connect to the CA. Details are: "));
	}

	@Test
	public void sendsACSRToTheWebServiceCA() throws Exception {
		toIdentityStep("2", "idFormat=0", "email=carol@example.org", "isCSR=isCSR");
		assertTrue(upload(file("idCert_file", csr(false))).contains("has been submitted"));
		// The webapp's call filled this static list in the same JVM; entries read "subject,
		// email".
		assertTrue(PnPCAClient.Service.ACCEPTED.contains("CN=Carol Tester, carol@example.org"));

		toIdentityStep("2", "idFormat=0", "email=carol@example.org", "isCSR=isCSR");
		assertTrue(upload(file("idCert_file", csr(true))).contains("It seems that CA rejected your CSR. The reason is: "
				+ "The request's signature does not match its public key"));
	}
}
