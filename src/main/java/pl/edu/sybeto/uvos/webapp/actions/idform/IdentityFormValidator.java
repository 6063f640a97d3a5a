/*
 * Accepts every class and records no errors, so validation through it always succeeds.
 */
package pl.edu.sybeto.uvos.webapp.actions.idform;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class IdentityFormValidator	implements Validator
{

	public boolean supports(Class clazz)
	{
		return true;
	}

	public void validate(Object target, Errors errors)
	{
	}
}
