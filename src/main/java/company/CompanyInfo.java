package company;

/**
 * A company of the catalogue (an exhibitor with its stand)
 */
public class CompanyInfo {
	private final String id;

	public CompanyInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
