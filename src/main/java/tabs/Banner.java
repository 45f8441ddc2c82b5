package tabs;

import java.util.UUID;

import manager.BannerManager;

/**
 * A banner a page asks the main window to show in its bottom banner view
 */
public class Banner {
	private final String id;
	private final String destination;
	private final String title;
	/**
	 * The page that asked for the banner
	 */
	private final UUID instanceId;

	/**
	 * @param id          the ids of the banner's images, separated by '|'
	 * @param destination the images' destinations in the same order, separated by '|'
	 * @param title       the images' titles in the same order, separated by '|', or null
	 */
	public Banner(String id, String destination, UUID instanceId, String title) {
		this.id = id;
		this.destination = destination;
		this.instanceId = instanceId;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getDestination() {
		return destination;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Whether the bottom banner view shows this banner on screen now
	 */
	public boolean isVisible() {
		return BannerManager.getInstance().isVisible(id);
	}

	/**
	 * Whether the bottom banner view holds this banner's images now
	 */
	public boolean isLoaded() {
		return BannerManager.getInstance().isLoaded(id);
	}
}
