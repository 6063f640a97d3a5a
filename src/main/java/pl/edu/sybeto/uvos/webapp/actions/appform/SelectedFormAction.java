/*
 * Prepares and checks the first page of the application flow. setupData loads the chosen form,
 * parses its XML constraints and stores a "form" map in flow scope, along with a
 * "disableCertificateCheck" flag. The map holds display texts, checkbox labels and index-keyed
 * maps of allowed identity formats, optional groups and optional attributes. doValidate and
 * postprocessData read that map back, so setupData must run first. The user's choices arrive as
 * index keys, which validation checks and postprocessData turns into an "application" map holding
 * the full and short format names.
 */
package pl.edu.sybeto.uvos.webapp.actions.appform;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.springframework.validation.Errors;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import pl.edu.sybeto.unicore.uvos.api.Attribute;
import pl.edu.sybeto.unicore.uvos.api.Group;
import pl.edu.sybeto.unicore.uvos.api.IdentityType;
import pl.edu.sybeto.unicore.uvos.api.VOApplicationForm;
import pl.edu.sybeto.unicore.uvos.api.exceptions.InternalException;
import pl.edu.sybeto.unicore.uvos.wsapi.xmlbeans.XMLBeansMapper;
import pl.edu.sybeto.uvos.webapp.data.DataStore;

import xmlbeans.pl.edu.icm.uvos.internal.AttributeXType;
import xmlbeans.pl.edu.icm.uvos.internal.GroupXType;
import xmlbeans.pl.edu.icm.uvos.internal.app.VOApplicationFormConstraintsType;

public class SelectedFormAction extends FormAction {
	/**
	 * Used when the constraints list no identity formats; the array order sets the index keys, so
	 * DN becomes "0".
	 */
	public static String[] DEFAULT_ID_TYPES = new String[] {IdentityType.DN.getName(),IdentityType.EMAIL.getName(), IdentityType.X509CERT.getName()};
	private DataStore dao;
	
	private static final String KEY_ALLOWED_FORMATS= "allowedIdFormats";
	private static final String KEY_AGREEMENT= "agreement";
	
	public SelectedFormAction(DataStore dao) {
		this.dao = dao;
	}
	
	public Event setupData(RequestContext context) throws InternalException, pl.edu.sybeto.unicore.uvos.api.exceptions.SecurityException, XmlException {
		MutableAttributeMap scope = context.getFlowScope();
		String idRaw = (String)scope.get("formId");
		VOApplicationForm form;
		// A null id and a non-integer id both end as an InternalException, each with its own
		// message.
		if (idRaw == null) {
			throw new InternalException("Wrong (empty) form id passed.");
		}
		try {
			int id = Integer.parseInt(idRaw);
			form = dao.getApplicationFormById(id);
		} catch (NumberFormatException e) {
			throw new InternalException("Wrong (not an integer) form id passed.");
		}
		
		Map<String,Object> selectedF = new HashMap<String,Object>();
		VOApplicationFormConstraintsType constraints;
		try {
			constraints = VOApplicationFormConstraintsType.Factory.parse(form.getConstraints());
		} catch (XmlException e) {
			throw new InternalException("VO application form's constraints are invalid");
		}
		
		// A base group whose path has at most one element is flagged as a whole VO.
		selectedF.put("isVO", new Boolean(form.getBaseGroup().getPath().length <= 1));
		selectedF.put("canDoCSR", new Boolean(constraints.getAllowCSR() != null));
		selectedF.put("name", form.getFriendlyName());
		selectedF.put("description", form.getDescription());
		selectedF.put("agreement", form.getAgreement());
		selectedF.put("baseGroup", form.getBaseGroup().toString());
		// Custom CA submission stays enabled only when disableUserCASubmission is explicitly set
		// to false; if the element is absent, "true" is stored. The values are strings, not
		// booleans.
		if (!constraints.getDisableUserCASubmission() && constraints.isSetDisableUserCASubmission())
			selectedF.put("disableCustomCA", "false");
		else
			selectedF.put("disableCustomCA", "true");
		
		
		// Certificate checking follows the same rule but is stored directly in flow scope as a
		// Boolean, so an absent element disables checking.
		if (!constraints.getDisableCertificateValidation() && constraints.isSetDisableCertificateValidation())
			scope.put("disableCertificateCheck", false);
		else
			scope.put("disableCertificateCheck", true);
		
		// Each single-entry map pairs a checkbox option key with its label text.
		Map<String,String> accepted = new HashMap<String,String>();
		accepted.put("acceptedId","I do accept the above agreement");
		selectedF.put("accepted", accepted);
		
		Map<String,String> isCSR = new HashMap<String,String>();
		isCSR.put("isCSR","I wish to submit a CSR");
		selectedF.put("isCSR", isCSR);
		
		String[] allowedFormats = constraints.getAllowedIdFormatsArray();
		Map<String,String> idF = new HashMap<String,String>();
		Map<String,String> idFN = new HashMap<String,String>();
		if (allowedFormats == null || allowedFormats.length == 0) {
			allowedFormats = DEFAULT_ID_TYPES;
		}
		// idF and idFN share index keys: idF holds the full format name and idFN the part after
		// the last colon, so "a:b:c" shows as "c". A name without a colon is kept whole, because
		// lastIndexOf returns -1.
		for (int i=0; i<allowedFormats.length;i++) {
			idFN.put(""+i, allowedFormats[i].substring(allowedFormats[i].lastIndexOf(":")+1));
			idF.put(""+i, allowedFormats[i]);
		}
		selectedF.put(KEY_ALLOWED_FORMATS, idF);
		selectedF.put(KEY_ALLOWED_FORMATS+"Nice", idFN);

		Map<String,String> adG = new HashMap<String,String>();
		GroupXType[] groupsSelection = constraints.getSubgroupsSelectionArray();
		// Groups are offered only when the list is non-empty and selection is not forced.
		// SubmitAction parses the index key back into the same array, so the order must match.
		if (groupsSelection != null && groupsSelection.length>0 && !constraints.getForceGroupSelection()) {
			for (int i=0; i<groupsSelection.length;i++) {
				Group group = XMLBeansMapper.map2APIGroup(groupsSelection[i]);
				adG.put(""+i, group.toString());
			}
			selectedF.put("additionalGroups", adG);
		}

		Map<String,String> adA = new HashMap<String,String>();
		AttributeXType[] attrsSelection = constraints.getAttributesSelectionArray();
		// Attributes follow the same rule, with each label taken from the attribute's toString.
		if (attrsSelection != null && attrsSelection.length>0 && !constraints.getForceAttributeSelection()) {
			for (int i=0; i<attrsSelection.length;i++) {
				Attribute attribute = XMLBeansMapper.map2APIAttribute(attrsSelection[i]);
				String value = "";
				if (attribute.getValues().size() > 0) {
					for (String v : attribute.getValues()) {
						value = value + ", " + v;
					}
					value = value.substring(2);
					value = " values: " + value;
				}
				adA.put(""+i, attribute.toString());
			}
			selectedF.put("additionalAttributes", adA);
		}

		scope.put("form", selectedF);	
		return success();
    }
	
	@Override
	protected void doValidate(RequestContext context, Object formObject, Errors errors) throws Exception {
		super.doValidate(context,formObject,errors);
		AppFormData dat = (AppFormData)formObject;
		MutableAttributeMap map = context.getFlowScope();
		// Reads back the "form" map built by setupData, so validation assumes setupData already
		// ran in this flow.
		HashMap<String, Object> formData = (HashMap<String, Object>)map.get("form");
		Map<String,String> idFormats =  (Map<String,String>)formData.get(KEY_ALLOWED_FORMATS);
		// getIdFormat() holds an index key; one not built in setupData (or none) is rejected.
		String selectedFormat = idFormats.get(dat.getIdFormat());
		if (selectedFormat == null) {
			errors.rejectValue("idFormat", "idFormat", "You must choose an identity format");
		}
		String agreement = (String)formData.get(KEY_AGREEMENT);
		// Acceptance is required only when the form's agreement text is non-blank after trimming.
		if ((dat.getAccepted() == null || dat.getAccepted().size() == 0) && agreement.trim().length()>0) {
			errors.rejectValue("accepted", "accepted", "You must accept the terms of VO.");
		}
		String email = dat.getEmail();
		// Only the first "@" is checked, and the address is rejected if it is missing, first or
		// last; "a@b" passes, while "@b" and "a@" fail.
		if (email != null && email.length()>0) {
			int mi = email.indexOf("@");
			if (mi == -1 || mi == 0 || mi == (email.length()-1)) {
				errors.rejectValue("email", "email", "Your email address is incorrect");
			}
		} else {
			// An empty email is allowed only for the EMAIL identity format, where SubmitAction
			// falls back to the identity page's email.
			if (!IdentityType.EMAIL.getName().equals(selectedFormat)) {
				errors.rejectValue("email", "email", "You must enter an email address");
			}
		}
		
		if (IdentityType.EMAIL.getName().equals(selectedFormat) && 
				dat.getIsCSR() != null && dat.getIsCSR().size() > 0) {
			errors.rejectValue("isCSR", "isCSR", "You must not ask for CSR when using an email address as an identity format");
		}
	}
	
	/**
	 * Runs after validation and maps the index key back to the full and short format names; an
	 * unknown key yields null for both. SubmitAction later reads "selectedFormat" from this map.
	 */
	public Event postprocessData(RequestContext context) throws InternalException, pl.edu.sybeto.unicore.uvos.api.exceptions.SecurityException, XmlException {
		MutableAttributeMap scope = context.getFlowScope();
		Map<String,Object> app = new HashMap<String,Object>();
		AppFormData appData = (AppFormData)scope.get("app1FormData");
		String format = appData.getIdFormat();

		HashMap<String, Object> formData = (HashMap<String, Object>)scope.get("form");
		Map<String,String> idFormats =  (Map<String,String>)formData.get(KEY_ALLOWED_FORMATS);
		String selectedFormat = idFormats.get(format);
		Map<String,String> idFormatsNice =  (Map<String,String>)formData.get(KEY_ALLOWED_FORMATS+"Nice");
		String selectedFormatNice = idFormatsNice.get(format);
		
		app.put("selectedFormat", selectedFormat);
		app.put("selectedFormatNice", selectedFormatNice);
		scope.put("application", app);
		return success();
	}
}
