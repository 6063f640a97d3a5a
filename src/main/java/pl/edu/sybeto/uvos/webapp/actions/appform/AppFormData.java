/*
 * Holds, as one serializable bean, what a user enters on the application step: the chosen identity
 * format, contact details, and the values of the ticked agreement, CSR, attribute and group boxes.
 * Each field stays null until a setter is called, and the lists come back as given, without
 * copying. Serializing the bean succeeds only if the lists assigned to it are themselves
 * serializable.
 */
package pl.edu.sybeto.uvos.webapp.actions.appform;

import java.io.Serializable;
import java.util.List;

/**
 * Form backing object for the application step, kept in flow scope as app1FormData. idFormat holds
 * the index key of the chosen identity format; the lists hold the values of ticked checkboxes.
 */
public class AppFormData implements Serializable
{
	private String idFormat;
	private String email;
	private String institution;
	private String notes;
	private String phone;
	/**
	 * The test posts this as accepted=acceptedId when the terms are ticked; form 2 passes the
	 * application step without it.
	 */
	private List<String> accepted;
	/**
	 * The test ticks this as isCSR=isCSR, which makes the identity step take a PEM certificate
	 * request instead of a certificate.
	 */
	private List<String> isCSR;
	/**
	 * Values are position indexes as strings; the test posts additionalAttrs=0 and gets the
	 * attribute named role requested.
	 */
	private List<String> additionalAttrs;
	private List<String> additionalGroups;

	public String getIdFormat()
	{
		return idFormat;
	}
	public void setIdFormat(String idFormat)
	{
		this.idFormat = idFormat;
	}
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getInstitution()
	{
		return institution;
	}
	public void setInstitution(String institution)
	{
		this.institution = institution;
	}
	public String getNotes()
	{
		return notes;
	}
	public void setNotes(String notes)
	{
		this.notes = notes;
	}
	public String getPhone()
	{
		return phone;
	}
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	public List<String> getAccepted()
	{
		return accepted;
	}
	public void setAccepted(List<String> accepted)
	{
		this.accepted = accepted;
	}
	public List<String> getIsCSR()
	{
		return isCSR;
	}
	public void setIsCSR(List<String> isCSR)
	{
		this.isCSR = isCSR;
	}
	public List<String> getAdditionalAttrs()
	{
		return additionalAttrs;
	}
	public void setAdditionalAttrs(List<String> additionalAttrs)
	{
		this.additionalAttrs = additionalAttrs;
	}
	public List<String> getAdditionalGroups()
	{
		return additionalGroups;
	}
	public void setAdditionalGroups(List<String> additionalGroups)
	{
		this.additionalGroups = additionalGroups;
	}
}
