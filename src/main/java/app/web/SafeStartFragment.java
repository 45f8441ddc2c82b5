/*
 * Starts activities from a navigation fragment without letting a failed launch crash it. Both
 * methods skip a null intent, and skip the launch while CalendarUtils.isLocked() returns true. Any
 * failure other than a missing target activity is reported, and a long toast appears when the
 * fragment still has an activity.
 */
package app.web;

import app.util.CalendarUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.R;

import app.core.Logger;

public class SafeStartFragment extends NavigationFragment {
    /**
     * runs startActivity in a try catch and shows a toast if it fails.
     */
    public void startIntentSafely(Intent intent) {
        try {
            if (intent != null && !CalendarUtils.isLocked())
                startActivity(intent);
        } catch (Exception e) {
            // A missing target activity is an expected outcome, so only other exceptions are
            // reported. The toast shows the same not-found label in either case.
            if ( !(e instanceof ActivityNotFoundException))
                Logger.reportException(getClass(), e);
            if ( getActivity() != null)
                Toast.makeText(getActivity(), getActivity().getString(R.string.lbl_activity_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public void startIntentForResultSafely(Intent intent, int requestId) {
        try {
            if (intent != null && !CalendarUtils.isLocked())
                startActivityForResult(intent, requestId);
        } catch (Exception e) {
            if ( !(e instanceof ActivityNotFoundException))
                Logger.reportException(getClass(), e);
            if ( getActivity() != null)
            Toast.makeText(getActivity(), getActivity().getString(R.string.lbl_activity_not_found), Toast.LENGTH_LONG).show();
        }
    }
}
