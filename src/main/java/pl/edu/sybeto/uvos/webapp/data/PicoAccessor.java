/*
 * Gives static access to the container published by the hosting Jetty server under a
 * servlet-context attribute. The lookup runs once, on the first getPico call, through the
 * holder-class idiom, and the result, possibly null, is kept for the life of the class.
 */
package pl.edu.sybeto.uvos.webapp.data;

import org.apache.log4j.Logger;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.webapp.WebAppContext;
import org.picocontainer.PicoContainer;

public class PicoAccessor
{
	private static final Logger log = Logger.getLogger(PicoAccessor.class);
	
	private static class Holder
	{
		private static PicoContainer pico;
		static
		{
			ContextHandler.SContext ctx = WebAppContext.getCurrentContext();
			// Null when the class is first used outside a Jetty request or context thread.
			if (ctx == null)
			{
                log.fatal("Can't get Jetty Servlet context. Either you deployed this servlet to an other than UVOS container " +
                		" or to UVOS server with an incompatible version.");
			} else
			{
				pico = (PicoContainer)ctx.getAttribute("uvos.container.ref");
				if (pico == null)
				{
					log.fatal("Can't get PicoContainer from the servlet context. Either you deployed this " +
							"servlet to an other than UVOS container " +
							" or to UVOS server with version < 1.3.3");
				}
			}
		}
	}
	
	/**
	 * Returns null when either lookup failed; callers must check it.
	 */
	public static PicoContainer getPico()
	{
		return Holder.pico;
	}
	
	
}
