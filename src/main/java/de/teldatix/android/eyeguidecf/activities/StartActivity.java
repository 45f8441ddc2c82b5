package de.teldatix.android.eyeguidecf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The launcher: prepares the configuration and the asset folder, then opens the main window with the data it was
 * started with
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EyeGuideCFApp.getInstance().loadConfig();
		AssetLoader.INSTANCE.prepare();
		// the main window no longer sends its intents here
		EyeGuideCFApp.getInstance().setStartBlocked(true);
		Intent intent = new Intent(this, EgcfFragmentActivity.class);
		if (getIntent().getData() != null) {
			intent.setAction(Intent.ACTION_VIEW).setData(getIntent().getData());
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
		}
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
}
