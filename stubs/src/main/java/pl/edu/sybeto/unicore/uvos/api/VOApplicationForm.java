package pl.edu.sybeto.unicore.uvos.api;

/** Stand-in for the VO server's application form; the constraints are XML text. */
public class VOApplicationForm {
	private final int id;
	private final String friendlyName, description, agreement, constraints;
	private final Group baseGroup;

	public VOApplicationForm(int id, String friendlyName, String description, String agreement, Group baseGroup,
			String constraints) {
		this.id = id;
		this.friendlyName = friendlyName;
		this.description = description;
		this.agreement = agreement;
		this.baseGroup = baseGroup;
		this.constraints = constraints;
	}

	public int getId() {
		return id;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getDescription() {
		return description;
	}

	public String getAgreement() {
		return agreement;
	}

	public Group getBaseGroup() {
		return baseGroup;
	}

	public String getConstraints() {
		return constraints;
	}
}
