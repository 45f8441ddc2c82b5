package app.event.detail;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;

import app.core.Logger;
import app.event.model.Event;
import app.event.model.EventLabel;
import app.ui.model.TextBlock;
import app.util.AppUtils;
import app.util.DataStore;
import app.util.IntentUris;
import app.web.BaseWebFragment2;
import base.BaseActivity;
import entity.Person;
import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

/**
 * The base of the detail pages (an event, a matchmaking person), which the main window shows as its other pages.
 * The page's view comes from createContentView (or an own createView); its data is loaded in the background
 * (loadData, loadPersonData) each time the page is shown, then shown (populateView, bindView). A page that shows
 * its data (its view visible) is then selected (onPageSelected); a refreshable one is asked to refresh
 * (onRefreshRequested) every minute while it is shown.
 */
public abstract class BaseFragment extends BaseWebFragment2 implements View.OnClickListener {
	private static final int REFRESH_SECONDS = 60;

	protected final String logTag = getClass().getSimpleName();
	protected final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The main window, under the names the pages call it by
	 */
	protected final Host navigator = new Host();

	protected View rootView;
	protected LayoutInflater inflater;
	protected Uri contentUri;
	/**
	 * Whether the page comes back from a saved state
	 */
	protected boolean restored;
	/**
	 * Whether the page sits in the right pane, beside a list
	 */
	protected boolean embedded;

	protected Event currentEvent;
	/**
	 * The catalogue's event this one belongs to, named in the header
	 */
	protected Event parentEventRecord;
	protected Button favoriteButton;
	protected Button favoriteButtonBase;
	protected Button waveButton;
	protected Button ctaButton;
	protected ViewGroup contentContainer;
	protected TextView titleView;
	protected LinearLayout infoLayout;
	protected EyeGuideCFGallery gallery;
	protected LinearLayout galleryContainer;
	protected WebView mapView;

	/**
	 * Shows on the favorite button whether the current event is a favorite
	 */
	protected final Runnable updateRunnable = () -> {
		if (currentEvent != null && favoriteButtonBase != null) {
			favoriteButtonBase.setText(currentEvent.getFavoriteState() != 0 ? R.string.label_favorite_remove : R.string.label_favorite_add);
		}
	};
	private final Runnable refresh = () -> onRefreshRequested(REFRESH_SECONDS);

	/**
	 * The main window's members as the detail pages call them
	 */
	protected final class Host {
		public void open(Uri uri) {
			listener.openExternal(uri);
		}

		public void close() {
			listener.handleBackPress();
		}

		public void goBack() {
			listener.handleBackPress();
		}

		/**
		 * Marks the pages of the uri for a reload when they are shown again
		 */
		public void invalidate(Uri uri) {
			listener.markForReload(uri);
		}

		public boolean isListVisible() {
			return listener.getListAdapter() != null;
		}

		/**
		 * Drops the reload parameter from the pages shown, once they are shown again
		 */
		public void refreshView() {
			((BaseActivity) requireActivity()).removeReloadParams();
		}

		public FragmentManager getSupportFragmentManager() {
			return requireActivity().getSupportFragmentManager();
		}
	}

	protected Host getHostActivity() {
		return navigator;
	}

	protected Host getNavigationHost() {
		return navigator;
	}

	// ---- lifecycle and hooks

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		restored = savedInstanceState != null;
		embedded = container != null && container.getId() == R.id.content_right;
		contentUri = getArguments() != null ? Uri.parse(getArguments().getString("uri")) : null;
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (!isNavigationEnabled()) {
			listener.setUpListener(instanceId, null);
		}
		return rootView;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
		return createContentView(inflater, container, savedInstanceState);
	}

	/**
	 * The page's view; none here, where a page builds it in its own createView
	 */
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	protected boolean shouldPreload() {
		return true;
	}

	@Override
	protected boolean needsNetwork() {
		return false;
	}

	@Override
	protected void doPreload() throws Exception {
		loadData();
		loadPersonData();
	}

	@Override
	protected void onPreload() {
		populateView();
		bindView();
		handler.removeCallbacks(refresh);
		// a page that found no data to show (a hidden view) is neither selected nor refreshed
		if (getView() == null || getView().getVisibility() != View.VISIBLE) {
			return;
		}
		onPageSelected(listener.getSelectedPosition());
		if (isRefreshable()) {
			handler.postDelayed(refresh, REFRESH_SECONDS * DateUtils.SECOND_IN_MILLIS);
		}
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(refresh);
		super.onPause();
	}

	/**
	 * Loads the page's data, in the background
	 */
	protected void loadData() {
	}

	protected void loadPersonData() throws Exception {
	}

	/**
	 * Shows the loaded data
	 */
	protected void populateView() {
	}

	/**
	 * Shows the loaded data: the header, where the page has one
	 */
	protected void bindView() {
		if (isHeaderEnabled()) {
			bindHeader(inflater);
		}
	}

	protected boolean isHeaderEnabled() {
		return false;
	}

	/**
	 * The page has been shown for the position selected in the main window's list
	 */
	public void onPageSelected(int position) {
	}

	protected boolean isRefreshable() {
		return false;
	}

	/**
	 * Asks for the next refresh after the interval (seconds)
	 */
	public void onRefreshRequested(int interval) {
		handler.postDelayed(refresh, interval * DateUtils.SECOND_IN_MILLIS);
	}

	/**
	 * Whether the toolbar leads back from the page; not so beside a list
	 */
	protected boolean isNavigationEnabled() {
		return true;
	}

	// ---- menu

	@Override
	public int getMenuId() {
		return 0;
	}

	@Override
	protected void inflateMenu(Menu menu) {
		onCreateOptionsMenu(menu);
	}

	public void onCreateOptionsMenu(Menu menu) {
		if (hasMenu()) {
			addMenuItems(menu);
		}
	}

	protected boolean hasMenu() {
		return false;
	}

	/**
	 * Adds the share item to the toolbar's menu of a page that has something to share (hasMenu)
	 */
	protected void addMenuItems(Menu menu) {
		if (hasMenu() && menu.findItem(R.id.action_share) == null) {
			menu.add(Menu.NONE, R.id.action_share, Menu.NONE, R.string.menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		hideKeyboard();
	}

	// ---- header and sections

	/**
	 * Notes that the page of the uri was viewed, unless its uri says noTracking
	 */
	protected void initFromUri(Uri uri) {
		if (!trackingDisabled) {
			DataStore.getInstance().trackPageView(uri.toString(), getTitle());
		}
	}

	protected void initViews() {
		if (favoriteButtonBase != null) {
			favoriteButtonBase.setOnClickListener(this);
		}
	}

	/**
	 * The title in the toolbar and the page; the subtitle below it
	 */
	protected void bindHeader(LayoutInflater inflater) {
		String title = getTitle();
		applyTitle(title);
		if (titleView != null) {
			titleView.setText(title);
		}
		addInfo(inflater, getSubtitle());
	}

	protected String getSubtitle() {
		return parentEventRecord != null ? parentEventRecord.getTitle() : null;
	}

	protected void bindCategory(Event event) {
		if (infoLayout != null) {
			infoLayout.removeAllViews();
			addInfo(inflater, EventLabel.create(event.getCategory(), null, null).getLabel());
		}
	}

	private void addInfo(LayoutInflater inflater, String text) {
		if (infoLayout != null && !TextUtils.isEmpty(text)) {
			TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, infoLayout, false);
			row.setText(text);
			infoLayout.addView(row);
			infoLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The event's place on the hall plan
	 */
	protected void bindLocation(Event event) {
		if (TextUtils.isEmpty(event.getLocation())) {
			mapView.setVisibility(View.GONE);
		} else {
			mapView.loadUrl("file://" + AssetLoader.INSTANCE.resolveAssetPath("hallplan.html") + "?location=" + Uri.encode(event.getLocation()));
			mapView.setVisibility(View.VISIBLE);
		}
	}

	protected void bindTextView(String text, int id) {
		TextView view = rootView.findViewById(id);
		view.setText(text);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * The description, a paragraph a row; false where there is none
	 */
	protected boolean bindDescription(TableLayout layout, Event event, LayoutInflater inflater, String description) {
		if (event == null || TextUtils.isEmpty(description)) {
			return false;
		}
		layout.removeAllViews();
		for (String paragraph : description.split("\n\\s*\n")) {
			TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, layout, false);
			row.setText(formatDescription(new TextBlock(paragraph), paragraph));
			row.setMovementMethod(LinkMovementMethod.getInstance());
			layout.addView(row);
		}
		layout.setVisibility(View.VISIBLE);
		return true;
	}

	protected Spanned formatDescription(TextBlock block, String description) {
		return new SpannedString(block.getText());
	}

	/**
	 * The events linked to the page's event under a heading, then the page's own link buttons
	 */
	protected void bindLinkedEvents(LinearLayout listLayout, List events, int singleLabel, int pluralLabel) {
		listLayout.removeAllViews();
		if (events != null && !events.isEmpty()) {
			addHeader(listLayout, getString(events.size() == 1 ? singleLabel : pluralLabel));
			addEventButtons(listLayout, events, false);
		}
		listLayout.setVisibility(listLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		addLinkButtons(inflater, listLayout, currentEvent);
	}

	protected void addLinkButtons(LayoutInflater inflater, LinearLayout listLayout, Event event) {
	}

	protected void bindSection(LayoutInflater inflater, View root, int containerId, List events) {
		LinearLayout section = root.findViewById(containerId);
		section.removeAllViews();
		if (events != null && !events.isEmpty()) {
			addEventButtons(section, events, false);
		}
		section.setVisibility(section.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The meetings (events of the event server) under the title and the text
	 */
	protected void showPendingMeetings(LinearLayout container, List meetings, int titleRes, int textRes) {
		if (container == null || meetings == null || meetings.isEmpty()) {
			return;
		}
		container.removeAllViews();
		addHeader(container, getString(titleRes));
		TextView text = new TextView(getContext());
		text.setText(textRes);
		container.addView(text);
		addEventButtons(container, meetings, true);
		container.setVisibility(View.VISIBLE);
	}

	private void addHeader(LinearLayout layout, String title) {
		SectionHeaderView header = new SectionHeaderView(getContext(), null);
		header.setText(title);
		layout.addView(header);
	}

	/**
	 * A button for each event, opening its page: the event server's where remote is set, else the catalogue's
	 */
	private void addEventButtons(LinearLayout layout, List events, boolean remote) {
		for (final Event event : (List<Event>) events) {
			Button button = (Button) inflater.inflate(R.layout.listitem_wordlist_button, layout, false);
			button.setText(event.getTitle());
			button.setOnClickListener(view -> navigator.open(remote ? IntentUris.lectureUri(event.getId()) : IntentUris.eventUri(event.getId())));
			layout.addView(button);
		}
	}

	/**
	 * The link button of a shareable event, titled
	 */
	protected void bindShareLinks(String title, Event event, View.OnClickListener clickListener) {
		TextView link = rootView.findViewById(R.id.button_eventlink);
		link.setText(title);
		link.setOnClickListener(clickListener);
		link.setVisibility(IntentUris.isShareable(event.getShareUrl()) ? View.VISIBLE : View.GONE);
	}

	protected void loadWebViewContent(String url, int id, WebView webView) {
		WebView view = webView != null ? webView : rootView.findViewById(id);
		view.getSettings().setJavaScriptEnabled(true);
		view.loadUrl(IntentUris.toLoadableUrl(url));
	}

	protected Bitmap loadBitmap(File file) {
		return AppUtils.loadBitmapCached(file, null);
	}

	// ---- marks

	/**
	 * Adds the event to the favorites (state 0) or removes it from them
	 */
	protected void updateFavorite(Event event, int state) {
		SQLiteDatabase db = DataStore.getInstance().getDatabase();
		if (state != 0) {
			db.delete(DataStore.TABLE_FAVORITES, "id = ? AND type = 'event'", new String[]{event.getId()});
		} else {
			ContentValues values = new ContentValues();
			values.put("id", event.getId());
			values.put("type", "event");
			db.insertWithOnConflict(DataStore.TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		handler.post(updateRunnable);
	}

	/**
	 * Waves to the person (state 0) or takes the wave back; the wave is kept on the device
	 */
	protected void toggleWave(Person person, int state) {
		EyeGuideCFApp.getInstance().setFlag("wave_" + person.getId(), state == 0);
		waveButton.setSelected(state == 0);
	}

	protected void setupWaveButton(String label, Person person, View.OnClickListener clickListener) {
		waveButton.setText(label);
		waveButton.setSelected(EyeGuideCFApp.getInstance().getFlagValue("wave_" + person.getId(), false));
		waveButton.setOnClickListener(clickListener);
		waveButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The button of the id with the text, hidden where there is no text
	 */
	protected Button setupButton(String text, int id, View.OnClickListener clickListener) {
		Button button = rootView.findViewById(id);
		if (TextUtils.isEmpty(text)) {
			button.setVisibility(View.GONE);
		} else {
			button.setText(text);
			button.setOnClickListener(clickListener);
			button.setVisibility(View.VISIBLE);
		}
		return button;
	}

	// ---- links and intents

	protected void openUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			navigator.open(Uri.parse(url));
		}
	}

	/**
	 * Opens the first web address in the text
	 */
	protected void openLink(String text) {
		Matcher matcher = Patterns.WEB_URL.matcher(text != null ? text : "");
		if (matcher.find()) {
			String url = matcher.group();
			openUrl(Uri.parse(url).getScheme() != null ? url : "https://" + url);
		}
	}

	/**
	 * Writing to an e-mail address, else calling a number
	 */
	protected Intent createContactIntent(String contact) {
		return contact.contains("@") ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact))
				: new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact));
	}

	protected Intent createAddressIntent(String address) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
	}

	protected Intent createChatIntent(String chat) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(chat));
	}

	/**
	 * Starts the intent; a toast where no app takes it
	 */
	protected void startIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), R.string.no_app_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The folder of the downloaded files, as a web view's base url
	 */
	protected String getBaseUrl() {
		return Uri.fromFile(AssetLoader.INSTANCE.getDirectory(false)) + "/";
	}

	protected String getShareText() {
		return null;
	}

	/**
	 * The file name of the page's picture that a share takes along; none here
	 */
	protected String buildImageName() {
		return null;
	}

	/**
	 * Shares the event's text and link, with a picture of the page where it names one
	 */
	protected void shareEvent(Event event) {
		String text = getShareText();
		String url = event.getShareUrl();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, event.getTitle())
				.putExtra(Intent.EXTRA_TEXT, text == null ? url : url == null ? text : text + "\n\n" + url);
		View content = contentContainer != null ? contentContainer : rootView;
		String imageName = buildImageName();
		if (imageName != null && content.getWidth() > 0 && content.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
			content.draw(new Canvas(bitmap));
			File file = new File(AssetLoader.INSTANCE.getDirectory(true), imageName);
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				send.setType("image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_STREAM,
						FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".files", file));
			} catch (IOException e) {
				Logger.w("no picture of " + logTag, e);
			}
		}
		startIntent(Intent.createChooser(send, event.getTitle()));
	}
}
