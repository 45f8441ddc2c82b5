/*
 * Asks for both names in an alert dialog and passes them, trimmed, to the listener given at
 * construction. OK is wired once the dialog shows, so a press with either field blank keeps it
 * open. Cancelling calls onDismissed instead.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.R;

/**
 * Asks for a first and a last name (for a reservation without an account)
 */
public class NameDialogFragment extends DialogFragment {
	private final Listener listener;

	public interface Listener {
		void onNameEntered(String firstName, String lastName);

		/**
		 * The dialog was closed without a name
		 */
		void onDismissed();
	}

	public NameDialogFragment(Listener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout fields = new LinearLayout(requireContext());
		fields.setOrientation(LinearLayout.VERTICAL);
		EditText first = new EditText(requireContext());
		// Each field gets its own id, which Android needs to save and restore a view's text.
		first.setId(android.R.id.text1);
		first.setHint(R.string.hint_first_name);
		EditText last = new EditText(requireContext());
		last.setId(android.R.id.text2);
		last.setHint(R.string.hint_last_name);
		fields.addView(first);
		fields.addView(last);
		AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle(R.string.dialog_name_title).setView(fields)
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
		// getButton has a button only after the dialog shows; this click listener replaces the
		// default one that would close the dialog.
		dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
			String firstName = first.getText().toString().trim();
			String lastName = last.getText().toString().trim();
			if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
				// Closing comes first, and through dismiss(), which does not call onCancel, so
				// onDismissed is not sent as well.
				dismiss();
				listener.onNameEntered(firstName, lastName);
			}
		}));
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		listener.onDismissed();
	}
}
