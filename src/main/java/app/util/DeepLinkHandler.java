package app.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.web.BaseWebFragment2;

/**
 * Handles the app's message links (egcf://message?title=..&text=..) on the page
 * that shows them: the message appears as a dialog over it
 */
public final class DeepLinkHandler {

	private DeepLinkHandler() {
	}

	public static void handle(Uri uri, BaseWebFragment2 fragment) {
		if (fragment == null || fragment.getActivity() == null) {
			return;
		}
		String title = uri.getQueryParameter("title");
		String text = uri.getQueryParameter("text");
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
			return;
		}
		new AlertDialog.Builder(fragment.getActivity()).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
