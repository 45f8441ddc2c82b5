package manager;

/**
 * The servers whose content the app downloads
 */
public enum ServerFlavor {
	/**
	 * The web content: pages, images and documents in the asset folder
	 */
	WEB
}
