/*
 * Spring Validator that claims support for every class and never records any error.
 */
package pl.edu.sybeto.uvos.webapp.actions.appform;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class SelectedFormValidator implements Validator {
	public boolean supports(Class clazz) {
		return true;
	}
	public void validate(Object target, Errors errors) {
	}
}
