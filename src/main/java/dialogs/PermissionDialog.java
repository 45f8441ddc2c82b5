package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.R;

/**
 * Asks the user to permit exact alarms, so that scheduled notifications come on time; the listener hears whether
 * the user chose to open the settings
 */
public class PermissionDialog extends DialogFragment {

	public interface Listener {
		void onResult(boolean ok);
	}

	private Listener listener;

	/**
	 * Used by the fragment manager when it restores the dialog; such a dialog has no listener and closes
	 */
	public PermissionDialog() {
	}

	public PermissionDialog(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (listener == null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.services_permission_alarms_title)
				.setMessage(R.string.services_permission_alarms_message)
				.setPositiveButton(R.string.services_permission_alarms_settings, (dialog, which) -> report(true))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> report(false))
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		report(false);
	}

	private void report(boolean ok) {
		if (listener != null) {
			listener.onResult(ok);
		}
	}
}
