/*
 * Hosts the settings pages in a ViewPager with a tab strip and acts as their
 * SettingsActionListener. The adapter builds page type 0, a GeneralSettingsView, and, when the
 * activity has the HTML favorites tab, page type 1, a PreferencesScrollView, each getting this
 * fragment as its listener. Role 1 from a page requests dialog 28, which onCreateDialog turns into
 * a ResetAlertDialog. Role 2 launches the notification permission request; its result sets the
 * push flag and, on denial, requests dialog 29, which offers the system notification settings.
 */
package app.settings;

import app.core.AppSettings;
import app.core.Logger;
import app.dialogs.ResetAlertDialog;
import tabs.TabController;
import app.util.AnalyticsSession;
import app.util.ViewHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

import app.web.BaseWebFragment2;

public final class SettingsFragment extends BaseWebFragment2 implements SettingsActionListener
{

	// Pages required to display the settings view
	private static final Integer[] pageTypes =
			{ 0, 1
			};

	private ViewPager viewPager;
	private PagerTabStrip tabStrip;
	/**
	 * Registered in createView only when push is supported on Android 13 or later. That matches
	 * the only case in which GeneralSettingsView shows the notifications row and can send role 2.
	 */
	private ActivityResultLauncher<String> notificationPermissionLauncher;


	private final class SettingsPagerAdapter extends PagerAdapter
	{
		/**
		 * Raw list of Integer type codes, which are cast back to int when read.
		 */
		ArrayList pageList;
		final SettingsFragment owner;

		public SettingsPagerAdapter(SettingsFragment owner)
		{
			super();
			this.owner = owner;
			pageList = new ArrayList<>();

			// Only skip preferences page if we don't show the fav tab
			boolean showPreferences = ((EgcfFragmentActivity) requireActivity()).hasTab(TabController.TabType.HTML_FAVORITES);
			if(!showPreferences)
			{
				pageList.add(0);
			}
			else
			{
				pageList.addAll(Arrays.asList(pageTypes));
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public int getCount()
		{
			return pageList.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return titleFor((int) pageList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Each call builds a fresh page and adds it to the container. destroyItem removes it
			// again, and isViewFromObject can compare views directly because the view is also the
			// returned key.
			Logger.debug("instantiateItem "+position);
			View view = createPage((int)pageList.get(position));
			container.addView(view);
			ViewHelper.prepare(view);

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view.equals(object);
		}

		/***
		 *
		 * @param index page type
		 * @return the view of the settings page
		 */
		private View createPage(int index)
		{
			// An unknown type code throws RuntimeException. Each created page gets the owning
			// fragment as its listener before it is returned.
			Logger.debug("createPageIndex "+index);
			SettingsPage settingsPage = null;
			ViewGroup viewGroup = null;

			switch(index)
			{
				case 0:
					viewGroup = new GeneralSettingsView(owner.requireActivity());
					settingsPage = (GeneralSettingsView) viewGroup;
					break;

				case 1:
					viewGroup = new PreferencesScrollView(owner.requireActivity());
					settingsPage = (PreferencesScrollView) viewGroup;
					break;

				default:
					break;
			}
			if(viewGroup == null)
			{
				throw new RuntimeException("Undefined settings page class " + Integer.toString(index));
			}
			settingsPage.setListener(owner);
			return viewGroup;
		}

		private String titleFor(int pageType)
		{
			// -1 marks an unknown type, which yields an empty title instead of a resource lookup.
			int titleResource = -1;
			switch(pageType)
			{
			case 0:
				titleResource = R.string.settingsTitle;
				break;

			case 1:
				titleResource = R.string.preferencesTitle;
				break;
			}
			return (titleResource > 0) ? EyeGuideCFApp.getInstance().getString(titleResource) : "";
		}
	}

	@Override
	public int getMenuId()
	{
		return 0;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	)
	{
		View view = inflater.inflate(R.layout.fragment_settings_pager, container, false);
		viewPager = view.findViewById(R.id.pager);
		tabStrip = view.findViewById(R.id.pagerTitle);
		tabStrip.setTextSpacing(60);

		// Darkens the stripe color by scaling its HSV value to 80% while keeping hue and
		// saturation. For example, a value of 1.0 becomes 0.8.
		int stripColor = requireActivity().getResources().getColor(R.color.infoElementStripeEscelsior);
		float[] hsv = new float[3];
		Color.colorToHSV(stripColor, hsv);
		hsv[2] *= 0.8f; // value component
		stripColor=Color.HSVToColor(hsv);

		tabStrip.setBackgroundColor(stripColor);
		tabStrip.setTabIndicatorColor(Color.WHITE); // Indikator der gew. Seite
		tabStrip.setDrawFullUnderline(true);


		viewPager.setAdapter(new SettingsPagerAdapter(this));
		// A settingsPage=fav query parameter opens the preferences tab, but only when the adapter
		// actually includes page type 1.
		if(uri!=null && "fav".equals(uri.getQueryParameter("settingsPage"))
				&& ((SettingsPagerAdapter)viewPager.getAdapter()).pageList.contains(1)){
			viewPager.setCurrentItem(1);
		}

		// Falls back to the generic settings title when none was set.
		if(title==null){
			title=getString(R.string.eg_settings);
		}

		if( AppSettings.isPushSupported() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
			// register the notification permission request
			notificationPermissionLauncher = registerForActivityResult(
					new ActivityResultContracts.RequestPermission(),
					this::onPermissionResult
			);
		}
		return view;
	}

	@Override
	protected boolean needsNetwork() {
		return false;
	}

	@Override
	public void inflateMenu(Menu menu) {

	}

	@Override
	public boolean canShowPrompt() {
		return false;
	}

	@Override
	protected boolean shouldPreload() {
		return false;
	}


	@Override
	public void onAction(View sender, int role){
		// Role 1 requests dialog 28. Role 2 launches the permission request on Android 13 or
		// later, using the launcher registered in createView. Other roles are ignored.
		if(role== 1)
		{
			// event alert dialog
			requestAction(28);
		}
		else if(role== 2)
		{
			if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
				notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int which, Bundle data)
	{
		// Ids 28 and 29 are the ones passed to requestAction in onAction and onPermissionResult.
		// Any other id goes to the base class.
		if(which== 28)
		{
			return new ResetAlertDialog(requireActivity());
		}
		else if(which== 29)
		{
			// notification permission missing
			return createPermissionDialog();
		}
		return super.onCreateDialog(which, data);
	}


	 /**
	  * Opens the system notification settings page for this app, identified by its package name.
	  */
	 private void onOpenSettingsClicked(DialogInterface dialogInterface, int which)
	{
		// open system settings to let the app show its push notif. setting.
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		Context context = getActivity();
		// Provide the package name in the Intent
		String packageName = context.getPackageName();
		Logger.debug("package name "+packageName);

		intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);

		// Start the Activity with the Intent
		startActivity(intent);
	}

	/**
	 * Cancel does nothing, because onPermissionResult has already cleared the push flag.
	 */
	private static void onNegativeClicked(DialogInterface dialog, int i)
	{

	}

	/**
	 * A granted result enables push and registers for it. A denied or null result disables push
	 * and requests the dialog that leads to the system settings.
	 */
	private void onPermissionResult(Boolean granted){
		// user has done something with the permission request dialog.
		if(Boolean.TRUE.equals(granted)){
			AppSettings.setPushEnabled(true);
			AnalyticsSession.registerPush();

		}else{
			Logger.warn("Settings - missing permission POST_NOTIFICATIONS -> disabling notifications");
			AppSettings.setPushEnabled(false);

			// android common UX: offer button to jump to system settings to enable there
			requestAction(29);
		}
	}

	/**
	 * Back and outside touches cannot dismiss this dialog, so the user must choose Cancel or Open
	 * settings.
	 */
	Dialog createPermissionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setTitle(R.string.NotificationDialog_title)
				.setMessage(R.string.NotificationDialog_premiussion_required)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, (dialog, which)-> SettingsFragment.onNegativeClicked(dialog,which) )
				.setPositiveButton(R.string.Open_settings, (dialogInterface, i) -> onOpenSettingsClicked(dialogInterface, i)
				);
		// Create the AlertDialog object and return it
		AlertDialog result = builder.create();

		result.setCancelable(false);
		result.setCanceledOnTouchOutside(false);
		return result;
	}
}
