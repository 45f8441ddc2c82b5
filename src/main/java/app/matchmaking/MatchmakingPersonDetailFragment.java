/*
 * Shows one matchmaking person's detail page: loadPersonData resolves the person from the
 * signed-in user's profile, or fetches it synchronously, and builds interestMap, where each
 * group's ids are ordered by how well they match the user's counterpart group. bindView then fills
 * the header, contact buttons and contact-request form, and calls loadProfileHtml. loadProfileHtml
 * renders interests either as HTML from an asset template into the WebView or as native TextViews
 * when the template is empty. onClick routes every button that was set up with this fragment as
 * listener. A broadcast receiver, active only between onStart and onStop, marks the person as a
 * contact when a confirmation for this peer arrives, and refresh or page selection posts the
 * device calendar's upcoming events to look up free meeting slots.
 */
package app.matchmaking;

import app.util.CalendarUtils;
import app.util.ErrorHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import app.common.InterestDisplayType;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import entity.InterestProfile;

import api.MatchmakingApi;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import app.core.Logger;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import social.SocialNetwork;

import app.event.detail.BaseFragment;
import app.util.IdUtils;
import app.util.IntentUris;
import app.util.StringUtils;
import app.util.DataStore;

import de.teldatix.android.eyeguidecf.AssetLoader;

import entity.MatchmakingProfile;
import entity.Person;
import entity.FreeSlot;

import api.ApiClient;
import api.SessionManager;

import app.core.AppSettings;

import interest.InterestFormatter;
import interest.Interest;

import app.event.data.EventRepository;

import matching.InterestMatcher;

import app.network.ResponseCallback;

/**
 * Implements View.OnClickListener because every button passed to setupButton, updateActionButtons
 * or setupWaveButton gets this fragment as its listener, so all clicks land in onClick.
 */
public class MatchmakingPersonDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The signed-in user's profile from SessionManager. Its id goes with every API call here, and
     * its interests supply the ids used to highlight common interests. Some 403 handlers set it to
     * null.
     */
    private MatchmakingProfile currentProfile;
    /**
     * Stays null until loadPersonData finds the person; bindView leaves the screen when it is
     * still null.
     */
    private Person person;
    /**
     * Maps category to the person's groups, sorted by match. It is null when the person has no
     * interests, and loadProfileHtml then renders nothing.
     */
    private HashMap<String, InterestProfile> interestMap;

    private CircleImageView photoView;
    private ViewGroup interestsContainer;
    private ViewGroup searchContainer;
    private ViewGroup offerContainer;
    private WebView webView;

    private TextView nameText;
    private TextView positionText;
    private TextView descriptionText;
    private TextView quoteText;
    private View quoteContainer;
    private ViewGroup contactLayout;
    private EditText messageInput;
    private Button requestButton;
    private TextView requestStatusText;
    private TextView languageText;
    private ViewGroup extraSection;
    private TextView hideHintText;
    private Button hideButton;
    private Button unhideButton;

    private Button emailButton;
    private Button phoneButton;
    private Button addressButton;
    private Button urlButton;
    private Button linkedinButton;
    private Button twitterButton;
    private Button instagramButton;
    private Button facebookButton;
    private Button chatButton;
    private Button vcardButton;
    private Button websiteButton;
    private Button shareButton;
    private Button exportButton;
    private Button connectButton;
    private Button profileButton;

    /**
     * Created with the fragment and reused: registered in onStart and unregistered in onStop.
     */
    private ConfirmReceiver receiver = new ConfirmReceiver();
    /**
     * Used only to look up localized category titles; the item lists come from new
     * InterestFormatter instances built from id lists.
     */
    private InterestFormatter interestFormatter = new InterestFormatter();

    /**
     * From API 33 (TIRAMISU), a receiver registered at runtime must declare whether it is
     * exported. RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach it. Exceptions are
     * printed and not rethrown, so onStart still runs.
     */
    private void registerConfirmReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to the matchmaking CONFIRM action by turning the shown person into a contact on
     * screen.
     */
    class ConfirmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only a peer_id equal to the shown person's id counts. A missing extra, a person
                // not yet loaded, or another person's id leaves the screen unchanged.
                String peerId = intent.getStringExtra("peer_id");
                if ((peerId != null) && (person != null) &&
                        peerId.equals(person.getId())) {
                    refreshVisibility();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * If the person list is visible, it is told by broadcast to reload now. Otherwise the list and
     * filter URIs are invalidated, so the host reloads them the next time they are shown.
     */
    private void sendReloadBroadcast() {
        if (getHostActivity().isListVisible() && (getActivity() != null)) {
            Logger.debug(getClass(), "send reload person list broadcast");
            Intent intent = new Intent();
            intent.setAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD");
            getActivity().sendBroadcast(intent);
        } else {
            // Both URIs share the app's matchmaking base and differ only in the last segment,
            // "list" or "filter".
            Uri listUri = IntentUris.buildUri(EyeGuideCFApp.getInstance().matchmakingBase, "list");
            Uri filterUri = IntentUris.buildUri(EyeGuideCFApp.getInstance().matchmakingBase, "filter");
            getHostActivity().invalidate(listUri);
            getHostActivity().invalidate(filterUri);
        }
    }

    /**
     * Sends the calendar events under the key "user1". A JSONException only prints a trace, and
     * then no request is sent.
     */
    private void requestFreeSlots() {
        try {
            JSONArray eventList = collectCalendarEvents();
            JSONObject selectedEvents = new JSONObject();
            selectedEvents.put("user1", eventList);
            postFreeSlots(selectedEvents);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postFreeSlots(JSONObject selectedEvents) {
        ApiClient.findFreeSlots(getActivity(), person, selectedEvents, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The success body is expected to be a JSON array of objects with
                    // epoch-millisecond "from" and "to" values and an int "id". Each one becomes a
                    // FreeSlot.
                    JSONArray jsonArray = new JSONArray(response);
                    List<FreeSlot> slotList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each slot gets its own Calendar pair, because FreeSlot keeps the
                        // instances it is given and reusing one pair would make every slot share
                        // the last times.
                        final Calendar startDate = Calendar.getInstance();
                        final Calendar endDate = Calendar.getInstance();
                        startDate.setTimeInMillis(jsonArray.getJSONObject(i).getLong("from"));
                        endDate.setTimeInMillis(jsonArray.getJSONObject(i).getLong("to"));

                        FreeSlot freeSlot = new FreeSlot(jsonArray.getJSONObject(i).getInt("id"), startDate, endDate);
                        slotList.add(freeSlot);
                    }
                    // Inside this anonymous callback, this is the callback, which is why
                    // openPersonUri is declared on it. Choosing a slot then opens the person URI.
                    new SlotSelectionFragment(slotList, person, () -> this.openPersonUri()).show(getParentFragmentManager(), null);

                } catch (JSONException e) {
                    // The array parse failed, so the body may be an error object that
                    // ErrorHandler.handleError can show. If it handles nothing, a generic error is
                    // shown. A body that is an array whose items lack "from", "to" or "id" also
                    // fails here as an object and ends in the generic error.
                    try {
                        JSONObject answer = new JSONObject(response);
                        if (!ErrorHandler.handleError(answer, getActivity())) {
                            Logger.logError("findFreeSlots", e);
                            ErrorHandler.showError(getActivity());
                        }
                    } catch (JSONException notJson) {
                        Logger.logError("findFreeSlots", notJson);
                        ErrorHandler.showError(getActivity());
                    }
                }
            }

            private void openPersonUri() {
                navigator.open(IntentUris.getPersonUri(person));
            }

            @Override
            public void onFailure(Exception e) {
                ErrorHandler.showError(getActivity());
            }

            @Override
            public void onError(int httpCode, String errResponse) {
                ErrorHandler.showError(getActivity());
            }
        });
    }

    /**
     * Runs when a CONFIRM broadcast for this person arrives. Setting isContact means later binds
     * see the contact state. shareButton and exportButton are only assigned in bindView, so they
     * are null if the broadcast comes earlier. The export rule matches bindView's, with isContact
     * now true.
     */
    private void refreshVisibility() {
        person.isContact = true;
        if (shareButton != null) {
            shareButton.setVisibility(View.VISIBLE);
        }
        if (exportButton != null) {
            exportButton.setVisibility(
                    AppSettings.isContactExportEnabled() && (person.contactSharingAllowed != null)
                            && person.contactSharingAllowed ? View.VISIBLE : View.GONE);
        }
        if (contactLayout != null) {
            // Once the person is a contact, the request form is hidden.
            contactLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only flips the local flag; the server call was already made by hideContact or unhideContact,
     * whose callbacks lead here. It then swaps the hide and unhide buttons and reloads or
     * invalidates the list so the person's hidden state shows there too.
     */
    private void toggleHidden() {
        person.setHidden(!person.isHidden());
        Logger.debug(getClass(), "matchmaking hide person " + person.isHidden());
        updateActionButtons();
        sendReloadBroadcast();
    }

    private void unhideContact() {
        Logger.debug(getClass(), "unhide contact");

        // The hidden flag is flipped only from onContactUnhidden, so the screen changes only when
        // ErrorHandler.JsonCallback calls it.
        MatchmakingApi.unhideContact(getActivity(), currentProfile.getId(), person.getId(), new ErrorHandler.JsonCallback(getActivity(),
                this::onContactUnhidden));
    }

    private void unregisterConfirmReceiver() {
        // Paired with registerConfirmReceiver in onStart.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Renders the category's plain interest list. With html true it returns an h3 header and a ul,
     * and ids contained in commonInterests get the common-interest CSS class. With html false it
     * adds TextViews to interestsContainer and returns an empty string, since sb stays empty. Both
     * modes return "" when there are no interests or the category has no localized title.
     */
    private String buildInterestSection(String category, InterestProfile interestProfile,
                                        final boolean html, List<String> commonInterests) {

        StringBuilder sb = new StringBuilder();
        if ((interestProfile == null) || (interestProfile.getInterests() == null)
                || (interestProfile.getInterests().size() <= 0)) {
            return sb.toString();
        }
        List<String> interests = interestProfile.getInterests();

        String localizedCategory = interestFormatter.getCategory(InterestDisplayType.LIST, category).getTitle();
        if (TextUtils.isEmpty(localizedCategory)) {
            return "";
        }

        if (html) {
            sb.append("<h3 class='egcfMMHeaderText'>");
            sb.append("<span>");
            sb.append(localizedCategory);
            sb.append("</span>");
            sb.append("</h3>");
        } else {
            // Making this container visible also makes later loadProfileHtml calls return early.
            interestsContainer.setVisibility(View.VISIBLE);

            TextView headerView = new TextView(getActivity());
            // addView must come first: it gives the header LinearLayout params from the container,
            // which the margin cast below relies on. The margin of 8 is in pixels.
            interestsContainer.addView(headerView);
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            headerView.setText(localizedCategory);
            headerView.setTextColor(ContextCompat.getColor(getActivity(), R.color.label_text));
            headerView.setTypeface(Typeface.DEFAULT_BOLD);
            ((LinearLayout.LayoutParams) headerView.getLayoutParams()).bottomMargin = 8;
        }

        // Item order and titles come from a new InterestFormatter built from this category's ids,
        // in DETAIL display order.
        List<Interest> sortedInterests = (new InterestFormatter(interests)).getItems(InterestDisplayType.DETAIL);
        if (html) {
            sb.append("<ul>");
        }
        for (Interest interest : sortedInterests) {
            if (html) {
                String cssClass = "";
                // Matching is by id, so an item is highlighted only when the user's list holds the
                // same id; a null list highlights nothing.
                if ((commonInterests != null) && commonInterests.contains(interest.getId())) {
                    cssClass = "egcfMMCommonInterest";
                }
                sb.append("<li class='");
                sb.append(cssClass);
                sb.append("'><a>");
                sb.append(interest.getTitle());
                sb.append("</a></li>");
            } else {
                // Native mode draws a bullet per item and has no common-interest highlighting.
                TextView iView = new TextView(getActivity());
                iView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                iView.setText("• " + interest.getTitle());
                interestsContainer.addView(iView);
            }
        }

        if (html) {
            sb.append("</ul>");
        }
        return sb.toString();
    }

    /**
     * Renders an offer or search group for one category. In HTML mode, showHeader adds the section
     * title read from the container's first child, which must be a SectionHeaderView, followed by
     * the category title with a colon. In native mode it adds views to container and returns "".
     */
    private String buildInterestGroup(String category, List<String> interestIds, ViewGroup container,
                                      final boolean html, final List<String> commonInterests,
                                      final boolean showHeader) {

        StringBuilder sb = new StringBuilder();
        if ((interestIds == null) || (interestIds.size() <= 0)) {
            return sb.toString();
        }

        // Items are resolved before the title check, so a category without a localized title is
        // dropped even when it has items.
        List<Interest> interests = new InterestFormatter(interestIds).getItems(InterestDisplayType.DETAIL);
        String localizedCategory = interestFormatter.getCategory(InterestDisplayType.LIST, category).getTitle();
        if (TextUtils.isEmpty(localizedCategory)) {
            return "";
        }

        if (html) {
            StringBuilder liBuilder = new StringBuilder();

            if (showHeader) {
                // Relies on the layout placing a SectionHeaderView at index 0 of the offer and
                // search sections; any other view there fails the cast.
                SectionHeaderView headerView = (SectionHeaderView) container.getChildAt(0);
                sb.append("<h3 class='egcfMMHeaderText'>");
                sb.append("<span>");
                sb.append(headerView.getText());
                sb.append("</span>");
                sb.append("</h3>");
            }

            sb.append("<h3 class='egcfMMTitleText'>");
            sb.append(localizedCategory);
            sb.append(":");

            sb.append("</h3>");
            for (Interest interest : interests) {
                String cssClass = "";
                if ((commonInterests != null) && commonInterests.contains(interest.getId())) {
                    cssClass = "egcfMMCommonInterest";
                }
                liBuilder.append("<li class='");
                liBuilder.append(cssClass);
                liBuilder.append("'><a>");
                liBuilder.append(interest.getTitle());
                liBuilder.append("</a></li>");
            }
            // When the formatter yields no items, no empty ul is written, but the category title
            // stays.
            if (liBuilder.length() > 0) {
                sb.append("<ul>");
                sb.append(liBuilder);
                sb.append("</ul>");
            }
        } else {
            container.setVisibility(View.VISIBLE);

            TextView headerView = new TextView(getActivity());
            // The header is added before the cast so it already has LinearLayout params. It gets a
            // 16 px top margin and an 8 px bottom margin.
            container.addView(headerView);
            ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin = 16;
            ((LinearLayout.LayoutParams) headerView.getLayoutParams()).bottomMargin = 8;
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            headerView.setText(localizedCategory);
            headerView.setTypeface(Typeface.DEFAULT_BOLD);

            // Ten or more items go into one comma-separated TextView, so 12 items become one line
            // with 11 separators. Fewer items get one 14sp bullet view each.
            if (interests.size() >= 10) {
                TextView iView = new TextView(getActivity());
                iView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                StringBuilder tb = new StringBuilder();
                for (int i = 0; i < interests.size(); i++) {
                    tb.append(interests.get(i).getTitle());
                    // A separator follows every item except the last.
                    if (i < (interests.size() - 1)) {
                        tb.append(", ");
                    }
                }
                iView.setText(tb.toString());
                container.addView(iView);
            } else {
                for (Interest interest : interests) {
                    TextView iView = new TextView(getActivity());
                    iView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    iView.setText("• " + interest.getTitle());
                    container.addView(iView);
                }
            }
        }

        return sb.toString();
    }

    private void loadProfileHtml() {
        // Rendering happens at most once. It stops if data is missing, or if the WebView or any
        // native section is already visible, which means an earlier bind already filled it and
        // repeating would add duplicate views.
        if ((person.interests == null) || (interestMap == null)
                || (webView.getVisibility() == View.VISIBLE)
                || (interestsContainer.getVisibility() == View.VISIBLE)
                || (offerContainer.getVisibility() == View.VISIBLE)
                || (searchContainer.getVisibility() == View.VISIBLE)) {
            return;
        }
        String template = AssetLoader.INSTANCE.getAssetText("mm_template.html");
        String content = "";
        // An empty or missing template switches every builder to native TextViews instead of HTML.
        boolean html = !TextUtils.isEmpty(template);

        // visibleCategories sets which categories appear and in what order. The matching
        // categories only limit which of the user's categories are used for highlighting; a null
        // or empty list allows all of them.
        String[] visibleCategories = AppSettings.getInterestCategories();
        String[] categories = AppSettings.getMatchingCategories();
        List<String> selectedCategories = null;
        if (categories != null) {
            selectedCategories = Arrays.asList(categories);
        }

        // Groups form the outer loop, so each group is emitted across all categories before the
        // next group begins. first resets for each group, so only the group's first rendered
        // category carries the section header.
        for (String group : InterestProfile.getGroups()) {
            boolean first = true;
            for (String category : visibleCategories) {
                InterestProfile interestProfile = interestMap.get(category);
                if (interestProfile != null) {
                    InterestProfile personProfile = null;
                    if ((selectedCategories != null) && !selectedCategories.isEmpty()) {
                        if (selectedCategories.contains(category)) {
                            personProfile = currentProfile.interests.get(category);
                        }
                    } else {
                        personProfile = currentProfile.interests.get(category);
                    }
                    // offer and search groups go to their own containers, and the person's ids are
                    // compared with the user's ids from InterestProfile.getCounterpart(group).
                    if ("offer".equals(group) || "search".equals(group)) {
                        String groupContent = buildInterestGroup(category, interestProfile.getGroup(group),
                                "offer".equals(group) ? offerContainer : searchContainer, html,
                                (personProfile != null) ? personProfile.getGroup(
                                        InterestProfile.getCounterpart(group)) : null, first);
                        // first is cleared only after content was returned. In native mode the
                        // builders always return "", so first stays true, but showHeader is
                        // ignored there.
                        if (!TextUtils.isEmpty(groupContent)) {
                            content += groupContent;
                            first = false;
                        }
                    } else if (interestProfile.hasPlainInterests()) {
                        // Any other group is rendered as a plain section only when
                        // hasPlainInterests is true, and is highlighted against the user's full
                        // interest list in that category.
                        content += buildInterestSection(category, interestProfile,
                                html, (personProfile != null) ? personProfile.getInterests() : null);
                    }
                }
            }
        }

        if (html) {
            // The collected HTML goes into the template first, then the title and an empty
            // extra-CSS block.
            content = template.replace("${CONTENT}", content);
            // the name is user supplied and the page runs JavaScript, so it is escaped
            content = content.replace("${TITLE}", TextUtils.htmlEncode(person.getName()));
            content = content.replace("${EXTRA_CSS}", "");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            // Content loaded with getBaseUrl's value as base URL, against which relative
            // references in the template resolve.
            webView.loadDataWithBaseURL(getBaseUrl(), content, "text/html", "UTF-8", null);
            webView.setVisibility(View.VISIBLE);
            // The content header is shown only in HTML mode; native mode leaves it as the layout
            // defines it.
            getView().findViewById(R.id.contentHeader).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of hide and unhide is visible, and the hint shows only while the person is not
     * hidden. Re-setting the listeners on every call has no further effect.
     */
    private void updateActionButtons() {
        hideHintText.setVisibility(person.isHidden() ? View.GONE : View.VISIBLE);
        hideButton.setVisibility(person.isHidden() ? View.GONE : View.VISIBLE);
        unhideButton.setVisibility(person.isHidden() ? View.VISIBLE : View.GONE);
        hideButton.setOnClickListener(this);
        unhideButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            throws Exception {
        // A detail screen needs a content URI, since loadPersonData reads the person id from it.
        if (contentUri == null) {
            throw new Exception("Invalid uri");
        }
        View root = inflater.inflate(R.layout.fragment_matchmaking_person_detail,
                container, false);

        photoView = root.findViewById(R.id.photo);
        interestsContainer = root.findViewById(R.id.interestSection);
        searchContainer = root.findViewById(R.id.searchSection);
        offerContainer = root.findViewById(R.id.offerSection);
        webView = root.findViewById(R.id.webView);

        nameText = root.findViewById(R.id.nameText);
        positionText = root.findViewById(R.id.positionText);
        descriptionText = root.findViewById(R.id.descriptionText);
        quoteText = root.findViewById(R.id.quoteText);
        quoteContainer = root.findViewById(R.id.quoteContainer);
        // waveButton is assigned here from the visibility button; it is not declared in this
        // class.
        waveButton = root.findViewById(R.id.visibilityButton);
        contactLayout = root.findViewById(R.id.contactLayout);
        messageInput = root.findViewById(R.id.requestMessage);
        requestButton = root.findViewById(R.id.requestButton);
        requestStatusText = root.findViewById(R.id.requestStatusText);
        languageText = root.findViewById(R.id.languageText);
        extraSection = root.findViewById(R.id.extraSection);
        hideHintText = root.findViewById(R.id.hideHintText);
        hideButton = root.findViewById(R.id.hideButton);
        unhideButton = root.findViewById(R.id.unhideButton);

        // hide view later, after last element has been added properly
        root.setVisibility(View.GONE);
        return root;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();
        // person is null when the id was unknown, there was no session profile, or the fetch
        // failed.
        if (person == null) {
            navigator.goBack();
            return;
        }

        // The wave button shows only when the feature is on and person.canWave() is true; its
        // label depends on the contact status.
        if (!AppSettings.isWaveEnabled() || !person.canWave()) {
            waveButton.setVisibility(View.GONE);
        } else {
            setupWaveButton(getString(getStatusLabelRes()), person, this);
        }

        emailButton = setupButton(person.getEmail(), R.id.emailButton, this);
        phoneButton = setupButton(person.getPhone(), R.id.phoneButton, this);
        addressButton = setupButton(person.getAddress(), R.id.addressButton, this);
        urlButton = setupButton(person.getUrl(), R.id.urlButton, this);
        linkedinButton = setupButton(person.getLinkedin(), R.id.linkedinButton, this);
        twitterButton = setupButton(person.getTwitter(), R.id.twitterButton, this);
        instagramButton = setupButton(person.getInstagram(), R.id.instagramButton, this);
        facebookButton = setupButton(person.getFacebook(), R.id.facebookButton, this);
        chatButton = setupButton(person.getChat(), R.id.chatButton, this);
        // A null value is passed when the person cannot be added to contacts, so the vcard button
        // gets no text.
        vcardButton = setupButton(!person.canAddToContacts() ? null : getString(R.string.add_to_contacts), R.id.vcardButton, this);
        websiteButton = setupButton(getText(R.string.website).toString(), R.id.websiteButton, this);
        websiteButton.setVisibility(person.isLinked() ? View.VISIBLE : View.GONE);
        connectButton = setupButton(getText(R.string.mm_connect).toString(), R.id.connectButton, this);
        // Visibility decided by MatchmakingApi.canConnect for this person's id.
        connectButton.setVisibility(
                MatchmakingApi.canConnect(person.getId()) ? View.VISIBLE : View.GONE);
        shareButton = setupButton(getText(R.string.share).toString(), R.id.shareButton, this);
        shareButton.setVisibility(person.isContact || person.isLinked() ? View.VISIBLE : View.GONE);
        exportButton = setupButton(getText(R.string.mm_save_contact).toString(), R.id.exportButton, this);
        // contactSharingAllowed is a Boolean that can be null; the null check comes before
        // unboxing, so null means GONE.
        exportButton.setVisibility(AppSettings.isContactExportEnabled() && person.isContact
                && (person.contactSharingAllowed != null) && person.contactSharingAllowed ? View.VISIBLE : View.GONE);
        profileButton = setupButton(getText(R.string.dialog_view_profile).toString(), R.id.profileButton, this);
        profileButton.setVisibility(person.isContact ? View.VISIBLE : View.GONE);

        // With no photo URL the placeholder avatar is shown without the circular crop.
        if ((person.getPhotoUrl() == null) || person.getPhotoUrl().isEmpty()) {
            photoView.setDisableCircularTransformation(true);
        } else {
            photoView.setDisableCircularTransformation(false);
        }
        // The placeholder is shown while loading. On failure the listener turns the crop off on
        // the main thread.
        Glide.with(getActivity()).load(person.getPhotoUrl()).apply(new RequestOptions().placeholder(R.drawable.mm_default_avatar)).
                listener(createImageListener()).into(photoView);

        nameText.setText(person.getName());
        // If position is P and company is C, the line is "P", the localized "at" word, then "C".
        // With only a company it is "C", and with neither it is empty and the view is hidden.
        String position = "";
        if (!StringUtils.isEmpty(person.getPosition())) {
            position = person.getPosition();
            if (!StringUtils.isEmpty(person.getCompany())) {
                position += " " + getString(R.string.mm_at) + " " + person.getCompany();
            }
        } else if (!StringUtils.isEmpty(person.getCompany())) {
            position = person.getCompany();
        }

        // contentHidden ends true only when position, description and quote are all empty; then
        // the whole quote container is hidden.
        boolean contentHidden;
        if (position.isEmpty()) {
            hideView(positionText);
            contentHidden = true;
        } else {
            positionText.setText(position);
            contentHidden = false;
        }

        String description = person.getDescription();
        if (TextUtils.isEmpty(description)) {
            hideView(descriptionText);
        } else {
            descriptionText.setText(description);
            contentHidden = false;
        }

        if (TextUtils.isEmpty(person.getQuote())) {
            hideView(quoteText);
        } else {
            showView(quoteText);
            // Wrapped in straight double quotes; the char operands are joined as text because the
            // middle operand is a String.
            String quote = '"' + person.getQuote() + '"';
            quoteText.setText(quote);
            contentHidden = false;
        }
        if (contentHidden) {
            hideView(quoteContainer);
        }

        // There are three states. A contact or linked person gets no request form; a pending
        // request hides the button and input and shows a status; otherwise the language hint and a
        // confirmed request are offered.
        if (person.isContact || person.isLinked()) {
            contactLayout.setVisibility(View.GONE);
        } else if (person.isRequestPending()) {
            requestButton.setVisibility(View.GONE);
            messageInput.setVisibility(View.GONE);
            requestStatusText.setText(R.string.mm_person_request_pending);
        } else {
            if (!TextUtils.isEmpty(person.getLanguage())) {
                // The person's language code is named in the app language: code "de" with app
                // language "en" gives "German". An empty display name hides the line.
                Locale locale = new Locale(AppSettings.getLanguage());
                String language = new Locale(person.getLanguage()).getDisplayLanguage(locale);
                if (!TextUtils.isEmpty(language)) {
                    languageText.setText(String.format(getString(R.string.mm_person_language), language));
                    languageText.setVisibility(View.VISIBLE);
                }
            }
            // Confirmation comes first. "No" only closes the dialog. OK sends the typed message,
            // and success disables the input and relabels the button unless handleError took the
            // answer as an error.
            requestButton.setOnClickListener(v -> {
                Dialog dialog = (new AlertDialog.Builder(getActivity())).
                        setMessage(getString(R.string.mm_person_dialog_request, person.getName())).setTitle(R.string.dialog_are_you_sure)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MatchmakingApi.sendContactRequest(getActivity(),
                                                new ResponseCallback() {
                                                    @Override
                                                    public void onSuccess(String response) {
                                                        try {
                                                            JSONObject answer = new JSONObject(response);
                                                            if (!ErrorHandler.handleError(answer, getActivity())) {
                                                                requestButton.setEnabled(false);
                                                                messageInput.setEnabled(false);
                                                                requestButton.setText(R.string.mm_person_request_sent);
                                                            }
                                                        } catch (JSONException e) {
                                                            Logger.error(e);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        ErrorHandler.showError(getActivity());
                                                    }

                                                    @Override
                                                    public void onError(int httpCode, String errResponse) {
                                                        // A 403 resets the session and leaves the screen; a
                                                        // 410 shows the outdated-request message.
                                                        if (httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                                            ErrorHandler.resetSession();
                                                            navigator.goBack();
                                                        } else if (httpCode == HttpURLConnection.HTTP_GONE) {
                                                            ErrorHandler.showMessage(getActivity(), R.string.mm_msg_old_request);
                                                        } else {
                                                            ErrorHandler.showError(getActivity());
                                                        }
                                                    }
                                                },
                                                currentProfile.getId(), person.getId(),
                                                messageInput.getText().toString());
                                    }
                                }
                        ).setCancelable(true).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            });
        }

        // Hide controls exist only when the feature is on; otherwise updateActionButtons never
        // runs during bind.
        if (AppSettings.isHideEnabled()) {
            extraSection.setVisibility(View.VISIBLE);
            updateActionButtons();
        }

        // Lists this person's pending meetings from EventRepository in the URI container.
        showPendingMeetings(rootView.findViewById(R.id.uriContainer),
                EventRepository.getPendingMeetings(person),
                R.string.mm_person_pending_meet_title,
                R.string.mm_person_pending_meet_text);

        loadProfileHtml();
        // Revealed last, after all views have been added, as createView arranged by hiding the
        // root.
        getView().setVisibility(View.VISIBLE);
    }

    private int getStatusLabelRes() {
        // Status 4 selects the answer label, 8 the canceled label, and any other value the default
        // wave label. Used at setup and after every wave click.
        switch (person.getContactStatus()) {
            case 4: {
                return R.string.mm_person_wave_answer_message;
            }
            case 8: {
                return R.string.mm_person_wave_canceled_message;
            }
            default: {
                return R.string.mm_person_wave_message;
            }
        }
    }

    private RequestListener<Drawable> createImageListener() {
        // Both methods return false, so Glide still updates the target as usual, placeholder
        // included. Only failures are handled.
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                // A null model is skipped, since bindView already turned the crop off for a null
                // or empty URL.
                if (model != null) {
                    try {
                        String errMsg = "";
                        if (e != null) {
                            e.printStackTrace();
                            errMsg = e.getMessage();
                        }
                        Logger.verbose("Glide onLoadFailed in MatchmakingPersonDetailFragment " + errMsg);
                        disableCircleLater(photoView);
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {
                return false;
            }
        };
    }

    private void hideContact() {
        Logger.debug(getClass(), "hide contact");

        // The hidden flag is flipped only from onContactHidden, through ErrorHandler.JsonCallback.
        MatchmakingApi.hideContact(getActivity(), currentProfile.getId(), person.getId(), new ErrorHandler.JsonCallback(getActivity(),
                this::onContactHidden));
    }

    private static void disableCircularPhoto(CircleImageView photo) {
        photo.setDisableCircularTransformation(true);
    }

    /**
     * Posting to the main looper runs the view change on the UI thread after the current Glide
     * callback returns. A null view is ignored.
     */
    private void disableCircleLater(CircleImageView photo) {
        if (photo != null) {
            new Handler(Looper.getMainLooper()).post(() -> disableCircularPhoto(photo));
        }
    }

    private void onContactHidden(JSONObject answer) {
        // The answer is not read; a completed hide call only flips the local state.
        toggleHidden();
    }

    @Override
    protected void loadPersonData() throws Exception {
        currentProfile = SessionManager.getProfile(getActivity());
        // An empty id aborts with an exception before any lookup.
        String personId = IdUtils.getIdFromUri(contentUri);
        if (TextUtils.isEmpty(personId)) {
            throw new Exception("ID is missing");
        }

        if (currentProfile == null) {
            // With no session profile, the not-found message is posted to the UI thread and person
            // stays null, so bindView leaves.
            new Handler(Looper.getMainLooper()).post(this::showPersonNotFound);
        } else {
            person = currentProfile.findPerson(personId);
            if (person == null) {
                // Zero permits, so acquire blocks until a callback releases. Each callback ends by
                // releasing once, so the wait ends when the request finishes.
                Semaphore signal = new Semaphore(0);
                MatchmakingApi.loadPerson(getActivity(), false, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Logger.verbose(response);
                        try {
                            JSONObject answer = new JSONObject(response);
                            if (!ErrorHandler.handleError(answer, getActivity())) {
                                person = Person.fromJson(answer);
                            }
                        } catch (JSONException e) {
                            Logger.warn(MatchmakingPersonDetailFragment.class, e);
                        }
                        signal.release();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        ErrorHandler.showError(getActivity());
                        signal.release();
                    }

                    @Override
                    public void onError(int httpCode, String errResponse) {
                        // A 403 drops the profile and resets the session without a message; person
                        // stays null and the method returns below.
                        if (httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            currentProfile = null;
                            ErrorHandler.resetSession();
                        } else {
                            ErrorHandler.showError(getActivity());
                        }
                        signal.release();
                    }
                }, currentProfile.getId(), personId);
                signal.acquire();

                // This return also skips the DataStore step.
                if (person == null) {
                    Logger.verbose("Person not found: " + personId);
                    return;
                }
            }

            // For each category and group the person has, groups with more than one id are ordered
            // by InterestMatcher.sortByMatch against the user's counterpart group. Single ids keep
            // their order. Null groups are left unset.
            if (person.interests != null) {
                interestMap = new HashMap<>();
                for (String category : person.interests.keySet()) {
                    InterestProfile personProfile = person.interests.get(category);
                    InterestProfile interestProfile = new InterestProfile();
                    InterestProfile userProfile = currentProfile.interests.get(category);
                    for (String group : InterestProfile.getGroups()) {
                        List<String> ids = personProfile.getGroup(group);
                        // The user may lack this category; then there are no common ids and the
                        // sort gets null.
                        List<String> commonInterests = userProfile != null ? userProfile.getGroup(
                                InterestProfile.getCounterpart(group)) : null;
                        if (ids != null) {
                            if (ids.size() > 1) {
                                ids = InterestMatcher.sortByMatch(category, ids, commonInterests);
                            }
                            interestProfile.setGroup(group, ids);
                        }
                    }
                    interestMap.put(category, interestProfile);
                }
            }
        }

        try {
            if (person != null) {
                // Storing is best-effort: a failure is logged and the screen still binds.
                DataStore.getInstance().put(person);
            }
        } catch (Exception x) {
            Logger.error(x);
        }
    }

    private void showPersonNotFound() {
        ErrorHandler.showMessage(getActivity(), R.string.mm_msg_person_not_found);
    }

    private void onContactUnhidden(JSONObject answer) {
        toggleHidden();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        // Menu items are added only once a person has loaded.
        if ((menu != null) && (person != null)) {
            addMenuItems(menu);
        }
    }

    private JSONArray collectCalendarEvents() {
        // Reads the app's chosen calendar and returns its upcoming events as "from"/"to" strings
        // for the free-slot request.
        CalendarUtils.CalendarInfo myCalendar = CalendarUtils.getCalendar(getActivity());
        JSONArray jsonArray = new JSONArray();
        String[] projection = new String[]{
                CalendarContract.Instances._ID,
                CalendarContract.Instances.DTSTART,
                CalendarContract.Instances.DTEND,
        };

        Date now = new Date();

        // The selection keeps this calendar's events that are not deleted, not all-day, and not of
        // the excluded event status.
        Cursor calendarCursor = getActivity().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, "calendar_id = ? AND deleted != 1 AND " +
                        CalendarContract.Instances.ALL_DAY + " != 1 AND eventStatus != 2", new String[]{myCalendar.getId()},
                null);

        while (calendarCursor.moveToNext()) {
            // Indexes 1 and 2 are DTSTART and DTEND, following the projection order.
            long from = calendarCursor.getLong(1);
            long to = calendarCursor.getLong(2);
            // An event is kept only if it starts at or after the single now taken before the loop
            // and lasts under 24 hours. One that began five minutes ago, or one lasting 25 hours,
            // is dropped.
            if ((now.getTime() <= from) && ((to - from) < TimeUnit.DAYS.toMillis(1))) {
                JSONObject event = new JSONObject();
                Calendar startTime = Calendar.getInstance();
                startTime.setTimeInMillis(from);
                Calendar endTime = Calendar.getInstance();
                endTime.setTimeInMillis(to);
                // SimpleDateFormat without a zone or locale argument formats in the device default
                // time zone, minute precision.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    event.put("from", format.format(startTime.getTime()));
                    event.put("to", format.format(endTime.getTime()));
                    jsonArray.put(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Closed after the loop; a cursor left open would keep its database resources.
        calendarCursor.close();
        return jsonArray;
    }

    /**
     * Only the four listed networks open anything; any other type returns quietly. A URI the
     * system can open goes out as an ACTION_VIEW intent, and anything else opens through openUrl.
     */
    protected void openSocialLink(SocialNetwork.Type type, String account) {
        String network;
        switch (type) {
            case LINKEDIN:
                network = "linkedin";
                break;
            case TWITTER:
                network = "twitter";
                break;
            case INSTAGRAM:
                network = "instagram";
                break;
            case FACEBOOK:
                network = "facebook";
                break;
            default:
                return;
        }


        String uri = buildSocialUrl(network, account);
        Uri socialUri = Uri.parse(uri);
        if (IntentUris.canOpenExternally(socialUri)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, socialUri);
            requireActivity().startActivity(intent);
        } else {
            openUrl(uri);
        }
    }

    @Override
    public int getMenuId() {
        return R.menu.fragment_matchmaking_person;
    }

    protected String buildSocialUrl(String network, String account) {
        // A full URL is returned as is. A value with a slash and no leading @ is treated as an
        // address and only gets a scheme.
        if (IntentUris.isFullUrl(account)) {
            return account;
        }
        if (!account.startsWith("@") && account.contains("/")) {
            return IntentUris.ensureScheme(account);
        }
        // Handles are stripped of @, so "@abc" becomes path "abc". For linkedin "abc" becomes
        // "in/abc", while "in/abc" is kept.
        if (account.startsWith("@")) {
            account = account.substring(1);
        }

        return "https://www." + network + ".com/" + ("linkedin".equals(network) && !account.startsWith("in/") ? "in/" + account : account);
    }

    @Override
    public void onStart() {
        // Registering before super.onStart and unregistering before super.onStop keeps the
        // receiver active only while the fragment is started.
        registerConfirmReceiver();
        super.onStart();
    }

    @Override
    public void onStop() {
        unregisterConfirmReceiver();
        super.onStop();
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onRefreshRequested(int interval) {
        // The base refresh still runs first; the free-slot request is added after it.
        super.onRefreshRequested(interval);
        // request free time slots for this person
        requestFreeSlots();
    }

    @Override
    public void onPageSelected(int pos) {
        // Each page selection starts a free-slot request, without calling the base method.
        requestFreeSlots();
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Navigation and social buttons return early. Contact buttons build an intent and fall
        // through to startIntent at the end; connect, hide and unhide leave intent null when they
        // reach it.
        super.onClick(view);
        Intent intent = null;
        if (view.equals(waveButton)) {
            // After toggling, the label is read again from the contact status.
            toggleWave(person, person.getWaveState());
            waveButton.setText(getStatusLabelRes());
            return;
        } else if (view.equals(urlButton)) {
            openUrl(person.getUrl());
            return;
        } else if (view.equals(linkedinButton)) {
            openSocialLink(SocialNetwork.Type.LINKEDIN, person.getLinkedin());
            return;
        } else if (view.equals(twitterButton)) {
            openSocialLink(SocialNetwork.Type.TWITTER, person.getTwitter());
            return;
        } else if (view.equals(instagramButton)) {
            openSocialLink(SocialNetwork.Type.INSTAGRAM, person.getInstagram());
            return;
        } else if (view.equals(facebookButton)) {
            openSocialLink(SocialNetwork.Type.FACEBOOK, person.getFacebook());
            return;
        } else if (view.equals(emailButton)) {
            intent = createContactIntent(person.getEmail());
        } else if (view.equals(phoneButton)) {
            intent = createContactIntent(person.getPhone());
        } else if (view.equals(addressButton)) {
            intent = createAddressIntent(person.getAddress());
        } else if (view.equals(chatButton)) {
            intent = createChatIntent(person.getChat());
        } else if (view.equals(vcardButton)) {
            intent = CalendarUtils.createVCardIntent(person);
        } else if (view.equals(websiteButton)) {
            try {
                // A bad or missing link URI is logged instead of crashing the click.
                navigator.open(Uri.parse(person.getLinkUri()));
            } catch (Exception e) {
                Logger.error(e);
            }
            return;
        } else if (view.equals(shareButton)) {
            navigator.open(IntentUris.getPersonUri(person));
            return;
        } else if (view.equals(profileButton)) {
            navigator.open(IntentUris.getProfileUri(person.getId()));
            return;
        } else if (view.equals(exportButton)) {
            // The peer URI carries both ids, the name, initials derived from it, and the photo
            // URL.
            navigator.open(IntentUris.buildPeerUri(currentProfile.getId(), person.getId(),
                    person.getName(), StringUtils.getInitials(person.getName()), person.getPhotoUrl()));
            return;
        } else if (view.equals(connectButton)) {
            MatchmakingApi.connect(getActivity(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    // On success the button is hidden; the toast is shown only while still
                    // attached.
                    connectButton.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.mm_group_joined,
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    ErrorHandler.showError(getActivity());
                }

                @Override
                public void onError(int httpCode, String errResponse) {
                    // A 403 drops the profile, resets the session and leaves; a 410 shows the
                    // outdated-request message.
                    if (httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        currentProfile = null;
                        ErrorHandler.resetSession();
                        navigator.goBack();
                    } else if (httpCode == HttpURLConnection.HTTP_GONE) {
                        ErrorHandler.showMessage(getActivity(), R.string.mm_msg_old_request);
                    } else {
                        ErrorHandler.showError(getActivity());
                    }
                }
            }, currentProfile.getId(), person.getId());
        } else if (view.equals(hideButton)) {
            hideContact();
        } else if (view.equals(unhideButton)) {
            unhideContact();
        }
        startIntent(intent);
    }
}
