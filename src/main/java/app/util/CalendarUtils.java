package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import app.core.AppSettings;
import app.web.BaseWebFragment2;
import app.web.SplashScreen;

/**
 * Hands files and banner pages to the right viewer
 */
public final class CalendarUtils {

	private CalendarUtils() {
	}

	/**
	 * Whether the device is locked to the app (kiosk mode), so that no other app may be started
	 */
	public static boolean isLocked() {
		return AppSettings.isKiosk();
	}

	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/**
	 * Opens a downloaded file in the app that views its type
	 */
	public static void openFile(BaseWebFragment2 fragment, File file) {
		Context context = fragment.requireContext();
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		fragment.startIntentSafely(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}

	/**
	 * Shows a banner page (a splash or a kiosk ad) over the window; a missing page shows nothing
	 */
	public static void showBannerAsset(String assetName, String url, Activity activity) {
		if (!TextUtils.isEmpty(url)) {
			SplashScreen.show(activity, url);
		}
	}

	/**
	 * Shows the splash page that waited for the window
	 */
	public static void openPendingUri(Activity activity, String url, String source) {
		showBannerAsset(source, url, activity);
	}
}
