package app.main;

import app.clientcontext.ClientContextContent;

/**
 * A window that shows content pages
 */
public interface ContentHost {
	void show(ClientContextContent content);
}
