/*
 * Lets the visitor pick one of the given free slots for a meeting with a person. show opens the
 * dialog only when there are slots and none is open under the fixed tag. onCreateDialog lists each
 * slot as a formatted date and time range, and tapping one builds a meeting JSON and sends it
 * through MatchmakingApi. After a successful answer a toast confirms the request and the caller's
 * onRequested runs.
 */
package app.matchmaking;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import api.MatchmakingApi;
import api.SessionManager;
import app.core.Logger;
import app.util.ErrorHandler;
import de.teldatix.android.eyeguidecf.R;
import entity.FreeSlot;
import entity.MatchmakingProfile;
import entity.Person;

/**
 * The times the visitor and a person are both free: choosing one asks the person for a meeting then, after
 * which onRequested runs
 */
public class SlotSelectionFragment extends DialogFragment {
	/**
	 * This tag replaces the tag callers pass to show, so the duplicate check finds an open dialog
	 * whichever caller opened it.
	 */
	private static final String TAG = "slotSelection";

	private final List<FreeSlot> slots;
	private final Person person;
	private final Runnable onRequested;

	public SlotSelectionFragment(List<FreeSlot> slots, Person person, Runnable onRequested) {
		this.slots = slots;
		this.person = person;
		this.onRequested = onRequested;
	}

	/**
	 * Shows the times, unless there are none or they show already
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		// With an empty list or a dialog already shown, only a debug line is written and nothing
		// opens.
		if (slots.isEmpty() || manager.findFragmentByTag(TAG) != null) {
			Logger.debug(getClass(), "no free slots shown: " + slots.size());
			return;
		}
		super.show(manager, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = requireContext();
		String[] labels = new String[slots.size()];
		// Label i belongs to slot i, so the index the click handler receives picks the matching
		// slot.
		for (int i = 0; i < labels.length; i++) {
			labels[i] = DateUtils.formatDateRange(context, slots.get(i).getStart().getTimeInMillis(),
					slots.get(i).getEnd().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		}
		return new AlertDialog.Builder(context)
				.setTitle(getString(R.string.mm_slots_title, person.getName()))
				.setItems(labels, (dialog, which) -> requestMeeting(context, slots.get(which)))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void requestMeeting(Context context, FreeSlot slot) {
		MatchmakingProfile profile = SessionManager.getProfile(context);
		// Without a profile a generic error is shown and no request is sent.
		if (profile == null) {
			ErrorHandler.showError(context);
			return;
		}
		JSONObject meeting = new JSONObject();
		try {
			meeting.put("title", context.getString(R.string.mm_meeting_title, person.getName()));
			meeting.put("start", slot.getStart().getTimeInMillis());
			meeting.put("end", slot.getEnd().getTimeInMillis());
		} catch (JSONException e) {
			Logger.logException(e);
		}
		// The profile id and the person's id name the two sides; the lambda given to
		// ErrorHandler.JsonCallback shows the toast and then runs onRequested.
		MatchmakingApi.requestMeeting(context, profile.getId(), person.getId(), meeting,
				new ErrorHandler.JsonCallback(context, answer -> {
					Toast.makeText(context, R.string.mm_meeting_requested, Toast.LENGTH_LONG).show();
					onRequested.run();
				}));
	}
}
