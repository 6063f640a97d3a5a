package pl.edu.sybeto.unicore.uvos.util;

import java.util.Arrays;
import java.util.Properties;

/** Stand-in for the VO server's configuration, read from its properties file. */
public class Configuration {
	private final Properties properties;

	public Configuration(Properties properties) {
		this.properties = properties;
	}

	/** Returns the value, or the default when unset; allowed, when given, lists the legal values. */
	public String getAsString(String key, String defaultValue, String[] allowed) {
		String value = properties.getProperty(key, defaultValue);
		if (allowed != null && !Arrays.asList(allowed).contains(value))
			throw new IllegalArgumentException("Illegal value of " + key + ": " + value);
		return value;
	}
}
