package base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.activities.DialogActivity;
import app.clientcontext.ClientContextContent;
import app.main.ContentHost;
import app.prompt.PromptManager;
import de.teldatix.android.eyeguidecf.R;

/**
 * The main window's base: builds the interface on creation, tells the pages when they resume and pause, and
 * makes the dialogs that no page makes (1 progress, 13 share url, 14 prompt, 22 BLE hint, 23 startup message,
 * 25 changed favorites)
 */
public abstract class BaseActivity extends DialogActivity implements ContentHost {
	/**
	 * Whether the BLE hint has been shown in this run
	 */
	protected boolean bleHintChecked;

	/**
	 * The arguments of the dialog on screen; a dialog is made once per id and takes new arguments when shown again
	 */
	private Bundle dialogArgs;

	protected abstract void initializeUi(Bundle savedInstanceState);

	/**
	 * The dialog a page makes for the id, or null
	 */
	protected abstract Dialog createDialog(int id, Bundle args);

	protected abstract void onFragmentsResume();

	protected abstract void onFragmentsPause();

	public abstract void setBusy(boolean busy);

	public abstract void openExternal(Uri uri);

	public abstract boolean isMasterDetailLayout();

	public abstract void collapseHistory();

	public abstract void removeReloadParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeUi(savedInstanceState);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		onFragmentsResume();
	}

	@Override
	protected void onPause() {
		onFragmentsPause();
		super.onPause();
	}

	/**
	 * Whether the progress dialog is up
	 */
	public boolean isBusy() {
		return getCurrentDialogId() == 1 && getCurrentDialog() != null && getCurrentDialog().isShowing();
	}

	/**
	 * Closes the dialog that a page asked for; another page asking for the same id gets its own
	 */
	protected void removeDialogRequester() {
		forgetDialog();
	}

	/**
	 * Shows a content page as a page of the window
	 */
	@Override
	public void show(ClientContextContent content) {
		openExternal(content.getUri());
	}

	public void showBleHint() {
		bleHintChecked = true;
		showDialog(22);
	}

	public void openInBrowser(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_app_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the store's page of the package
	 */
	public void openStore(String packageName) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			openInBrowser("https://play.google.com/store/apps/details?id=" + packageName);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return onCreateDialog(id, null);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		dialogArgs = args;
		super.onPrepareDialog(id, dialog, args);
		if (id == 13 && dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(args != null ? args.getString("uri") : null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = createDialog(id, args);
		if (dialog != null) {
			return dialog;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null);
		switch (id) {
			case 1:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.loading));
				progress.setCancelable(false);
				return progress;
			case 13:
				return builder.setTitle(R.string.share_url).setMessage("")
						.setPositiveButton(R.string.share_url, (d, which) -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
								.setType("text/plain").putExtra(Intent.EXTRA_TEXT, dialogArgs.getString("uri")), null)))
						.setNegativeButton(R.string.cancel, null).create();
			case 14:
				return builder.setMessage(R.string.prompt_rate)
						.setPositiveButton(R.string.prompt_rate_now, (d, which) -> openStore(getPackageName()))
						.setNegativeButton(R.string.cancel, null).create();
			case 22:
				return builder.setMessage(R.string.ble_hint).create();
			case 23:
				return builder.setMessage(PromptManager.getInstance().getStartupMessage()).create();
			case 25:
				return builder.setMessage(R.string.message_affected_favorites)
						.setPositiveButton(R.string.show, (d, which) -> openExternal(dialogArgs.getParcelable("callUri")))
						.setNegativeButton(R.string.cancel, null).create();
			default:
				return super.onCreateDialog(id, args);
		}
	}
}
