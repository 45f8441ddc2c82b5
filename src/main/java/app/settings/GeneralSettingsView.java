/*
 * Builds the general settings page: it inflates a table layout, sets each switch from its stored
 * setting, hides rows whose feature is unavailable, and writes most changes straight back to
 * AppSettings or the app preferences. Turning notifications on under Android 13 or later is not
 * saved here. Instead it is passed to the SettingsActionListener as role 2, so the host can ask
 * for the notification permission. While attached, the view observes AppSettings, and
 * refreshSwitch reloads the notifications switch from the stored value.
 */
package app.settings;

import app.clientcontext.ClientContextContent;
import app.core.AppSettings;
import app.core.Logger;
import app.core.SettingsObserver;
import app.main.ContentHost;
import app.services.Analytics;
import app.services.UpdateInterval;
import app.util.AnalyticsSession;
import app.util.DataStore;
import app.util.ShortcutSupport;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

final class GeneralSettingsView extends TableLayout implements SettingsPage, SettingsObserver
{
	/**
	 * Kept as a field, unlike the other switches, so refreshSwitch can reset it after the
	 * permission result changes the stored push flag.
	 */
	private CompoundButton notificationsSwitch;
	/**
	 * Set through setListener. It must be non-null before the notifications switch is turned on
	 * under Android 13 or later.
	 */
	SettingsActionListener	listener;


	public GeneralSettingsView(Context context)
	{
		super(context);

		setUp();
	}


	private void setUp()
	{
		View.inflate(getContext(), R.layout.settings_general_layout, this);

		TableRow pushRow = findViewById(R.id.notificationsRow);
		notificationsSwitch = pushRow.findViewById(R.id.notificationsSwitch);
		// The initial state is set before the listener is attached, so loading the stored value
		// does not write it back.
		notificationsSwitch.setChecked(AppSettings.isPushEnabled());
		notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Logger.debug("pushButton onCheckedChanged " + isChecked);
				// On Android 13 or later, switching on only forwards role 2, and the stored flag
				// stays unchanged until the host's permission result sets it. Switching off, or
				// any change on older versions, is saved at once, and switching on also registers
				// for push.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isChecked){
					// ask the host to request the notification permission
					listener.onAction(GeneralSettingsView.this, 2);
				}else{
					AppSettings.setPushEnabled(isChecked);
					if(isChecked){
						AnalyticsSession.registerPush();
					}
				}

			}
		});

		// The row is hidden rather than removed, so notificationsSwitch still exists and
		// refreshSwitch can keep using it.
		if(AppSettings.isPushSupported())
		{
			pushRow.setVisibility(View.VISIBLE);
		}
		else
		{
			pushRow.setVisibility(View.GONE);
		}

		// Stats service
		TableRow statsRow = findViewById(R.id.googleAnalyticsRow);
		// The analytics switch defaults to off when no preference is stored. Each change updates
		// both the stored preference and Analytics.
		if(DataStore.getInstance().isAnalyticsConfigured())
		{
			CompoundButton statsSwitch = statsRow.findViewById(R.id.googleAnalyticsSwitch);
			statsSwitch.setChecked(EyeGuideCFApp.getInstance().getBooleanPreference("googleAnalyticsEnabled", Boolean.FALSE));
			statsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					EyeGuideCFApp.getInstance().putBooleanPreference("googleAnalyticsEnabled", isChecked);
					Analytics.setEnabled(isChecked);
				}
			});
		}
		else
		{
			// Stats service not configured: hide UI
			statsRow.setVisibility(View.GONE);
		}

		CompoundButton optionSwitch = findViewById(R.id.shorterOutsourcingOptionSwitch);
		optionSwitch.setChecked(AppSettings.isShorterOutsourcingOption());
		optionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettings.setShorterOutsourcingOption(isChecked);

			}
		});

		TableRow clientContextRow = findViewById(R.id.clientContextRow);
		// Shown only when the feature is available and a client context already exists.
		if(EyeGuideCFApp.getInstance().isClientContextAvailable() && EyeGuideCFApp.getInstance().getClientContext() != null)
		{
			CompoundButton clientContextSwitch = clientContextRow.findViewById(R.id.clientContextSwitch);
			clientContextSwitch.setChecked(AppSettings.isClientContextEnabled());
			clientContextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					AppSettings.setClientContextEnabled(isChecked);

					// Enabling assumes the view's Context is a ContentHost and opens the client
					// context content there. Disabling clears the stored client context.
					if(isChecked)
					{
						((ContentHost) getContext()).show(ClientContextContent.create());
					}
					else
					{
						EyeGuideCFApp.getInstance().resetClientContext();
					}
				}
			});
		}
		else
		{
			clientContextRow.setVisibility(View.GONE);
		}
		
		
		TableRow homeScreenShortcutRow = findViewById(R.id.homeScreenShortcutRow);
		
		// Needs both the app flag and ShortcutSupport on this device. Changes are saved through
		// applyToggle.
		if(EyeGuideCFApp.getInstance().isHomeScreenShortcutAvailable() && ShortcutSupport.isAvailable(EyeGuideCFApp.getInstance().getApplicationContext()))
		{
			CompoundButton homeScreenShortcutSwitch = homeScreenShortcutRow.findViewById(R.id.homeScreenShortcutSwitch);
			homeScreenShortcutSwitch.setChecked(AppSettings.isHomeScreenShortcutEnabled());
			homeScreenShortcutSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> applyToggle(buttonView, isChecked));
		}
		else
		{
			homeScreenShortcutRow.setVisibility(View.GONE);
		}

		// Update interval
		Spinner spinner = findViewById(R.id.updateInterval);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
				R.array.pref_update_interval, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// The stored value is an UpdateInterval constant name, or ON_START when missing, and
		// valueOf throws if it names no constant. The string array given to setLabels is the same
		// one backing the adapter, so the constant's label maps back to a spinner position.
		String curInterval = EyeGuideCFApp.getInstance().getStringPreference("listUpdateInterval", UpdateInterval.ON_START.name());
		String[] values=getResources().getStringArray(R.array.pref_update_interval);
		UpdateInterval.setLabels(values);
		spinner.setSelection(adapter.getPosition(UpdateInterval.valueOf(curInterval).getLabel()));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The position is used as an enum index, so pref_update_interval must list labels
				// in UpdateInterval declaration order. For example, position 0 stores the name of
				// the first constant.
				UpdateInterval interval = UpdateInterval.values()[position];
				EyeGuideCFApp.getInstance().putStringPreference("listUpdateInterval", interval.name());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	private static void applyToggle(CompoundButton buttonView, boolean isChecked)
	{
		AppSettings.setHomeScreenShortcutEnabled(isChecked);
	}

	/**
	 * Observer callback. If the stored state differs, setChecked also runs the switch's change
	 * listener.
	 */
	@Override
	public void refreshSwitch()
	{
		notificationsSwitch.setChecked(AppSettings.isPushEnabled());
	}

	@Override
	public void setListener(SettingsActionListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Paired with removal in onDetachedFromWindow, so observation lasts only while the view is
		// attached.
		AppSettings.addObserver(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		AppSettings.removeObserver(this);
	}
}
