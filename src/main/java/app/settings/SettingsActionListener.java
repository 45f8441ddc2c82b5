/*
 * Lets a settings page ask its host to act on an integer role.
 */
package app.settings;

import android.view.View;

interface SettingsActionListener
{
	void onAction(View sender, int actionRole);
}
