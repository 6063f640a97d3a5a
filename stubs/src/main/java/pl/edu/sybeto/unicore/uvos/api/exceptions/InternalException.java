package pl.edu.sybeto.unicore.uvos.api.exceptions;

/** Stand-in for the VO server's API exception of this name. */
public class InternalException extends Exception {
	public InternalException(String message) {
		super(message);
	}
}
