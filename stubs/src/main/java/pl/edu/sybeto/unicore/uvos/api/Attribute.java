package pl.edu.sybeto.unicore.uvos.api;

import java.util.List;

/** Stand-in for the VO server's attribute: a name with values. */
public class Attribute {
	private final String name;
	private final List<String> values;

	public Attribute(String name, List<String> values) {
		this.name = name;
		this.values = values;
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return name + (values.isEmpty() ? "" : " " + values);
	}
}
