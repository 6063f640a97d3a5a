package pl.edu.sybeto.unicore.uvos.api.exceptions;

/** Stand-in for the VO server's API exception of this name. */
public class SecurityException extends Exception {
	public SecurityException(String message) {
		super(message);
	}
}
