package interest;

/**
 * An interest a visitor can choose (or a category of them): its id and title; the class also stands for the
 * interests page in the positioning preferences
 */
public class Interest {
	private final String id;
	private final String title;

	public Interest(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
