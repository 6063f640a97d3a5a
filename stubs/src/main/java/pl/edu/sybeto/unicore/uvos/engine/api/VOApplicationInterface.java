package pl.edu.sybeto.unicore.uvos.engine.api;

import java.util.List;

import pl.edu.sybeto.unicore.uvos.api.VOApplication;
import pl.edu.sybeto.unicore.uvos.api.VOApplicationForm;
import pl.edu.sybeto.unicore.uvos.api.exceptions.InternalException;
import pl.edu.sybeto.unicore.uvos.api.exceptions.SecurityException;
import pl.edu.sybeto.unicore.uvos.api.exceptions.VOApplicationException;

/** Stand-in for the VO server's engine interface for application forms and applications. */
public interface VOApplicationInterface {
	List<VOApplicationForm> getApplicationForms() throws SecurityException, InternalException;

	void submitApplication(VOApplication application) throws SecurityException, InternalException, VOApplicationException;
}
