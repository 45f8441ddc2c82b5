/*
 * Builds its whole content in the constructor: a picker of 1 to 60 and one radio button per
 * AlertMode, both preset from UserPreferences. Only OK writes back, handing mode and number to
 * setAlert together; Cancel just closes.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.alerts.AlertMode;
import app.preferences.UserPreferences;
import de.teldatix.android.eyeguidecf.R;

/**
 * Chooses when favorite events are announced: at their start, or an interval of minutes, hours or days before
 */
public class ResetAlertDialog extends AlertDialog {

	public ResetAlertDialog(Context context) {
		super(context);
		UserPreferences preferences = UserPreferences.getInstance();
		NumberPicker interval = new NumberPicker(context);
		interval.setMinValue(1);
		interval.setMaxValue(60);
		interval.setValue(preferences.getAlertInterval());
		RadioGroup modes = new RadioGroup(context);
		// The array is indexed by the mode's ordinal, so it needs at least one label per
		// AlertMode.
		String[] labels = context.getResources().getStringArray(R.array.AlertsState2);
		for (AlertMode mode : AlertMode.values()) {
			RadioButton button = new RadioButton(context);
			button.setText(labels[mode.ordinal()]);
			// Ids are ordinal plus one, so the mode at ordinal 0 gets id 1; OK subtracts one
			// again, turning id 3 back into the mode at ordinal 2.
			button.setId(mode.ordinal() + 1);
			modes.addView(button);
		}
		modes.check(preferences.getAlertMode().ordinal() + 1);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(interval);
		content.addView(modes);
		setTitle(R.string.alert_title);
		setView(content);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> preferences.setAlert(
				AlertMode.values()[modes.getCheckedRadioButtonId() - 1], interval.getValue()));
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> {
		});
	}
}
