/*
 * Builds the preferences page from pageClassTable. For each page class that UserPreferences
 * supports, it finds the row's radio group, tags the group with the class, checks the button for
 * the stored PositioningMode, and then listens for changes. A change is mapped back to a mode
 * through the checked button's tag and saved for the group's class. When events are supported, it
 * also binds the completed-events switch and an alert button, whose click is forwarded to the
 * listener as role 1.
 */
package app.settings;

import app.addressbook.AddressBook;
import app.alerts.AlertMode;
import app.central.CentralPage;
import app.core.AppSettings;
import app.event.model.Event;
import app.functionalmap.FunctionalMap;
import interest.Interest;
import app.map.MapPage;
import app.map2d.Map2d;
import app.positioning.PositioningMode;
import app.preferences.PreferenceListener;
import app.preferences.UserPreferences;
import app.user.UserPage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

final class PreferencesScrollView extends ScrollView implements RadioGroup.OnCheckedChangeListener, SettingsPage, PreferenceListener
{
	private CompoundButton historySwitch;
	private Button actionButton;
	/**
	 * Set through setListener and read when the alert button is clicked.
	 */
	SettingsActionListener listener;

	// Pages for which prefernce settings should appear
	private static final Object[][] pageClassTable =
	{
		{ AddressBook.class, R.id.prefAddressbookRow },
		{ Event.class, R.id.prefEventRow },
		{ CentralPage.class, R.id.prefCentralPageRow },
		{ UserPage.class, R.id.prefUserPageRow },
		{ FunctionalMap.class, R.id.prefFunctionalMapRow },
		{ Map2d.class, R.id.prefMap2dRow },
		{ Interest.class, R.id.prefInterestRow },
		{ MapPage.class, R.id.prefMapRow }
	};

	public PreferencesScrollView(Context context)
	{
		super(context);
		
		buildUi();
	}
	
	/**
	 * Checks the first child whose tag maps to the stored mode. If none matches, the group is left
	 * as it was. Every child needs a numeric tag, because tagToMode reads it.
	 */
	private void selectCurrent(Class infoType, RadioGroup rGroup)
	{
		
		PositioningMode infoSetting = UserPreferences.getInstance().getPositioningMode(infoType);
		
		for (int i = 0; i < rGroup.getChildCount(); i++)
		{
		    View child = rGroup.getChildAt(i);
		    PositioningMode settingOfChild = tagToMode(child.getTag());
		    
		    if(infoSetting == settingOfChild)
		    {
		    	rGroup.check(child.getId());
		    	return;
		    }
		}
		
	}
	/**
	 * Searches only the direct children of the container, which must be a ViewGroup. Returns null
	 * when there is no RadioGroup, and buildUi then leaves the row alone.
	 */
	private RadioGroup findRadioGroup(int containerParentId)
	{
		ViewGroup anchorView = findViewById(containerParentId);
		
		for (int i = 0; i < anchorView.getChildCount(); i++)
		{
		    View child = anchorView.getChildAt(i);
		    
		    if(child instanceof RadioGroup)
		    {
		    	return (RadioGroup)child;
		    }
		}
		return null;
	}
	
	private PositioningMode tagToMode(Object tag) // maps a radio button tag to a positioning mode
	{
		final Integer tagInt;
		
		// Tags set in layout XML arrive as text, so non-Integer tags are parsed. Text that is not
		// a number throws NumberFormatException.
		if(tag instanceof Integer)
		{
			tagInt = (Integer)tag;
		}
		else
		{
			tagInt = Integer.valueOf(tag.toString());
		}
		
		// A tag matching none of the four integer resources gives NONE. The automatic tag yields
		// whatever AppSettings.automaticPositioningMode currently holds.
		PositioningMode result = PositioningMode.NONE;
		if(EyeGuideCFApp.getInstance().getIntegerResource(R.integer.tagAutomaticPositioning).equals(tagInt))
		{
			result = AppSettings.automaticPositioningMode;
		}
		else if(EyeGuideCFApp.getInstance().getIntegerResource(R.integer.tagManualPositioning).equals(tagInt))
		{
			result =  PositioningMode.MANUAL;
		}
		else if(EyeGuideCFApp.getInstance().getIntegerResource(R.integer.tagPositioningOnlyHallAndBooth).equals(tagInt))
		{
			result =  PositioningMode.HALL_AND_BOOTH;
		}
		else if(EyeGuideCFApp.getInstance().getIntegerResource(R.integer.tagPositioningCustom).equals(tagInt))
		{
			result =  PositioningMode.CUSTOM;
		}
		return result;
	}

	private void buildUi()
	{
		View.inflate(getContext(), R.layout.settings_preferences_layout, this);

		for(Object[] pageClassDef : pageClassTable)
		{
			// Each entry is a page class followed by its row id. An unsupported class hides its
			// whole row.
			Class infoClass = (Class) pageClassDef[0];
			int rowId = (Integer) pageClassDef[1];

			if(UserPreferences.getInstance().isSupported(infoClass))
			{
				RadioGroup curGroup=findRadioGroup(rowId);
				if(curGroup!=null)
				{
					// The class tag tells the shared onCheckedChanged which class to update. The
					// stored mode is checked before the listener is set, so the initial selection
					// is not written back.
					curGroup.setTag(infoClass);
					selectCurrent(infoClass, curGroup);
					curGroup.setOnCheckedChangeListener(this);
				}
			}
			else
			{
				findViewById(rowId).setVisibility(View.GONE);
			}
		}

		// Map bridging settings (not shown if not in use)
		View mapBridgingRow = findViewById(R.id.prefMapBridgingRow);
		if(mapBridgingRow != null)
		{
			mapBridgingRow.setVisibility(EyeGuideCFApp.getInstance().isMapBridgingEnabled() ? View.VISIBLE
					: View.GONE);
		}

		// Event controls are bound only when events are supported; otherwise historySwitch and
		// actionButton stay null.
		if(!UserPreferences.getInstance().isSupported(Event.class))
		{
			findViewById(R.id.prefEventSubNavPanel).setVisibility(View.GONE);
		}
		else
		{
			historySwitch = findViewById(R.id.prefEventHistoryOnOffSwitch);
			historySwitch.setChecked(UserPreferences.getInstance().isShowingCompletedEvents());
			// The sort panel's visibility follows the switch both at start and on each change.
			findViewById(R.id.prefEventHistorySortPanel).setVisibility(historySwitch.isChecked() ? View.VISIBLE : View.GONE);

			historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean showCompletedEvents)
				{
					findViewById(R.id.prefEventHistorySortPanel).setVisibility(historySwitch.isChecked() ? View.VISIBLE : View.GONE);
					UserPreferences.getInstance().setShowCompletedEvents(showCompletedEvents);
				}
			});

			actionButton  = findViewById(R.id.prefEventResetListButton);
			actionButton.setStateListAnimator(null);
			updateButtonText();
			actionButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// ask the host to show the event alert dialog
					listener.onAction(PreferencesScrollView.this, 1);
				}
			});
		}
	}

	/**
	 * The label comes from an array indexed by AlertMode ordinal, so both arrays must be ordered
	 * like AlertMode, and AlertsState2 is used when the interval is above 1. For example, interval
	 * 3 with a mode other than AT_START gives "3 " followed by the AlertsState2 entry at that
	 * ordinal, while AT_START shows its label with no number.
	 */
	private void updateButtonText(){
		String[] labels;
		AlertMode buttonMode = UserPreferences.getInstance().getAlertMode();
		int interval = UserPreferences.getInstance().getAlertInterval();
		if(interval>1){
			labels = getResources().getStringArray(R.array.AlertsState2);
		}else{
			labels = getResources().getStringArray(R.array.AlertsState1);
		}
		if(buttonMode!=AlertMode.AT_START){
			actionButton.setText(interval + " " + labels[buttonMode.ordinal()]);
		}else{
			actionButton.setText(labels[buttonMode.ordinal()]);
		}
	}

	@Override
	public void setListener(SettingsActionListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Paired with removal in onDetachedFromWindow.
		UserPreferences.getInstance().addListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Reads the class stored by buildUi and the mode from the checked button's tag.
		Class classType = (Class) group.getTag();
		View radioButton = group.findViewById(checkedId);
		PositioningMode newMode = tagToMode(radioButton.getTag());
		
		UserPreferences.getInstance().setPositioningMode(classType, newMode);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		UserPreferences.getInstance().removeListener(this);
	}

	/**
	 * Positioning and reset notifications are not acted on; only onAlertSettingsChanged refreshes
	 * the page.
	 */
	@Override
	public void onPreferenceChanged(String type, Class typeClass,
			Integer preference)
	{
	}
	
	@Override
	public void onPreferencesReset()
	{
	}

	@Override
	public void onAlertSettingsChanged()
	{
		updateButtonText();
	}
}
