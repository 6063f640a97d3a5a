/*
 * Builds and stores a VO membership application when the flow is submitted. doExecute reads the
 * form id, the two form-data beans and the "application" map that earlier flow steps left in flow
 * scope, then loads and parses the form's XML constraints. If the user asked for a CSR, it first
 * sends it to the CA named in the constraints, either through a PnP CA web-service client or by a
 * multipart HTTPS post whose reply page is scraped. Any CSR failure puts a message and the CA host
 * into flash scope and ends with the "failure" event. Otherwise the requested attributes, groups
 * and contact details go into an XML document that is stored with the application.
 */
package pl.edu.sybeto.uvos.webapp.actions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.xmlbeans.XmlException;
import org.codehaus.xfire.XFireRuntimeException;

import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import pl.edu.sybeto.pnpca.ws.CertificationAuthorityFault;
import pl.edu.sybeto.pnpca.ws.client.PnPCAClient;
import pl.edu.sybeto.unicore.uvos.api.Identity;
import pl.edu.sybeto.unicore.uvos.api.IdentityType;
import pl.edu.sybeto.unicore.uvos.api.VOApplication;
import pl.edu.sybeto.unicore.uvos.api.VOApplicationForm;
import pl.edu.sybeto.unicore.uvos.api.exceptions.InternalException;
import pl.edu.sybeto.uvos.webapp.actions.appform.AppFormData;
import pl.edu.sybeto.uvos.webapp.actions.idform.IdFormData;
import pl.edu.sybeto.uvos.webapp.data.DataStore;

import xmlbeans.pl.edu.icm.uvos.internal.AttributeXType;
import xmlbeans.pl.edu.icm.uvos.internal.GroupXType;
import xmlbeans.pl.edu.icm.uvos.internal.app.CAAddressType;
import xmlbeans.pl.edu.icm.uvos.internal.app.VOApplicationFormConstraintsType;
import xmlbeans.pl.edu.icm.uvos.internal.app.VOApplicationRequestsDocument;
import xmlbeans.pl.edu.icm.uvos.internal.app.VOApplicationRequestsType;

public class SubmitAction extends AbstractAction {
	/**
	 * Used both to load the application form and to save the finished application.
	 */
	private DataStore dao;
	
	public SubmitAction(DataStore dao) {
		this.dao = dao;
	}
	
	/**
	 * Needs the flow-scope entries "formId" (an integer string), "application", "app1FormData" and
	 * "app2FormData"; a non-numeric id makes Integer.parseInt throw before anything is read.
	 */
	protected Event doExecute(RequestContext context) throws Exception {
		MutableAttributeMap scope = context.getFlowScope();
		String idS = (String)scope.get("formId");
		int id = Integer.parseInt(idS);
		
		Map<String,Object> appMap = (Map<String,Object>)scope.get("application");
		IdFormData idFormData = (IdFormData)scope.get("app2FormData");
		AppFormData appFormData = (AppFormData)scope.get("app1FormData");
		
		boolean isCSR = false;
		// The CSR choice is a checkbox list, so any entry at all means the user asked for a CSR.
		if (appFormData.getIsCSR() != null && appFormData.getIsCSR().size() > 0) {
			isCSR = true;
		}

		VOApplicationForm voForm = dao.getApplicationFormById(id);
		VOApplicationFormConstraintsType constraints;
		try {
			// The constraints are stored as XML text; a parse failure becomes an
			// InternalException, and the parser's own message is not carried over.
			constraints = VOApplicationFormConstraintsType.Factory.parse(voForm.getConstraints());
		} catch (XmlException e) {
			throw new InternalException("VO application form's constraints are invalid");
		}
		
		// The email from the application page wins; the identity page's email is used only when
		// the first is null or empty.
		String contactEmail = appFormData.getEmail();
		if (contactEmail == null || contactEmail.equals("")) {
			contactEmail = idFormData.getEmail();
		}

		if (isCSR) {
			// The allowCSR element gives both the CA address and whether to use the PnP CA client
			// or the plain HTTPS post.
			CAAddressType caaddr = constraints.getAllowCSR();
			try {
				if (caaddr.getNewPnPCA()) {
					processCSR4NewPnPCA(idFormData.getIdCert(), caaddr.getAddress(), contactEmail);
				} else {
					processCSR(idFormData.getIdCert(),caaddr.getAddress());
				}
			} catch (HTTPConnectionException e) {
				MutableAttributeMap flash = context.getFlashScope();
				flash.put("csrFailure", "Connection to CA failed. The reason is: " + e.getContents());
				flash.put("caHost", caaddr.getAddress());
				return result("failure");
			} catch (CSRRejectedException e) {
				MutableAttributeMap flash = context.getFlashScope();
				flash.put("csrFailure", "It seems that CA rejected your CSR. The reason is: " + e.getContents());
				flash.put("caHost", caaddr.getAddress());
				return result("failure");
			} catch (ParseException e) {
				MutableAttributeMap flash = context.getFlashScope();
				// Here the CA answered with status 200, but its page lacked the expected markup,
				// so whether the request was accepted is unknown.
				flash.put("csrFailure", "Failed to parse the response from the CA. It may even happen that the request was accepted. Parsing failed on: " + e.getMessage());
				flash.put("caHost", caaddr.getAddress());
				return result("failure");
			} catch (Exception e) {
				MutableAttributeMap flash = context.getFlashScope();
				flash.put("csrFailure", "Failed to connect to the CA. Details are: " + e);
				flash.put("caHost", caaddr.getAddress());
				return result("failure");
			}
		}
		
		// "selectedFormat" holds the full format name set by SelectedFormAction.postprocessData.
		// DN and EMAIL are matched by name, and any other value is treated as an X.509
		// certificate. With a CSR, the DN identity carries the certificate field's text rather
		// than the typed DN.
		String format = (String)appMap.get("selectedFormat");
		Identity identity;
		if (format.equals(IdentityType.DN.getName())) {
			identity = new Identity(IdentityType.DN, isCSR ? idFormData.getIdCert() : idFormData.getIdDN());
		} else if (format.equals(IdentityType.EMAIL.getName())) {
			identity = new Identity(IdentityType.EMAIL, idFormData.getEmail());
			// For email identities, the password from the identity page becomes the authentication
			// data.
			identity.setAuthnData(idFormData.getPasswd1());
		} else {
			identity = new Identity(IdentityType.X509CERT, idFormData.getIdCert());
		}
		
		VOApplicationRequestsDocument xmlDoc = VOApplicationRequestsDocument.Factory.newInstance();
		VOApplicationRequestsType xml = xmlDoc.addNewVOApplicationRequests();
		
		// When attribute selection is not forced, only ticked attributes are requested. Each code
		// is an index key built by SelectedFormAction.setupData; for example, "2" picks the third
		// attributesSelection entry. When selection is forced, the whole list is requested.
		if (!constraints.getForceAttributeSelection()) {
			List<String> extraAttrs = appFormData.getAdditionalAttrs();
			List<AttributeXType> attrsList = new ArrayList<AttributeXType>();
			// A null list leaves the requested attributes unset, while an empty list sets an empty
			// array.
			if (extraAttrs != null) {
				for (String code: extraAttrs) {
					int i = Integer.parseInt(code);
					attrsList.add(constraints.getAttributesSelectionArray(i));
				}
				AttributeXType[] attrsArray = attrsList.toArray(new AttributeXType[attrsList.size()]);
				xml.setRequestedAttributesArray(attrsArray);
			}
		} else {
			if (constraints.getAttributesSelectionArray() != null && constraints.getAttributesSelectionArray().length > 0) {
				xml.setRequestedAttributesArray(constraints.getAttributesSelectionArray());
			}
		}
		
		// Groups follow the same rules as attributes, with codes indexing the subgroupsSelection
		// array.
		if (!constraints.getForceGroupSelection()) {
			List<String> extraGroups = appFormData.getAdditionalGroups();
			List<GroupXType> groupsList = new ArrayList<GroupXType>();
			if (extraGroups != null) {
				for (String code: extraGroups) {
					int i = Integer.parseInt(code);
					groupsList.add(constraints.getSubgroupsSelectionArray(i));
				}
				GroupXType[] groupsArray = groupsList.toArray(new GroupXType[groupsList.size()]);
				xml.setRequestedSubgroupsArray(groupsArray);
			}
		} else {
			if (constraints.getSubgroupsSelectionArray() != null && constraints.getSubgroupsSelectionArray().length > 0) {
				xml.setRequestedSubgroupsArray(constraints.getSubgroupsSelectionArray());
			}
			
		}
		// Optional fields are copied only when non-null, so empty strings are still written into
		// the XML.
		if (idFormData.getCaCert() != null) {
			xml.setCACertificate(idFormData.getCaCert());
		}
		if (appFormData.getInstitution() != null) {
			xml.setInstitution(appFormData.getInstitution());
		}
		if (appFormData.getNotes() != null) {
			xml.setNotes(appFormData.getNotes());
		}
		if (appFormData.getPhone() != null) {
			xml.setPhone(appFormData.getPhone());
		}
		
		// This point is reached only after any CSR step has succeeded, so a failed CSR stores
		// nothing; the requests document travels as its XML text.
		VOApplication application = new VOApplication(-1,id,identity, isCSR, contactEmail, xml.xmlText(), null);
		dao.submitApplication(application);
		
		return success();
	}

	 /**
	  * Sends the CSR bytes in the platform default charset along with the contact email, passing
	  * empty strings for the other two arguments. A CA fault becomes a CSRRejectedException
	  * carrying the fault message, and an XFireRuntimeException is also reported as a rejection.
	  */
	 private void processCSR4NewPnPCA(String csr, String pnpCAUrl, String email) throws CSRRejectedException, MalformedURLException {
		PnPCAClient pnpClient = new  PnPCAClient(pnpCAUrl);
		try {
			pnpClient.getService().sumbmitCertificateRequest(csr.getBytes(), "", "", email);
		} catch (CertificationAuthorityFault e) {
			throw new CSRRejectedException(e.getMessage());
		} catch (XFireRuntimeException e) {
			throw new CSRRejectedException("Can't submit a CSR. Propably PnP CA version is beta1 which is unsupported.");
		}
	}

	/**
	 * Posts the CSR as a multipart form to requestsend.html on the CA host. Only a 200 reply is
	 * examined, and any other status becomes an HTTPConnectionException with the status text. A
	 * 200 page counts as accepted unless its content div holds a warning class.
	 */
	private void processCSR(String csr, String caAddress) throws HttpException, IOException, ParseException, CSRRejectedException, HTTPConnectionException  {
		// Registers the "myhttps" scheme in the global protocol registry on every call, replacing
		// any earlier entry; 8443 is used when caAddress has no port.
		Protocol.registerProtocol("myhttps", new Protocol("myhttps",
				new SSLProtocolSocketFactory(), 8443));
		HttpClient client = new HttpClient();
		PostMethod filePost = new PostMethod("myhttps://" + caAddress + "/requestsend.html");

		ByteArrayPartSource baps = new ByteArrayPartSource("csr.pem", csr
				.getBytes());

		Part[] parts = { new FilePart("request", baps), new StringPart("certtype", "unicore_user")
		};
		filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost
				.getParams()));
		// The 7000 ms limit applies only to opening the connection.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(7000);
		int status = client.executeMethod(filePost);
		if (status == HttpStatus.SC_OK) {
			String resp = filePost.getResponseBodyAsString();
			String parsed = parse(resp);
			if (!isAccepted(parsed)) {
				throw new CSRRejectedException(parsed);
			}
		} else {
			throw new HTTPConnectionException(HttpStatus.getStatusText(status));
		}
	}

	// extracts the contents of the first content div from the CA's response page
	private String parse(String html) throws ParseException {
		String startEl = "<div class=\"content\">";
		String endEl = "</div>";
		// For example, '<div class="content">Done</div>' yields "Done". A nested div ends the
		// result at its first "</div>", and either missing marker throws a ParseException with
		// offset -1.
		int startIndex = html.indexOf(startEl);
		if (startIndex == -1) {
			throw new ParseException("No content element found", -1);
		}
		html = html.substring(startIndex + startEl.length());
		int endIndex = html.indexOf(endEl);
		if (endIndex == -1) {
			throw new ParseException("Can't find the end of content element",
					-1);
		}
		html = html.substring(0, endIndex);
		return html;
	}

	private boolean isAccepted(String html) {
		// Rejection is detected purely by text: any class="warning" inside the extracted content
		// counts as a rejection.
		return !html.contains("class=\"warning\"");
	}

	/**
	 * Carries the CA's explanation in contents rather than in the Exception message, so getMessage
	 * returns null and callers use getContents.
	 */
	private static class CSRRejectedException extends Exception {
		private String contents;

		public CSRRejectedException(String contents) {
			this.contents = contents;
		}

		public String getContents() {
			return contents;
		}
	}

	/**
	 * Here contents holds the HTTP status text; for example, status 404 gives "Not Found".
	 */
	private static class HTTPConnectionException extends Exception {
		private String contents;

		public HTTPConnectionException(String contents) {
			this.contents = contents;
		}

		public String getContents() {
			return contents;
		}
	}


}
