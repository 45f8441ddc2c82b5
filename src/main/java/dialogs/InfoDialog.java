/*
 * A dialog fragment that builds a titled alert from string resources each time the fragment
 * manager asks for its dialog, with one OK button.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.R;

/**
 * Tells the user that a page needs the matchmaking sign-in first
 */
public class InfoDialog extends DialogFragment {

	public static InfoDialog newInstance() {
		return new InfoDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no handler, so a tap only closes the dialog.
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.services_info_login_title)
				.setMessage(R.string.services_info_login_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
