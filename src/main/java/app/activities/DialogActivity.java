package app.activities;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that shows its dialogs by id (Activity.showDialog) and knows which one is on screen
 */
public abstract class DialogActivity extends AppCompatActivity {
	private Dialog currentDialog;
	private int currentDialogId = -1;

	public Dialog getCurrentDialog() {
		return currentDialog;
	}

	public int getCurrentDialogId() {
		return currentDialogId;
	}

	/**
	 * Keeps the dialog as the current one until it is dismissed; a dismissed dialog is made anew the next time
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		currentDialog = dialog;
		currentDialogId = id;
		dialog.setOnDismissListener(d -> {
			if (currentDialog == d) {
				currentDialog = null;
				currentDialogId = -1;
			}
			removeDialog(id);
		});
	}
}
