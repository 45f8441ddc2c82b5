package app.activities;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that shows its dialogs by id (Activity.showDialog) and knows which one is on screen
 */
public abstract class DialogActivity extends AppCompatActivity {
	private Dialog currentDialog;
	private int currentDialogId = -1;

	/**
	 * The dialog on screen, or null
	 */
	public Dialog getCurrentDialog() {
		return currentDialog != null && currentDialog.isShowing() ? currentDialog : null;
	}

	public int getCurrentDialogId() {
		return getCurrentDialog() != null ? currentDialogId : -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		currentDialog = dialog;
		currentDialogId = id;
	}

	/**
	 * Closes the last dialog shown and forgets it, so that the next request of its id makes it anew
	 */
	protected void forgetDialog() {
		if (currentDialog != null) {
			currentDialog.dismiss();
			removeDialog(currentDialogId);
			currentDialog = null;
			currentDialogId = -1;
		}
	}
}
