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
	 * A question with a confirming and a cancelling button. onDismiss runs when the dialog closes, also where the
	 * activity that shows it sets a dismiss listener of its own (DialogActivity does)
	 */
	public static Dialog createConfirmDialog(Context context, int title, int message, int confirm, int cancel,
											 DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel,
											 DialogInterface.OnDismissListener onDismiss) {
		AlertDialog dialog = new AlertDialog(context) {
			@Override
			protected void onStop() {
				super.onStop();
				onDismiss.onDismiss(this);
			}
		};
		dialog.setTitle(title);
		dialog.setMessage(context.getString(message));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(confirm), onConfirm);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(cancel), onCancel);
		return dialog;
	}
}
