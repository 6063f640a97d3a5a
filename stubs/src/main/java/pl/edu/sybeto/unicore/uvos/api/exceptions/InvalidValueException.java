package pl.edu.sybeto.unicore.uvos.api.exceptions;

/** Stand-in for the VO server's API exception of this name. */
public class InvalidValueException extends Exception {
	public InvalidValueException(String message) {
		super(message);
	}
}
