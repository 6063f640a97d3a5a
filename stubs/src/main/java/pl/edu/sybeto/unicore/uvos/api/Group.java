package pl.edu.sybeto.unicore.uvos.api;

/** Stand-in for the VO server's group: a path such as /vo/sub. */
public class Group {
	private final String[] path;

	public Group(String path) {
		String trimmed = path.replaceAll("^/+|/+$", "");
		this.path = trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
	}

	public String[] getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "/" + String.join("/", path);
	}
}
