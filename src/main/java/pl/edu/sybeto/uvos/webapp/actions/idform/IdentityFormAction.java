/*
 * Validates the identity form in a web flow and derives the user's DN from what was entered. If
 * the earlier application form marked a CSR, the CSR is checked; otherwise the identity type picks
 * DN, email or certificate checks. Certificate checks parse PEM text, then optionally validate it
 * against the trust anchors loaded at construction and check its validity dates. Upload errors
 * stored on the form data by IdentityUploadAction are turned into field errors here. Validation
 * writes the normalised DN back into the form object.
 */
package pl.edu.sybeto.uvos.webapp.actions.idform;

import eu.unicore.security.CertificateUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.springframework.validation.Errors;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.RequestContext;

import pl.edu.sybeto.unicore.uvos.api.Identity;
import pl.edu.sybeto.unicore.uvos.api.IdentityType;
import pl.edu.sybeto.unicore.uvos.api.exceptions.InvalidValueException;
import pl.edu.sybeto.unicore.uvos.idhelpers.X509IdentityHelper;
import pl.edu.sybeto.uvos.webapp.actions.appform.AppFormData;
import pl.edu.sybeto.uvos.webapp.data.TrustStore;

public class IdentityFormAction extends FormAction
{
	private static final Logger log = Logger.getLogger(IdentityFormAction.class);
	/**
	 * Loaded once from the TrustStore; every certificate check in this action uses these anchors.
	 */
	private Set<TrustAnchor> taSet;
	
	
	public IdentityFormAction(TrustStore ts)
	{
		taSet = ts.getTrustAnchors();
	}
	
	@SuppressWarnings("deprecation")
	protected void doValidate(RequestContext context, Object formObject, Errors errors) throws Exception
	{
		super.doValidate(context, formObject, errors);
		IdFormData dat = (IdFormData)formObject;
		// Reads the form data of the earlier flow step; a non-empty isCSR list there switches this
		// step to CSR handling.
		AppFormData appData = (AppFormData)context.getFlowScope().get("app1FormData");
		// A missing flag means full certificate validation is performed.
		Boolean disableCertValidation = (Boolean)context.getFlowScope().get("disableCertificateCheck");
		if (disableCertValidation == null)
			disableCertValidation = false;
		
		if (appData.getIsCSR() != null && appData.getIsCSR().size() > 0)
		{
			validateCSR(dat, errors);
		} else
		{
			// An identity type matching none of the three names gets no identity-specific checks.
			if (dat.getIdentityType().equals(IdentityType.DN.getName()))
				validateDN(dat, errors);
			else if (dat.getIdentityType().equals(IdentityType.EMAIL.getName()))
				validateEmail(dat, errors);
			else if (dat.getIdentityType().equals(IdentityType.X509CERT.getName()))
				validateCert(dat, errors, disableCertValidation);
		}
		
		// The CA certificate is optional: it is parsed only when one was uploaded, and an upload
		// error takes precedence over parsing.
		if (dat.getCaCertError() != null)
			errors.rejectValue("caCertError", "caCertError", dat.getCaCertError());
		else if (dat.getCaCert() != null)
			parsePEM(dat.getCaCert(), errors, "caCertError");
	}
	
	
	private void validateDN(IdFormData dat, Errors errors)
	{
		// With no DN typed, the DN is taken from the uploaded certificate; a typed DN makes any
		// certificate upload error irrelevant.
		if (dat.getIdDN() == null || dat.getIdDN().length() == 0)
		{
			if (dat.getIdCertError() != null)
			{
				errors.rejectValue("idCertError", "idCertError", dat.getIdCertError());
				errors.rejectValue("idDN", "idDN", "You must provide your DN (either directly or via certificate)");
				return;
			}
			
			X509Certificate cert = parsePEM(dat.getIdCert(), errors, "idCertError");
			if (cert == null)
				return;
			// getName() gives RFC 2253 form here, while validateCert and validateCSR use the
			// canonical form.
			dat.setIdDN(cert.getSubjectX500Principal().getName());
		} else
		{
			try
			{
				// Parsing and re-printing normalises the typed DN; text that X500Principal cannot
				// parse is rejected.
				X500Principal x500 = new X500Principal(dat.getIdDN());
				dat.setIdDN(x500.getName());
			} catch (Exception e)
			{
				errors.rejectValue("idDN", "idDN", "Entered DN is incorrect");
			}
		}
	}
	
	private void validateEmail(IdFormData dat, Errors errors)
	{
		String email = dat.getEmail();
		
		String p1 = dat.getPasswd1();
		String p2 = dat.getPasswd2();
		
		// Each missing value gets its own error; the remaining checks need all three values.
		if (p1 == null)
			errors.rejectValue("passwd1", "passwd1", "Password can't be empty");
		if (p2 == null)
			errors.rejectValue("passwd2", "passwd2", "Password can't be empty");
		if (email == null)
			errors.rejectValue("email", "email", "Email address can't be empty");
		
		if (p1 != null && p2 != null && email != null)
		{
			if (!p1.equals(p2))
				errors.rejectValue("passwd1", "passwd1", "Passwords do not match");
			// The length check runs even when the passwords differ, so both errors can be
			// reported; "abc" is rejected, "abcd" passes.
			if (p1.length() < 4)
				errors.rejectValue("passwd1", "passwd1", "Password is too short");
			
			
			// Only the position of the first "@" is checked: "a@b" passes (index 1, length 3),
			// while "@b" (index 0) and "user@" (index 4 equals length minus 1) are rejected.
			int mi = email.indexOf("@");
			if (mi == -1 || mi == 0 || mi == (email.length()-1))
				errors.rejectValue("email", "email", "Your email address is incorrect");
		}
	}
	
	
	/**
	 * Certificate must be present.
	 */
	private void validateCert(IdFormData dat, Errors errors, boolean disableFullValidation)
	{
		// An upload error, including "The file was not uploaded", makes a certificate identity
		// invalid at once.
		if (dat.getIdCertError() != null)
		{
			errors.rejectValue("idCertError", "idCertError", dat.getIdCertError());
			return;
		}
		X509Certificate c = parsePEM(dat.getIdCert(), errors, "idCertError");
		if (c == null)
			return;
		
		// When disabled, any parseable certificate is accepted and only its subject is used.
		if (!disableFullValidation)
		{
			try
			{
				checkCert(c);
			} catch (CertPathValidatorException ce)
			{
				errors.rejectValue("idCertError", "idCertError", "Certificate is not valid. Common problems " +
						"include expired certificate " +
						"or issued by an authority which is not honored by this VO server. Details: " + ce.getMessage());
				return;
			} catch (InvalidAlgorithmParameterException alge)
			{
				errors.rejectValue("idCertError", "idCertError", "Certificate uses an algorithm or extension " +
						"which is not supported by this server. Details: " + alge.getMessage());
				return;
			} catch (Exception e)
			{
				log.error(e);
				errors.rejectValue("idCertError", "idCertError", e.getMessage() == null ? e.toString() : e.getMessage());
				return;
			}
			
			try
			{
				// Runs only after the trust path check passed; expiry and not-yet-valid get their
				// own messages.
				CertificateUtils.verifyCertificate(c, true, false);
			} catch (CertificateExpiredException e)
			{
				errors.rejectValue("idCertError", "idCertError", "Certificate is expired: " + e.getMessage());
				return;
			} catch (CertificateNotYetValidException e)
			{
				errors.rejectValue("idCertError", "idCertError", "Certificate is not yet valid: " + e.getMessage());
				return;
			}
		}
		// The canonical form matches what validateCSR stores.
		dat.setIdDN(c.getSubjectX500Principal().getName("CANONICAL"));
	}
	
	
	private void checkCert(X509Certificate cert) throws Exception
	{
		// An empty anchor set makes this constructor throw InvalidAlgorithmParameterException,
		// which validateCert reports under its algorithm message.
		PKIXParameters params = new PKIXParameters(taSet);
		// Revocation is not checked, so no CRL is needed.
		params.setRevocationEnabled(false);
		CertPathValidator validator = CertPathValidator.getInstance("PKIX");
		CertificateFactory fact = CertificateFactory.getInstance("X.509");
		// The path holds only the user certificate, so it validates only when a trust anchor
		// issued it directly.
		List<X509Certificate> cc = Collections.singletonList(cert);
		CertPath cp = fact.generateCertPath(cc);
		validator.validate(cp, params);
	}

	
	@SuppressWarnings("deprecation")
	private void validateCSR(IdFormData dat, Errors errors)
	{
		if (dat.getIdCertError() != null)
		{
			errors.rejectValue("idCertError", "idCertError", dat.getIdCertError());
			return;
		}
		String t = dat.getIdCert();
		try
		{
			PKCS10CertificationRequest csr = X509IdentityHelper.parseCSR(t);
			X509Name subject = csr.getCertificationRequestInfo().getSubject();
			// Reversed so the most specific RDN comes first, as X500Principal expects; the empty
			// symbol table makes attribute types print as numeric OIDs, which X500Principal
			// accepts.
			String dn = subject.toString(true, new Hashtable<Object, Object>());
			dat.setIdDN(new X500Principal(dn).getName("CANONICAL"));
		} catch (Exception e)
		{
			// Any failure while parsing or converting the subject gets this single message.
			errors.rejectValue("idCertError", "idCertError", "Invalid CSR (must be in PEM format).");
		}
	}
	
	/**
	 * Returns null after recording the parse error under the given field, so callers only need a
	 * null check.
	 */
	private X509Certificate parsePEM(String pem, Errors errors, String id)
	{
		try
		{
			X509IdentityHelper helper = new X509IdentityHelper(new Identity(IdentityType.X509CERT, pem));
			return helper.getCertificate();
		} catch (InvalidValueException e)
		{
			errors.rejectValue(id, id, e.getMessage());
			return null;
		}
	}
}
