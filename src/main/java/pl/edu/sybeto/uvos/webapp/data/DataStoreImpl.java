/*
 * Implements the data store by delegating to the VO application component taken from the shared
 * container. Form lookup by id is built on top of the full form list.
 */
package pl.edu.sybeto.uvos.webapp.data;

import java.util.List;

import org.picocontainer.PicoContainer;

import pl.edu.sybeto.unicore.uvos.api.VOApplication;
import pl.edu.sybeto.unicore.uvos.api.VOApplicationForm;
import pl.edu.sybeto.unicore.uvos.api.exceptions.InternalException;
import pl.edu.sybeto.unicore.uvos.api.exceptions.SecurityException;
import pl.edu.sybeto.unicore.uvos.api.exceptions.VOApplicationException;
import pl.edu.sybeto.unicore.uvos.engine.api.VOApplicationInterface;

public class DataStoreImpl implements DataStore
{
	private VOApplicationInterface voapps;
	
	public DataStoreImpl()
	{
		PicoContainer pico = PicoAccessor.getPico();
		// Without a container voapps stays null, and every later call on it fails with
		// NullPointerException.
		if (pico == null)
			return;
		voapps = pico.getComponent(VOApplicationInterface.class);
	}
	

	@Override
	public VOApplicationForm getApplicationFormById(int id) throws SecurityException, InternalException
	{
		// Fetches the whole list each time and scans it linearly; the first form with a matching
		// id wins.
		List<VOApplicationForm> all = getApplicationForms();
		for (VOApplicationForm f: all)
			if (f.getId() == id)
				return f;
		throw new InternalException("There is no form with id: "+id);
	}



	@Override
	public List<VOApplicationForm> getApplicationForms() throws SecurityException, InternalException
	{
		return voapps.getApplicationForms();
	}


	@Override
	public void submitApplication(VOApplication application)
			throws SecurityException, InternalException, VOApplicationException
	{
		voapps.submitApplication(application);
	}

}
