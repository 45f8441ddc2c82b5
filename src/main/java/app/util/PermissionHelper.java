package app.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Asks for the runtime permissions of the web pages' media capture. The request code is the permission's id
 * (3 for video, 9 for audio), which the fragment receives back in onRequestPermissionsResult; a permission
 * granted before is reported the same way at once.
 */
public final class PermissionHelper {

	private static final int VIDEO_CAPTURE = 3;
	private static final int AUDIO_CAPTURE = 9;

	private PermissionHelper() {
	}

	/**
	 * Asks for the camera; rationaleRes is the text shown when the user declined before, or -1 for none
	 */
	public static void requestVideoCapture(Fragment fragment, int rationaleRes) {
		request(fragment, Manifest.permission.CAMERA, VIDEO_CAPTURE, rationaleRes);
	}

	/**
	 * Asks for the microphone; rationaleRes is the text shown when the user declined before, or -1 for none
	 */
	public static void requestAudioCapture(Fragment fragment, int rationaleRes) {
		request(fragment, Manifest.permission.RECORD_AUDIO, AUDIO_CAPTURE, rationaleRes);
	}

	@SuppressWarnings("deprecation")
	private static void request(Fragment fragment, String permission, int id, int rationaleRes) {
		if (fragment.getContext() == null) {
			return;
		}
		String[] permissions = {permission};
		if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
			fragment.onRequestPermissionsResult(id, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
			return;
		}
		if (rationaleRes > 0 && fragment.shouldShowRequestPermissionRationale(permission)) {
			Toast.makeText(fragment.getContext(), rationaleRes, Toast.LENGTH_LONG).show();
		}
		fragment.requestPermissions(permissions, id);
	}
}
