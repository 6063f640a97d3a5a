/*
 * Access to VO application forms and to submitting applications, with security, internal and
 * application failures reported as separate checked exceptions.
 */
package pl.edu.sybeto.uvos.webapp.data;

import java.util.List;

import pl.edu.sybeto.unicore.uvos.api.VOApplication;
import pl.edu.sybeto.unicore.uvos.api.VOApplicationForm;
import pl.edu.sybeto.unicore.uvos.api.exceptions.InternalException;
import pl.edu.sybeto.unicore.uvos.api.exceptions.SecurityException;
import pl.edu.sybeto.unicore.uvos.api.exceptions.VOApplicationException;

public interface DataStore
{
	public List<VOApplicationForm> getApplicationForms() throws SecurityException, InternalException;
	/**
	 * The implementation shown throws InternalException when no form has the id.
	 */
	public VOApplicationForm getApplicationFormById(int id) throws SecurityException, InternalException;
	public void submitApplication(VOApplication application) throws SecurityException, InternalException, VOApplicationException;

}
