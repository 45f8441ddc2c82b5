package app.registration;

/**
 * A registration an app link brings along (its eventRegistration parameter): "first;last;email;phone", the last
 * two may be left out
 */
public class Registration {
	private final String[] fields;

	public Registration(String value) {
		fields = value.split(";", -1);
		if (fields.length < 2 || fields[0].trim().isEmpty() || fields[1].trim().isEmpty()) {
			throw new IllegalArgumentException("not a registration: " + value);
		}
	}

	public String getFirstName() {
		return fields[0].trim();
	}

	public String getLastName() {
		return fields[1].trim();
	}

	public String getEmail() {
		return fields.length > 2 ? fields[2].trim() : "";
	}

	public String getPhone() {
		return fields.length > 3 ? fields[3].trim() : null;
	}
}
