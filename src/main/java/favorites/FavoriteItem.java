package favorites;

/**
 * One of the visitor's favorites: a record of the catalogue by its id and its type (event or company)
 */
public class FavoriteItem {
	private final String id;
	private final String type;

	public FavoriteItem(String id, String type) {
		this.id = id;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FavoriteItem && id.equals(((FavoriteItem) o).id) && type.equals(((FavoriteItem) o).type);
	}

	@Override
	public int hashCode() {
		return id.hashCode() * 31 + type.hashCode();
	}
}
