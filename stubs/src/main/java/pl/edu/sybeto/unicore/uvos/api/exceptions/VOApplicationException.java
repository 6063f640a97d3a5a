package pl.edu.sybeto.unicore.uvos.api.exceptions;

/** Stand-in for the VO server's API exception of this name. */
public class VOApplicationException extends Exception {
	public VOApplicationException(String message) {
		super(message);
	}
}
