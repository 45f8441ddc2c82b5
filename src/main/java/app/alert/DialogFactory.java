package app.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's standard dialogs
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	/**
	 * A question with a confirming and a cancelling button; onDismiss runs when the dialog closes
	 */
	public static Dialog createConfirmDialog(Context context, int title, int message, int confirm, int cancel,
											 DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel,
											 DialogInterface.OnDismissListener onDismiss) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(confirm, onConfirm)
				.setNegativeButton(cancel, onCancel).setOnDismissListener(onDismiss).create();
	}
}
