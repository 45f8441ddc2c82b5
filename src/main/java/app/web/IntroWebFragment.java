/*
 * Intercepts app-scheme links with host "intro" from the intro page to record analytics consent,
 * check a password and track which checkbox ids are ticked. Any other URL goes to WebFragment.
 * Checkbox links update AppSettings at once but only mark consentChanged. flushPendingChanges
 * later stores the ids, reschedules timed notifications and sends pending analytics. It runs on
 * the close link and whenever instance state is saved. After each page load the stored ids are
 * pushed back into the page, so its checkboxes match the saved state.
 */
package app.web;

import app.util.AnalyticsSession;
import app.util.DataStore;
import app.util.IntentUris;
import app.util.JsStringUtils;
import app.core.AppSettings;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;

import java.util.HashSet;
import java.util.Set;

public class IntroWebFragment extends WebFragment {

    /**
     * Set only when a checkbox link really adds or removes an id. Cleared once a flush has acted
     * on it.
     */
    private boolean consentChanged;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Flushing here applies checkbox changes even if the fragment goes away without the close
        // link being followed.
        flushPendingChanges();
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, Uri uri) {
        // The host is compared case-insensitively, but the paths below must match exactly.
        if (IntentUris.isAppScheme(uri.getScheme()) && "intro".equalsIgnoreCase(uri.getHost())) {
            if ("/close".equals(uri.getPath())) {
                String action = uri.getQueryParameter("action");
                if (action != null) {
                    // Accept and reject both store the analytics flag. Unless finish-after-action
                    // is set, they fall through to the shared close handling below.
                    if ("accept".equalsIgnoreCase(action)) {
                        EyeGuideCFApp.getInstance().getPreferences().edit().putBoolean("googleAnalyticsEnabled", true).apply();
                        if (AppSettings.isFinishAfterAction()) {
                            return true;
                        }
                    } else if ("reject".equalsIgnoreCase(action)) {
                        EyeGuideCFApp.getInstance().getPreferences().edit().putBoolean("googleAnalyticsEnabled", false).apply();
                        if (AppSettings.isFinishAfterAction()) {
                            return true;
                        }
                    } else if ("login".equalsIgnoreCase(action)) {
                        // The password is read from the page asynchronously. The link is consumed
                        // at once, so login never reaches the shared close handling.
                        view.evaluateJavascript("getPassword();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // The fragment may be detached by the time the script answers, and
                                // without an activity no dialog can be built.
                                if (getActivity() == null) {
                                    return;
                                }

                                // A null result means no usable string came back, and then nothing
                                // happens.
                                String password = JsStringUtils.parseJsString(value);
                                if (password != null) {
                                    if (AppSettings.isValidPassword(password)) {
                                        AppSettings.clearLoginState();
                                        listener.openExternal(listener.getStartUri());
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        // An empty password gets the "missing" message, and any
                                        // other rejected one gets the "invalid" message.
                                        builder.setMessage(TextUtils.isEmpty(password) ? R.string.setting_login_missing : R.string.setting_login_invalid);
                                        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        builder.create().show();
                                    }
                                }
                            }
                        });

                        return true;
                    }
                }

                // Reached after accept or reject without finish-after-action, for an unknown
                // action, or when the action parameter is absent.
                String hint = uri.getQueryParameter("hint");
                if (!TextUtils.isEmpty(hint)) {
                    Toast.makeText(getActivity(), hint, Toast.LENGTH_LONG).show();
                }

                AppSettings.clearLoginState();
                // Pending checkbox changes are applied before leaving the intro page.
                flushPendingChanges();

                // If logged in, this goes back to the previous screen. Otherwise it opens the
                // start URI externally.
                if (AppSettings.isLoggedIn()) {
                    listener.handleBackPress();
                } else {
                    listener.openExternal(listener.getStartUri());
                }
                return true;
            } else if ("/checkbox".equals(uri.getPath())) {
                String id = uri.getQueryParameter("id");
                String checked = uri.getQueryParameter("checked");

                // A link that lacks id or checked is still consumed, but has no effect.
                if (id != null && checked != null) {
                    final Set<String> currentChecked = AppSettings.getCheckedIds();
                    // A copy is edited, so the stored set is not changed in place. A null stored
                    // set starts out empty.
                    final Set<String> newChecked = currentChecked != null ? new HashSet<>(currentChecked) : new HashSet<String>();
                    // Only the exact string "true" checks a box. Any other value, for example
                    // "TRUE" or "false", unchecks it.
                    if ("true".equals(checked)) {
                        // Settings are written only when membership really changes, so a repeated
                        // link does nothing.
                        if (!newChecked.contains(id)) {
                            newChecked.add(id);
                            AppSettings.setCheckedIds(newChecked);
                            consentChanged = true;
                        }
                    } else {
                        if (newChecked.contains(id)) {
                            newChecked.remove(id);
                            AppSettings.setCheckedIds(newChecked);
                            consentChanged = true;
                        }
                    }
                }
                return true;
            }
        }
        return super.shouldOverrideUrl(view, uri);
    }

    @Override
    protected void onPageFinished(WebView view) {
        super.onPageFinished(view);

        Set<String> checkedIds = AppSettings.getCheckedIds();
        if (checkedIds != null && checkedIds.size() > 0) {
            for (String id : checkedIds) {
                // keep the id a single JavaScript string literal
                String escapedId = String.valueOf(id).replace("\\", "\\\\").replace("'", "\\'");
                // For example, the id a'b is sent as 'a\'b'. Each stored id gets its own
                // javascript: load.
                view.loadUrl("javascript: setCheckboxEnabled('" + escapedId + "');");
            }
        }
    }

    /**
     * The intro page reports no new URI and returns false for both bookmark checks.
     */
    @Override
    protected boolean hasNewUri() {
        return false;
    }

    @Override
    protected boolean canBookmark() {
        return false;
    }

    @Override
    protected boolean canAddBookmark() {
        return false;
    }

    /**
     * Acts only if a checkbox changed since the last flush and AppSettings still reports pending
     * changes. The ids go to DataStore only when not logged in. Timed notifications are cancelled
     * and then rescheduled. Pending analytics are sent only when tracking is enabled.
     */
    protected void flushPendingChanges() {
        if (consentChanged && AppSettings.hasPendingChanges()) {
            if (!AppSettings.isLoggedIn()) {
                DataStore.getInstance().saveChecked(AppSettings.getCheckedIds());
            }
            TimedNotificationManager.cancelAll();
            TimedNotificationManager.scheduleNext();
            if (AppSettings.isTrackingEnabled()) {
                AnalyticsSession.sendPending();
            }
            // Cleared last, so later flushes do nothing until another checkbox changes.
            consentChanged = false;
        }
    }
}
