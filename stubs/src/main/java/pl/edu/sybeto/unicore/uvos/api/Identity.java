package pl.edu.sybeto.unicore.uvos.api;

import java.io.Serializable;

/** Stand-in for the VO server's identity: a type, a value and optional authentication data. */
public class Identity implements Serializable {
	private final IdentityType type;
	private final String value;
	private String authnData;

	public Identity(IdentityType type, String value) {
		this.type = type;
		this.value = value;
	}

	public IdentityType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getAuthnData() {
		return authnData;
	}

	public void setAuthnData(String authnData) {
		this.authnData = authnData;
	}
}
