package app.web;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The root of the app's pages: a fragment that hears the answers to its permission requests by the request's id
 */
public class NavigationFragment extends Fragment {

	/**
	 * The fragment's context, or the application's while the fragment is not attached
	 */
	protected Context getSafeContext() {
		Context context = getContext();
		return context != null ? context : EyeGuideCFApp.getInstance();
	}

	public void onPermissionGranted(int permission) {
	}

	public void onPermissionDenied(int permission) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			onPermissionGranted(requestCode);
		} else {
			onPermissionDenied(requestCode);
		}
	}
}
