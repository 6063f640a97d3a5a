package pl.edu.sybeto.unicore.uvos.api;

import java.util.Date;

/** Stand-in for the VO server's application; requests is the XML text of what is asked for. */
public class VOApplication {
	private final long id;
	private final int formId;
	private final Identity identity;
	private final boolean csr;
	private final String contactEmail, requests;
	private final Date submitted;

	public VOApplication(long id, int formId, Identity identity, boolean csr, String contactEmail, String requests,
			Date submitted) {
		this.id = id;
		this.formId = formId;
		this.identity = identity;
		this.csr = csr;
		this.contactEmail = contactEmail;
		this.requests = requests;
		this.submitted = submitted;
	}

	public long getId() {
		return id;
	}

	public int getFormId() {
		return formId;
	}

	public Identity getIdentity() {
		return identity;
	}

	public boolean isCSR() {
		return csr;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public String getRequests() {
		return requests;
	}

	public Date getSubmitted() {
		return submitted;
	}
}
