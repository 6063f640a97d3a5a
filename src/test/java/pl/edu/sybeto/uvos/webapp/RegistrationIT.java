package pl.edu.sybeto.uvos.webapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.edu.sybeto.unicore.uvos.server.StandInVOServer;

/** The jobs through HTTP, against the stand-in VO server hosting the packaged webapp. */
public class RegistrationIT {
	private static final String BASE = "http://localhost:18080";
	private static StandInVOServer server;
	private final HttpClient client = new HttpClient();
	private String page;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInVOServer.start("stubs/sample/server.properties");
	}

	private String run(HttpMethodBase method) throws Exception {
		method.setFollowRedirects(false);
		if (client.executeMethod(method) == 302)
			return run(new GetMethod(method.getResponseHeader("Location").getValue()));
		page = method.getResponseBodyAsString();
		return page;
	}

	private String open(String formId) throws Exception {
		return run(new GetMethod(BASE + "/app/register?formId=" + formId));
	}

	/** Submits the page's form with the given name=value pairs. */
	private String submit(String... fields) throws Exception {
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
		assertTrue(page, action.find());
		PostMethod post = new PostMethod(BASE + action.group(1));
		post.addParameter("_eventId_submit", "x");
		for (String field : fields)
			post.addParameter(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		return run(post);
	}

	@Test
	public void opensAFormWithItsChoices() throws Exception {
		open("1");
		for (String shown : new String[] {"Physics VO", "Computing resources for physicists.", "research only", "/physics",
				">DN<", ">EMAIL<", ">X509CERT<", "/physics/theory", "cluster [big, small]", "I wish to submit a CSR"})
			assertTrue(shown, page.contains(shown));
		open("2");
		assertTrue(page.contains("Biology lab group"));
		assertFalse(page.contains("additionalGroups") || page.contains("additionalAttrs") || page.contains(">EMAIL<"));
	}

	@Test
	public void showsTheErrorPage() throws Exception {
		assertTrue(open("x").contains("<h1>Error</h1><p>Wrong (not an integer) form id passed.</p>".replace("><", ">\n<")));
		assertTrue(open("9").contains("There is no form with id: 9"));
	}
}
