/*
 * Lets a settings page receive the listener that handles its actions.
 */
package app.settings;

interface SettingsPage
{
	public void setListener(SettingsActionListener listener);
}
