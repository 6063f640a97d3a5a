/*
 * Holds one identity-form submission as serializable bean properties, shared by two steps:
 * IdentityUploadAction fills the certificate texts or their upload errors, and IdentityFormAction
 * validates them. The validator reports the stored upload errors back as field errors and writes
 * the resulting DN into idDN.
 */
package pl.edu.sybeto.uvos.webapp.actions.idform;

import java.io.Serializable;

public class IdFormData implements Serializable
{
	/**
	 * Compared against IdentityType names to choose DN, email or certificate validation.
	 */
	private String identityType;
	private String caCert;
	/**
	 * Set only by IdentityUploadAction when an upload fails; a non-null value makes validation
	 * reject the field.
	 */
	private String caCertError;
	private String email;
	private String passwd1, passwd2;
	private String idCert;
	private String idCertError;
	/**
	 * Either typed by the user or filled by validation from a certificate or CSR subject.
	 */
	private String idDN;

	public String getCaCert()
	{
		return caCert;
	}
	public void setCaCert(String caCert)
	{
		this.caCert = caCert;
	}
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getIdCert()
	{
		return idCert;
	}
	public void setIdCert(String idCert)
	{
		this.idCert = idCert;
	}
	public String getIdDN()
	{
		return idDN;
	}
	public void setIdDN(String idDN)
	{
		this.idDN = idDN;
	}
	public String getIdentityType()
	{
		return identityType;
	}
	public void setIdentityType(String identityType)
	{
		this.identityType = identityType;
	}
	public String getPasswd1()
	{
		return passwd1;
	}
	public void setPasswd1(String passwd1)
	{
		this.passwd1 = passwd1;
	}
	public String getPasswd2()
	{
		return passwd2;
	}
	public void setPasswd2(String passwd2)
	{
		this.passwd2 = passwd2;
	}
	public String getCaCertError()
	{
		return caCertError;
	}
	public void setCaCertError(String caCertError)
	{
		this.caCertError = caCertError;
	}
	public String getIdCertError()
	{
		return idCertError;
	}
	public void setIdCertError(String idCertError)
	{
		this.idCertError = idCertError;
	}
	
	
}
