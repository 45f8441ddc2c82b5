package app.ui.model;

/**
 * One paragraph of a detail page's description
 */
public final class TextBlock {
	private final String text;

	public TextBlock(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
