/*
 * Reads the uploaded CA and user certificate files into the shared form data before validation.
 * Each file is stored as text, or an error message is stored in its place for IdentityFormAction
 * to report.
 */
package pl.edu.sybeto.uvos.webapp.actions.idform;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class IdentityUploadAction extends AbstractAction
{
	/**
	 * 20480 bytes; the comparisons are strict, so a file of exactly this size counts as too large.
	 */
	public static final int MAX_FILE = 20*1024;

	@Override
	protected Event doExecute(RequestContext context) throws Exception
	{
		IdFormData backing = (IdFormData)context.getFlowScope().get("app2FormData");
		// Clears results of any earlier upload so stale certificates or errors are not validated
		// again.
		backing.setCaCert(null);backing.setCaCertError(null);
		backing.setIdCert(null);backing.setIdCertError(null);
		
		MultipartFile file = context.getRequestParameters().getMultipartFile("caCert_file");
		if (file != null && file.getSize() >0 && file.getSize() < MAX_FILE)
		{
			// Bytes are decoded with the platform default charset.
			backing.setCaCert(new String(file.getBytes()));
		} else if (file != null && file.getSize() > 0)
		{
			// A missing or empty CA file sets no error, since the CA certificate is optional.
			backing.setCaCertError("The uploaded file is too large (maximum size is " + MAX_FILE + ")");
		}
		
		
		file = context.getRequestParameters().getMultipartFile("idCert_file");
		if (file != null && file.getSize() >0 && file.getSize() < MAX_FILE)
		{
			backing.setIdCert(new String(file.getBytes()));
		} else if (file != null && file.getSize() != 0)
		{
			backing.setIdCertError("The uploaded file is too large (maximum size is " + MAX_FILE + ")");
		} else
		{
			// Set even when no certificate is needed; validation reports it only when the chosen
			// identity type requires the certificate.
			backing.setIdCertError("The file was not uploaded");
		}
		return success();
	}
}
