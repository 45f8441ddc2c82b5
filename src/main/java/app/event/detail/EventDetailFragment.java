/*
 * Shows the detail screen for one event. createContentView loads the event by the id in uri and
 * wires the buttons. loadData gathers organizers, related and parent events, rating items with
 * their options, and the reservation status, and populateView binds all of that into the layout.
 * Reservation, rating and registration flows start from reserveButton or from a registration
 * carried in uri, and they report back through callback objects whose errors go to showError.
 * Rating answers, a draft comment and a review-done flag are kept in the app-wide key/value store
 * under keys built from the app version and the event id, so they outlive rebuilds of the view
 * until submitRatings sends them.
 */
package app.event.detail;

import app.util.IntentUris;
import app.util.DataStore;
import app.util.IdUtils;
import app.util.ItemViewBuilder;
import app.util.AppUtils;
import app.util.CalendarUtils;

import app.common.InterestDisplayType;
import app.common.EventFlags;
import app.common.ListItem;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.GradientTextView;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import app.core.AppSettings;
import app.core.Logger;

import app.config.RemoteConfig;

import app.event.model.Event;
import app.event.model.SubEvent;
import app.event.model.EventLabel;
import app.event.data.EventRepository;

import app.registration.Registration;

import app.reservation.ReservationInfo;
import app.reservation.ReservationService;

import app.rating.RatingItem;
import app.rating.RatingLoader;
import app.rating.option.RatingOption;
import app.rating.option.RatingOptionLoader;

import app.lookup.WordlistChecker;
import app.wordlist.WordlistEntry;

import app.interest.InterestItem;
import app.interest.InterestLoader;

import app.tracking.ReservationTracker;

import app.alert.DialogFactory;
import app.dialog.NameDialogFragment;

import app.network.ResponseCallback;

import app.ui.ViewUtils;
import app.gallery.ItemClickHandler;
import app.ui.model.TextBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

// Displays a single event
public class EventDetailFragment extends BaseFragment implements View.OnClickListener{

    private Button reserveButton;
    private Button dateButton;
    private Button timeButton;
    private Button calendarButton;
    private Button websiteButton;
    private Button navigateButton;
    private Button shareButton;
    private View linkButton;
    /**
     * Kept so that onPause can end the endless blink that startBlinking begins; every onResume
     * replaces it with a new animator.
     */
    private ObjectAnimator blinkingAnimation;

    protected Event event;
    //related events
    protected List relatedEvents;
    private List organizers;
    private Event parentEvent;


    private Button organizerButton;
    private TextView subtitleText;
    private GradientTextView badgeView;
    private TextView reservationText;
    private List ratingItems;
    /**
     * Star button ids in display order; in the touch listener and when the stars are restored,
     * index i stands for the rating value i + 1.
     */
    private final int[] ratingButtonIds = {R.id.rating_button_star1, R.id.rating_button_star2,
        R.id.rating_button_star3, R.id.rating_button_star4,
        R.id.rating_button_star5};
    /**
     * Set once the rating section has been built, so a later populateView does not add the rating
     * rows a second time.
     */
    private boolean ratingShown = false;
    /**
     * Maps a rating item id to its non-empty option list. loadData creates the map only when some
     * item has options, so it can stay null, and any item without an entry is shown as stars.
     */
    private Map optionsByRating;



    /**
     * Filled from the cached reservation info in checkReservationStatus; it picks the branch taken
     * in reserveClicked and decides whether the web view is shown.
     */
    boolean reserved = false; //event is reserved
    private WebView webView;
    /**
     * Last task started by a status check or a rating submit; onPause cancels it unless it is
     * already cancelled.
     */
    private AsyncTask activeTask;
    //alert dialog if user access not existing event
    protected AlertDialog unavailableDialog;
    /**
     * Registration parsed from the eventRegistration query parameter; autoReserve consumes it, and
     * clearRegistration resets it to null.
     */
    private Registration pendingRegistration;




    //part of flow starting when user clicks on reserveButton
    private void reserveClicked() {
        final String eventId = event.getId();

        //get cached reservation info
        final ReservationInfo reservationInfo = ReservationService.getReservationInfo(event.getId());

        // Three cases, checked in order: an active reservation goes to the registration check, a
        // cached RED status goes to rating with reserve set to true, and anything else starts a
        // new reservation through login or through the name dialog.
        if(reserved) {
            startReservationFlow(eventId);
        } else if (reservationInfo != null && (reservationInfo.getStatus() == ReservationService.ReservationStatus.RED)) {
            //rate
            startRatingFlow(eventId, true);
        } else {
            //open login when logged in, otherwise ask user for a name
            if(AppSettings.isLoggedIn()) {
                // Logged-in users go to the login uri for this event instead of being asked for a
                // name.
                final Uri uri = IntentUris.loginUri(eventId);
                navigator.open(uri);
            } else {
                askForName(new NameDialogFragment.Listener() {
                    @Override
                    public void onNameEntered(String firstName, String lastName) {
                        // Calling onDismissed here also schedules the delayed refresh after a name
                        // is entered; the reservation is then sent with an empty email and a null
                        // phone.
                        onDismissed();
                        reserve(eventId, firstName, lastName, "", null);
                    }

                    @Override
                    public void onDismissed() {
                        // Reruns updateRunnable 250 ms later, so the screen reflects whatever
                        // changed while the dialog was open.
                        handler.postDelayed(updateRunnable, 250);
                    }
                });
            }
        }
    }

    /**
     * checkTimeWindow returns true while it is still too early, and by then it has already shown
     * its own dialog, so in that case nothing is saved or sent.
     */
    private void submitRatings(Button submitButton, EditText edit) {
        if(checkTimeWindow()){
            return;
        }

        // Turns the submit button into a disabled, saved-looking label before anything is stored,
        // so a second tap cannot submit twice.
        submitButton.setText(getString(R.string.info_review_saved));

        submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.green));

        submitButton.setBackgroundColor(Color.WHITE);

        submitButton.setEnabled(false);

        // ratingValues follows the order of ratingItems. An item with nothing stored contributes 0
        // and is not saved to DataStore, but the zero is still sent to the tracker.
        long[] ratingValues = new long[ratingItems.size()];
        for(int i = 0; i < ratingItems.size(); i++) {
            RatingItem ratingItem = (RatingItem)ratingItems.get(i);
            final long rating = EyeGuideCFApp.getInstance().getLong(ratingKey(event, ratingItem), 0L);
            ratingValues[i] = rating;

            if(rating != 0) {
                DataStore.getInstance().saveRating(ratingItem, event, rating);
            }
        }

        String comment = null;
        // Flag 32 enables the free-text comment. The field is locked on submit, and only a
        // non-empty text is saved and sent; otherwise comment stays null.
        if(event.hasFlag(32)) {
            CharSequence chars = edit.getText();
            edit.setEnabled(false);

            if(chars.length() > 0) {
                comment = chars.toString();
                DataStore.getInstance().saveComment(event, comment);
            }
        }

        ReservationTracker.getInstance().submitReservation(event.getId(), ratingValues, comment);

        // Once this flag is set, populateRatings skips the section, the star listener ignores
        // touches and the choice groups are created disabled.
        EyeGuideCFApp.getInstance().setFlag(reviewDoneKey(event), true);
    }

    /**
     * Keeps the container's first child and removes every organizer row added before, so calling
     * this again does not duplicate rows; a null or empty list changes nothing.
     */
    private void populateOrganizers(LayoutInflater inflater, View view) {

        if(organizers != null && !organizers.isEmpty()) {
            LinearLayout listLayout = view.findViewById(R.id.organizersContainer);

            //remove previously added organizer rows
            int childCount = listLayout.getChildCount();
            if(childCount > 1) {
                listLayout.removeViews(1, childCount - 1);
            }

            listLayout.setVisibility(View.VISIBLE);

            SectionHeaderView headerView = view.findViewById(R.id.organizersSectionHeader);

            // A sub-event gets the sub-event header; any other event gets the singular label for
            // exactly one organizer and the plural label for more.
            String title = (event instanceof SubEvent) ? getString(R.string.txt_subevent_header) :
                (organizers.size() == 1) ? getString(R.string.label_organizer) : getString(R.string.label_organizers);
            headerView.setText(title);

            for(int i = 0; i < organizers.size(); i++) {
                final WordlistEntry entry = (WordlistEntry)organizers.get(i);

                ItemViewBuilder builder = new ItemViewBuilder(inflater, listLayout,
                    getResources());
                builder.setTitle(entry.getTitle());
                builder.setIcon(AssetLoader.INSTANCE.getIcon(entry.getImageName()));

                View organizerRow = builder.build();
                // Each row opens the organizer uri built from its own entry's url, captured in the
                // final local.
                organizerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri uri = IntentUris.organizerUri(entry.getUrl());
                        navigator.open(uri);
                    }
                });
                listLayout.addView(organizerRow);
            }
        }
    }


    /**
     * Key of the flag that marks the review as submitted, e.g. version 3.0 and event e7 give
     * review_done_3.0_e7. Because the app version is part of the key, a new version starts with
     * the flag unset.
     */
    private String reviewDoneKey(Event event) {
        final String appVersion = AppUtils.getAppVersion();
        return "review_done_" + appVersion + "_" + event.getId();
    }


    // builds the rating section
    private void populateRatings(LayoutInflater inflater, View view) {
        // Builds the section at most once, skips it after a submit, and does nothing when the
        // event has no rating items.
        final boolean done = EyeGuideCFApp.getInstance().getBoolean(reviewDoneKey(event), false);
        if(ratingShown || done ) {
            return;
        }

        if(ratingItems == null || ratingItems.size() == 0) {
            return;
        }

        LinearLayout parentLayout = view.findViewById(R.id.reviewsContainer);
        parentLayout.setVisibility(View.VISIBLE);

        // Rows are inserted from index 1 onward. This keeps the container's first child above them
        // and its later children, including the submit button, below them.
        int reviewItemIndex = 1;
        for(int i = 0; i < ratingItems.size(); i++) {
            RatingItem ratingItem = (RatingItem)ratingItems.get(i);

            //check if there are options for rating item
            List options = null;
            if(optionsByRating != null) {
                options = (List)optionsByRating.get(ratingItem.getId());
            }

            View reviewItemView = null;
            // No option list gives a star row. A non-empty list gives checkboxes for multiple
            // choice and radio buttons otherwise. An empty list adds no row and does not advance
            // the index.
            if(options == null) {
                reviewItemView = createStarRatingView(inflater, parentLayout, ratingItem);
            } else if(!options.isEmpty()){
                //create multi or single choice
                if(ratingItem.isMultipleChoice()) {
                    reviewItemView = createCheckboxRatingView(inflater, parentLayout, ratingItem, options);
                } else {
                    reviewItemView = createRadioRatingView(inflater, parentLayout, ratingItem, options);
                }
            }
            if(reviewItemView != null) {
                parentLayout.addView(reviewItemView, reviewItemIndex);
                reviewItemIndex++;
            }
        }

        final TextView commentLabel = view.findViewById(R.id.review_comment_label);
        final EditText commentEdit = view.findViewById(R.id.review_comment);

        if(event.hasFlag(32)) {
            commentLabel.setVisibility(View.VISIBLE);
            commentEdit.setVisibility(View.VISIBLE);
            // Restores a comment that was typed earlier but not yet submitted.
            final String comment = EyeGuideCFApp.getInstance().getString(commentKey(event));
            if(comment != null && comment.length() > 0) {
                commentEdit.setText(comment);
            }
            // The draft is stored when the field loses focus, and only if it is non-empty, so
            // emptying the field keeps the last stored draft.
            commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(!hasFocus) {
                        final CharSequence chars = commentEdit.getText();
                        if(chars != null && chars.length() > 0) {
                            EyeGuideCFApp.getInstance().putString(commentKey(event), chars.toString());
                        }
                    }
                }
            });
        }

        final Button button = parentLayout.findViewById(R.id.button_submit_reviews);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commentEdit is passed even when hidden; submitRatings reads it only when flag 32
                // is set.
                submitRatings(button, commentEdit);
            }
        });
        //enable submit only when every item has a stored rating
        updateRatingButtonState();

        ratingShown = true;
    }


    /**
     * The clicked view is not used; only the interest id goes into the uri.
     */
    private void openInterest(InterestItem interest, View v) {
        Uri uri = IntentUris.interestUri(interest.getId());
        navigator.open(uri);
    }

    /**
     * Shown only for a reserved event whose id has an entry in the configured web view URL map; a
     * missing or empty map, or no entry, hides it.
     */
    private void updateWebView() {
        //show webview only for reserved events
        if(reserved) {
            Map webViewUrls = AppSettings.getWebViewUrls();
            if(webViewUrls == null || webViewUrls.isEmpty() || !webViewUrls.containsKey(event.getId())) {
                webView.setVisibility(View.GONE);
            } else {
                final String webViewUrl = (String)webViewUrls.get(event.getId());
                loadWebViewContent(webViewUrl, R.id.webView, webView);
                webView.setVisibility(View.VISIBLE);
            }
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    private void updateLoadingState(boolean isLoading) {
        setLoadingVisible(isLoading);
    }

    /**
     * Reached through handler.post from updateReservationText, so the button label and the tip
     * text change together.
     */
    private void setReservationText(int messageId, StringBuilder tipBuilder) {
        reserveButton.setText(messageId);
        reservationText.setText(tipBuilder.toString());
    }

    /**
     * Sends the reservation through ReserveCallback unless the app is offline; offline, only an
     * error is shown.
     */
    private void reserve(final String eventId, String firstName, String lastName, String email, String phone) {
        final ReserveCallback callback = new ReserveCallback(this, eventId);
        if(!EyeGuideCFApp.getInstance().isOffline()) {
            ReservationService.reserveRegistration(getContext(), true, callback, eventId, firstName, lastName, email, phone);
        } else {
            showError(getString(R.string.error_reservation_failed_subtitle));
        }

        // Runs in both cases, so a registration taken from the uri is tried once and autoReserve
        // does not repeat it.
        clearRegistration();
    }

    /**
     * Removing eventRegistration from uri keeps parseRegistration from reading the same
     * registration again when the view is rebuilt from uri.
     */
    private void clearRegistration() {
        pendingRegistration = null;
        uri = IntentUris.removeQueryParam(uri, "eventRegistration");
    }

    /**
     * Key of the stored answer for one event and rating item, e.g. version 3.0, event e7 and item
     * r2 give review_3.0_e7_r2. The value is a star count, a chosen option id, or a bit set of
     * option ids.
     */
    private String ratingKey(Event event, RatingItem ratingItem) {
        final String appVersion = AppUtils.getAppVersion();
        return "review_" + appVersion + "_" + event.getId() + "_" + ratingItem.getId();
    }

    /**
     * A null uri or a missing parameter leaves pendingRegistration unchanged. If building the
     * Registration throws, the error is logged and the field also stays unchanged.
     */
    private void parseRegistration(Uri uri) {
        if(uri == null) {
            return;
        }
        try {
            final String registrationField = uri.getQueryParameter("eventRegistration");
            if(registrationField != null) {
                pendingRegistration = new Registration(registrationField);
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * While loading, the scroll view becomes INVISIBLE rather than GONE, so it keeps its layout
     * space behind the progress container.
     */
    final void setLoadingVisible(boolean loading) {
        if(loading) {
            rootView.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.scroll_view).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.progress_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
        }
    }



    /**
     * Builds one five-star row. The item becomes the view's tag, an empty title or label view is
     * hidden, and the stars start filled up to the stored value, where 0 means none.
     */
    private View createStarRatingView(LayoutInflater inflater, LinearLayout listLayout, RatingItem item) {
        final View view = inflater.inflate(R.layout.component_rating_stars, listLayout, false);
        view.setTag(item);
        final TextView titleView = view.findViewById(R.id.rating_title);
        if(!TextUtils.isEmpty(item.getTitle())) {
            titleView.setText(item.getTitle());
        } else {
            titleView.setVisibility(View.GONE);
        }
        final TextView labelView = view.findViewById(R.id.rating_label);
        if(!TextUtils.isEmpty(item.getLabel())) {
            labelView.setText(item.getLabel());
        } else {
            labelView.setVisibility(View.GONE);
        }

        long rating = EyeGuideCFApp.getInstance().getLong(ratingKey(event, item), 0L);

        // One listener is shared by all five stars and works from the raw screen x of each touch
        // event, so dragging across the row keeps updating the value.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touched, MotionEvent motionEvent) {
                // After a submit, touches change nothing. Returning false leaves the buttons' own
                // touch handling in place.
                final boolean done = EyeGuideCFApp.getInstance().getBoolean(reviewDoneKey(event), false);
                if(done) {
                    return false;
                }
                final int x = (int) motionEvent.getRawX();

                long value = 0;
                long lastValue = EyeGuideCFApp.getInstance().getLong(ratingKey(event, item), 0L);
                // Each star counts as pressed when x lies past its left edge, or past its center
                // for the first star, so the value is the highest pressed index plus one. With
                // left edges at 100, 160, 220, 280 and 340, width 50 and x = 230, stars 1 to 3 are
                // pressed and the value is 3; x = 110 is left of the first center, 125, and gives
                // 0.
                for (int i = 0; i < ratingButtonIds.length; i++) {
                    // The rectangle of the current button
                    final ImageButton button = view.findViewById(ratingButtonIds[i]);
                    final Rect rect = new Rect();
                    final int[] loc = new int[2];

                    button.getDrawingRect(rect);
                    button.getLocationOnScreen(loc);
                    // getDrawingRect is in the button's own coordinates; offsetting it by the
                    // button's screen location makes it comparable with getRawX.
                    rect.offset(loc[0], loc[1]);

                    final int rLeft = rect.left;
                    final int rCenter = rect.centerX();
                    final int leftLimit = (i == 0) ? rCenter : rLeft;

                    final boolean isPressed = x > leftLimit;

                    // fill the star once the touch is past its left edge (center for the first star)
                    button.setImageResource(isPressed ? R.drawable.star_filled_yellow : R.drawable.star_unfilled_yellow);

                    if (isPressed) {
                        value = i + 1;
                    }
                }

                // Writes only when the value changed, then rechecks whether every item now has an
                // answer so submit can be enabled.
                if(value != lastValue) {
                    EyeGuideCFApp.getInstance().putLong(ratingKey(event, item), value);
                    updateRatingButtonState();
                }
                return false;
            }
        };


        for (int i = 0; i < ratingButtonIds.length; i++) {
            final ImageButton button = view.findViewById(ratingButtonIds[i]);
            button.setOnTouchListener(touchListener);
            // Restores the fill from the stored value, e.g. a rating of 2 fills the stars at index
            // 0 and 1.
            button.setImageResource(rating > i ? R.drawable.star_filled_yellow : R.drawable.star_unfilled_yellow);
        }
        return view;
    }

    /**
     * Builds a multiple-choice row. Its selection is stored as one long with bit n set for option
     * id n, and the default of -1 means nothing is stored yet.
     */
    private View createCheckboxRatingView(LayoutInflater inflater, LinearLayout listLayout, RatingItem item, final List options) {
        final View view = inflater.inflate(R.layout.component_rating_choices, listLayout, false);

        final TextView labelView = view.findViewById(R.id.rating_label);
        labelView.setText(item.getLabel());

        final ViewGroup group = view.findViewById(R.id.rating_check_group);
        final String key = ratingKey(event, item);

        Long storedValue = EyeGuideCFApp.getInstance().getLong(key, -1L);

        final Set<Long> selected = new HashSet<Long>();

        // selected option ids are stored as the bits of a long, bit n for the id n
        if(!storedValue.equals(-1L)) {
            // Decodes the bits, e.g. a stored 10 (binary 1010) selects ids 1 and 3; the loop reads
            // bits 0 to 63, so only ids in that range round-trip.
            for(long id = 0; id < Long.SIZE; id++) {
                if((storedValue & (1L << id)) != 0) {
                    selected.add(id);
                }
            }
        }

        for(int choiceIndex = 0; choiceIndex < options.size(); choiceIndex++) {
            final RatingOption option = (RatingOption)options.get(choiceIndex);

            final Long optionId = Long.valueOf(option.getId());

            final CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(option.getLabel());

            // The box is checked before its listener is attached, so restoring a selection does
            // not write back to the store.
            if(selected.contains(optionId)) {
                checkBox.setChecked(true);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(isChecked) {
                        selected.add(optionId);
                    } else {
                        selected.remove(optionId);
                    }
                    // With nothing selected the key is cleared, so the item reads as unanswered
                    // and submit is disabled. Otherwise the value is rebuilt from the whole set,
                    // e.g. ids 0 and 2 give 5.
                    if(selected.isEmpty()) {
                        EyeGuideCFApp.getInstance().clearFlag(key);
                    } else {
                        long value = 0L;
                        for(Long id : selected) {
                            value |= 1L << id;
                        }
                        EyeGuideCFApp.getInstance().putLong(key, value);
                    }
                    updateRatingButtonState();
                }
            });

            group.addView(checkBox);
        }

        // Once the review-done flag is set, the group is created disabled.
        boolean done = EyeGuideCFApp.getInstance().getBoolean(reviewDoneKey(event), false);
        group.setEnabled(!done);

        return view;
    }

    /**
     * Builds a single-choice row that stores the chosen option id under the item's key; the
     * default of -1 leaves every button unchecked when nothing is stored.
     */
    private View createRadioRatingView(LayoutInflater inflater, LinearLayout listLayout, final RatingItem item, final List options) {
        final View view = inflater.inflate(R.layout.component_rating_choices, listLayout, false);

        final TextView labelView = view.findViewById(R.id.rating_label);
        labelView.setText(item.getLabel());
        final RadioGroup group = view.findViewById(R.id.rating_radio_group);
        final String key = ratingKey(event, item);
        final Long checkedValue = EyeGuideCFApp.getInstance().getLong(key, -1L);
        for(int choiceIndex = 0; choiceIndex < options.size(); choiceIndex++) {
            final RatingOption option = (RatingOption)options.get(choiceIndex);
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(option.getLabel());
            group.addView(radioButton);
            // The restored check is set before the listener is attached, so it does not write
            // back. Only a newly checked button stores its id; the uncheck of the previous button
            // just rechecks submit.
            radioButton.setChecked(Long.valueOf(option.getId()).equals(checkedValue));

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(isChecked) {
                        EyeGuideCFApp.getInstance().putLong(key, Long.valueOf(option.getId()));
                    }
                    updateRatingButtonState();
                }
            });
        }

        boolean done = EyeGuideCFApp.getInstance().getBoolean(reviewDoneKey(event), false);
        group.setEnabled(!done);

        return view;
    }

    /**
     * The OK listener is empty, so the dialog only closes.
     */
    private void showError(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_002_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.create().show();
    }

    /**
     * Offline users get the reservation error instead of the dialog, and the listener is not
     * called.
     */
    private void askForName(NameDialogFragment.Listener listener) {
        if(EyeGuideCFApp.getInstance().isOffline()) {
            showError(getString(R.string.error_reservation_failed_subtitle));
            return;
        }

        final NameDialogFragment fragment = new NameDialogFragment(listener);
        fragment.show(getHostActivity().getSupportFragmentManager(), "enter_name_dialog");
    }


    //start status icon blinking
    private void startBlinking() {
        // Fades the status icon's alpha from 0 to 1 over 2000 ms and back again, without end.
        final ObjectAnimator blinking = ObjectAnimator.ofPropertyValuesHolder(rootView.findViewById(R.id.statusIcon), PropertyValuesHolder.ofFloat("alpha",  0f, 1f));
        blinking.setDuration(2000);
        blinking.setRepeatCount(ValueAnimator.INFINITE);
        blinking.setRepeatMode(ValueAnimator.REVERSE);
        blinking.start();
        blinkingAnimation = blinking;
    }

    //part of flow starting when user clicks on reserveButton
    private void startReservationFlow(final String eventId) {
        // Checks the existing registration through StartReservationCallback, or shows the
        // reservation error when offline.
        final StartReservationCallback callback = new StartReservationCallback(this);
        if(!EyeGuideCFApp.getInstance().isOffline()) {
            ReservationService.checkRegistration(getContext(), true, callback, eventId);
        } else {
            showError(getString(R.string.error_reservation_failed_subtitle));
        }
    }

    /**
     * The calendar button is shown only when a calendar URL exists and flag 128 is set. The share
     * button is shown only for a non-empty share URL, which also makes a short tap on the map open
     * the share link.
     */
    private void updateButtons() {
        //check if current event has calendar url
        final String calendarUrl = AppSettings.getCalendarUrl(event);
        calendarButton.setVisibility(calendarUrl != null && event.hasFlag(128) ? View.VISIBLE : View.GONE);

        if(event.getShareUrl() != null && !TextUtils.isEmpty(event.getShareUrl())) {
            shareButton.setVisibility(View.VISIBLE);
            mapView.setOnTouchListener(new ClickUpListener());
        }

        bindLocation(event);

        bindCategory(event);
    }

    /**
     * Treats a touch as a tap when ACTION_UP follows ACTION_DOWN within the long-press timeout;
     * e.g. down at 1000 ms and up at 1300 ms with a 500 ms timeout opens the share link. Returning
     * false leaves the event to the view's other handlers.
     */
    private class ClickUpListener implements View.OnTouchListener {
        long startTime; //time of the last ACTION_DOWN

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                    if(motionEvent.getEventTime() - this.startTime < ViewConfiguration.getLongPressTimeout()) {
                        openShareLink();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    this.startTime = motionEvent.getEventTime();
                    break;
            }
            return false;
        }
    }

    /**
     * Posts updateWebView to handler, so the web view is changed from the handler's thread.
     */
    private void scheduleWebViewUpdate() {
        handler.post(() -> {
            updateWebView();
        });
    }

    /**
     * Reserves with the registration taken from the uri once the event is loaded and not yet
     * reserved. reserve clears the registration, so a later populateView does not reserve again.
     */
    private void autoReserve() {
        // if event is set, registration set, and not reserved yet
        if(event != null && pendingRegistration != null && !reserved) {
            try {
                reserve(event.getId(),
                    pendingRegistration.getFirstName(),
                    pendingRegistration.getLastName(),
                    pendingRegistration.getEmail(),
                    pendingRegistration.getPhone());

                getNavigationHost().refreshView();
                getNavigationHost().refreshView();

            } catch (Exception e) {
                Logger.logException(e);
                showError(getString(R.string.error_title_general_error));
                clearRegistration();
            }
        }
    }

    /**
     * With no registrations the loading state is turned off and nothing more happens; otherwise
     * the loading view is shown while the status is fetched.
     */
    private void checkReservationStatus() {
        Logger.debug("checkReservationStatus start");
        final String eventId = event.getId();
        final boolean hasRegistrations = event.getRegistrationCount() > 0;
        handler.post(() -> {
            updateLoadingState(hasRegistrations);
        });
        if(!hasRegistrations) {
            return;
        }

        // reserved comes from the cached info first, so updateReservationText can show text before
        // the fetch returns; without cached info, reserved keeps its value.
        final ReservationInfo reservationInfo = ReservationService.getReservationInfo(eventId);
        if (reservationInfo != null) {
            reserved = reservationInfo.isReserved();
        }
        updateReservationText();
        StatusCallback callback = new StatusCallback(this);
        // Offline, the callback's failure path is posted with a null exception instead of sending
        // a network request.
        if(!EyeGuideCFApp.getInstance().isOffline()) {
            this.activeTask = ReservationService.fetchReservationStatus(getContext(), false, callback, eventId, true);
        } else {
            handler.post(() -> callback.onFailure(null));
        }
        Logger.debug("checkReservationStatus end");
    }

    /**
     * Starts the rating submission through RatingCallback. reserve is passed on to the service and
     * is true when reserveClicked comes from a RED status.
     */
    final void startRatingFlow(final String eventId, boolean reserve) {
        final RatingCallback callback = new RatingCallback(this, eventId);

        if(!EyeGuideCFApp.getInstance().isOffline()) {
            this.activeTask = ReservationService.startRatingSubmit(getContext(), callback, true, reserve);
        } else {
            showError(getString(R.string.error_reservation_failed_subtitle));
        }
    }

    /**
     * Picks the button label and tip text from the cached info. No info gives the reserve label
     * with a wait hint, reserved gives the active label, RED gives the rate label, and anything
     * else gives the reserve label, adding a wait hint only for YELLOW.
     */
    final void updateReservationText() {
        Logger.debug("checkReservationText");
        final ReservationInfo reservationInfo = ReservationService.getReservationInfo(event.getId());

        // Elapsed time is SystemClock.uptimeMillis minus the info's timestamp. More than 5
        // minutes, e.g. 6, adds the slow-status notice; without info the elapsed time is 0 and the
        // notice is never added.
        final long timeElapsed = reservationInfo != null ? SystemClock.uptimeMillis() - reservationInfo.getTimestamp() : 0;
        final boolean verySlow = timeElapsed != 0 && timeElapsed > TimeUnit.MINUTES.toMillis(5);

        final StringBuilder tipBuilder = new StringBuilder();
        int buttonMessage;
        if(reservationInfo == null) {
            tipBuilder.append(getString(R.string.label_reserve_failed));
            tipBuilder.append("\n\n");
            tipBuilder.append(getString(R.string.info_wait_status));
            buttonMessage = R.string.label_reserve;
        } else if(reserved) {
            tipBuilder.append(getString(R.string.info_reserved));
            buttonMessage = R.string.label_active_reservation;
        } else if(reservationInfo.getStatus() == ReservationService.ReservationStatus.RED) {
            tipBuilder.append(getString(R.string.info_ready_for_rating));
            buttonMessage = R.string.label_rate;
        } else {
            tipBuilder.append(getString(R.string.label_reserve_failed));
            if(reservationInfo.getStatus() == ReservationService.ReservationStatus.YELLOW) {
                tipBuilder.append("\n\n");
                tipBuilder.append(getString(R.string.info_wait));
            }
            buttonMessage = R.string.label_reserve;
        }

        if(verySlow) {
            tipBuilder.append("\n\n");
            tipBuilder.append(getString(R.string.label_waiting_for_reservation_status_notice));
        }

        // The text is set through handler, followed by a web view update, since reserved may have
        // changed.
        handler.post(() -> {
            setReservationText(buttonMessage, tipBuilder);
        });
        scheduleWebViewUpdate();
    }

    /**
     * Submit is enabled only when every rating item has a non-zero stored value; the first item
     * without one disables it and returns. A layout without the button is tolerated.
     */
    private void updateRatingButtonState() {
            for(int i = 0; i < ratingItems.size(); i++) {
                RatingItem ratingItem = (RatingItem)ratingItems.get(i);
                final String key = ratingKey(event, ratingItem);
                final long stored = EyeGuideCFApp.getInstance().getLong(key, 0L);
                if(stored == 0L) {
                    final View submitButton = rootView.findViewById(R.id.button_submit_reviews);
                    if (submitButton != null) {
                        submitButton.setEnabled(false);
                    }
                    return;
                }
            }
            final View button = rootView.findViewById(R.id.button_submit_reviews);
            if(button != null) {
                button.setEnabled(true);
            }
    }

    //rating check to avoid too early reviews
    private boolean checkTimeWindow() {
        try{
            final Date now = new Date();
            // The earliest allowed time is the start plus half the event's duration, capped at 30
            // minutes: 10:00 to 11:00 gives 10:30, and 10:00 to 10:40 gives 10:20.
            final Date softStart = event.getStartDate();
            final long duration = (event.getEndDate().getTime() - softStart.getTime()) / 2;
            final long limit = 30 * DateUtils.MINUTE_IN_MILLIS;
            final long timeOffset = duration > limit ? limit : duration;

            final long softLimitMillis = softStart.getTime() + timeOffset;
            final Date softLimit = new Date(softLimitMillis);

            // Until that moment the too-soon dialog is shown, and true tells submitRatings to
            // stop.
            if(!now.after(softLimit)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.label_save_review_too_soon_title));
                builder.setMessage(getString(R.string.label_save_review_too_soon_info));
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
        } catch(Exception e) {}

        // Any exception while computing the window, such as one from a missing start or end date,
        // ends up here and lets the submission go ahead.
        return false;
    }

    /**
     * Key of the draft comment, versioned by app version like the rating keys, e.g.
     * comment_3.0_e7.
     */
    private String commentKey(Event event) {
        final String appVersion = AppUtils.getAppVersion();
        return "comment_" + appVersion + "_" + event.getId();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {

        // reminder hint dialog
        if(id == 28) {
            // Id 28 is the reminder hint requested from onClick. Both buttons call dismissRequest,
            // and the dismiss listener sets reminderHintShown so onClick requests the hint only
            // once.
            return DialogFactory.createConfirmDialog(getContext(), R.string.dialog_remind_hint_title,
                R.string.dialog_remind_hint_text, R.string.dialog_open_reminders,
                R.string.txt_close,
                //open reminders
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Uri uri = IntentUris.pageUri("fav");
                        navigator.open(uri);
                        dismissRequest();
                    }
                },
                //cancel dialog
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissRequest();
                    }
                },
                //dismiss dialog
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        EyeGuideCFApp.getInstance().setFlag("reminderHintShown", true);
                    }
                });
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Adds one teaser per gallery title, but only while the container has a single child, so a
     * repeated populateView adds nothing. galleryUrls must be at least as long as galleryTitles.
     */
    protected void populateGalleries(LayoutInflater inflater, View rootView) {

        String[] galleryTitles = event.getGalleryTitles();
        if(galleryTitles == null || galleryTitles.length == 0) {
            return;
        }

        String[] galleryUrls = event.getGalleryUrls();
        LinearLayout list = ViewUtils.findLinearLayout(rootView, R.id.galleriesContainer);
        list.setVisibility(View.VISIBLE);
        if(list.getChildCount() == 1) {
            for(int i = 0; i < galleryTitles.length; i++) {
                // The last argument is false only for the last teaser.
                final ItemViewBuilder builder = new ItemViewBuilder(R.layout.listitem_galleryteaser, inflater, list, getResources(), (i+1) < galleryTitles.length);
                builder.setTitle(galleryTitles[i]);

                Bitmap bitmap = null;
                // A preview is set only when the URL's asset file exists and decodes to a bitmap;
                // without a bitmap the icon is set to null.
                if(!TextUtils.isEmpty(galleryUrls[i])) {
                    final File file = AssetLoader.INSTANCE.getAssetFile(galleryUrls[i]);
                    if(file != null) {
                        bitmap = loadBitmap(file);
                        if(bitmap != null) {
                            builder.setPreview(new BitmapDrawable(getResources(), bitmap));
                        }
                    }
                }
                builder.setSubtitle(null);
                if(bitmap == null) {
                    builder.setIcon(null);
                }
                final View view = builder.build();
                list.addView(view);
            }
        }
    }

    @Override
    public String getTitle() {
        final String eventTitle = super.getTitle();
        // Falls back to the event's own fallback title when the base title is empty and an event
        // is loaded.
        if(event != null && TextUtils.isEmpty(eventTitle)) {
            return event.getFallbackTitle();
        }
        return eventTitle;
    }

    /**
     * A uri whose host equals the app's server host, ignoring case, loads the event locally; any
     * other host goes to the remote repository.
     */
    protected Event loadEvent(final String id) {
        if(uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().serverHost)) {
            return EventRepository.getLocalEvent(id);
        } else {
            return EventRepository.getRemoteEvent(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                shareEvent(event);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates and wires the view. If no event is found for the uri's id, the root is hidden and
     * returned before any other field is set; populateView handles a null event with the
     * unavailable dialog.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_event_linear, container, false);

        this.inflater = inflater;

        this.event = loadEvent(IdUtils.getIdFromUri(uri));

        if(this.event == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        currentEvent = event;

        initFromUri(uri);

        // A view is recorded only on a fresh creation, not after a restore. Opening from a
        // reminder marks the reminder as opened instead of counting a view, and failures only log
        // a warning.
        if(!restored) {
            try {
                final boolean fromReminder = uri.getBooleanQueryParameter("reminder", false);
                if(fromReminder) {
                    DataStore.getInstance().markReminderOpened(this.event);
                } else {
                    DataStore.getInstance().recordView(event);
                }
            } catch (Exception e) {
                Logger.logWarning("view not recorded", e);
            }
        }

        this.favoriteButton = rootView.findViewById(R.id.button_favorite);
        this.favoriteButtonBase = favoriteButton;
        this.subtitleText = rootView.findViewById(R.id.textSubtitle);
        this.organizerButton = rootView.findViewById(R.id.button_organizers);
        this.contentContainer = rootView.findViewById(R.id.layoutContent);

        TableLayout descriptionLayout = rootView.findViewById(R.id.layoutDescription);

        websiteButton = rootView.findViewById(R.id.button_website);
        websiteButton.setOnClickListener(this);

        navigateButton = rootView.findViewById(R.id.button_navigate);
        navigateButton.setOnClickListener(this);
        reserveButton = rootView.findViewById(R.id.button_reserve);
        reservationText = rootView.findViewById(R.id.reservation_text);
        reserveButton.setOnClickListener(this);
        webView = rootView.findViewById(R.id.webView);
        // The loading state starts on only when reservations are enabled; checkReservationStatus
        // later sets it from the registration count.
        setLoadingVisible(AppSettings.isReservationEnabled());

        // fall back to website or text when the description was not bound
        if(!bindDescription(descriptionLayout, this.event, inflater, event.getDescription())) {
            // An empty description falls back to the summary. A website URL takes precedence and
            // shows the website and navigate buttons; otherwise non-empty text goes into an
            // expandable row whose expander is hidden.
            String description = TextUtils.isEmpty(event.getDescription()) ? event.getSummary() : event.getDescription();
            if(!TextUtils.isEmpty(event.getWebsiteUrl())) {
                websiteButton.setText(event.getWebsiteLink());
                websiteButton.setVisibility(View.VISIBLE);
                navigateButton.setVisibility(View.VISIBLE);
            } else if(!TextUtils.isEmpty(description)) {
                LinearLayout textGroup = (LinearLayout)inflater.inflate(R.layout.listitem_text_expandable, null);
                final Button textSelector = textGroup.findViewById(R.id.textSelector);
                textSelector.setVisibility(View.VISIBLE);

                if(event.isHtmlDescription()) {
                    textSelector.setText(Html.fromHtml(getString(R.string.urn_format_link, description)));
                } else {
                    textSelector.setText(description);
                }
                final Button expander = textGroup.findViewById(R.id.expander);
                textSelector.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                expander.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f) );
                expander.setVisibility(View.GONE);

                textSelector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), getString(R.string.label_tap_dat), Toast.LENGTH_SHORT).show();
                        // Every tap shows a toast; the description opens as a link only when it
                        // has more than two lines, e.g. three lines split on newlines.
                        final String[] lines = TextUtils.split(description, "\n");
                        if(lines.length > 2) {
                            openLink(description);
                        }
                    }
                });
                descriptionLayout.addView(textGroup);
                descriptionLayout.setVisibility(View.VISIBLE);
            }
        }

        dateButton = rootView.findViewById(R.id.button_date);
        timeButton = rootView.findViewById(R.id.button_time);

        calendarButton = rootView.findViewById(R.id.button_calendar);
        calendarButton.setOnClickListener(this);

        this.ctaButton = rootView.findViewById(R.id.button_cta);

        initViews();
        titleView = rootView.findViewById(R.id.textTitle);
        infoLayout = rootView.findViewById(R.id.layoutInfo);
        gallery = rootView.findViewById(R.id.eventGallery);
        galleryContainer = rootView.findViewById(R.id.galleryContainer);



        mapView = rootView.findViewById(R.id.webView_map);
        mapView.setOnClickListener(this);
        shareButton = rootView.findViewById(R.id.button_sharelink);
        // The share and link buttons start hidden; updateButtons shows the share button when the
        // event has a share URL.
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(this);
        linkButton = rootView.findViewById(R.id.button_eventlink);
        linkButton.setVisibility(View.GONE);
        linkButton.setOnClickListener(this);


        dateButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);

        // Queues updateRunnable on handler after all the views are found.
        handler.post(updateRunnable);

        badgeView = rootView.findViewById(R.id.event_badge);

        // Reads any registration from the uri so that autoReserve in populateView can use it.
        parseRegistration(uri);

        return rootView;
    }

    /**
     * Adds one button per interest loaded for the event. The text joins name and detail, e.g. Hall
     * and Room 2 give "Hall, Room 2", and an empty name leaves the detail alone. The list is made
     * visible only when there are items.
     */
    @Override
    protected void addLinkButtons(LayoutInflater inflater, LinearLayout listLayout, Event event) {
        final InterestLoader loader = new InterestLoader(event.getId(), true);
        final ArrayList items = loader.load(InterestDisplayType.LIST);

        if(items != null && items.size() > 0) {
            for (InterestItem interestItem : (ArrayList<InterestItem>)items) {
                Button btn = (Button)inflater.inflate(R.layout.listitem_wordlist_button, listLayout, false);
                btn.setOnClickListener(view -> openInterest(interestItem, view));
                String text = interestItem.getName();
                if(!TextUtils.isEmpty(interestItem.getDetail())) {
                    if(!TextUtils.isEmpty(text)) {
                        text = text + ", " + interestItem.getDetail();
                    } else {
                        text = interestItem.getDetail();
                    }
                }
                btn.setText(text);
                listLayout.addView(btn);
            }
            listLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected boolean hasMenu() {
        return true;
    }

    @Override
    protected void populateView() {
        // Without an event, only one unavailable dialog is shown, kept in unavailableDialog so
        // repeated calls do not stack dialogs; dismissing it closes the screen.
        if(event == null) {
            if(unavailableDialog == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.error_business_no_event))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setCancelable(true);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        navigator.close();
                    }
                });
                unavailableDialog = builder.show();
            }
            return;
        }

        final LinearLayout listLayout = rootView.findViewById(R.id.layoutEvent);
        final List eventLinks = EventRepository.getLinkedEvents(event.getId());
        bindLinkedEvents(listLayout, eventLinks, R.string.label_event_link, R.string.label_event_links);

        // The parent button is shown only when the event has a parent and loadData found it. Its
        // label is built from the parent's category and the sub-event strings, and a tap opens the
        // parent by its slug.
        if(event.hasParent() && parentEvent != null) {
            final EventLabel label = EventLabel.create(parentEvent.getCategory(), getString(R.string.label_subevent), getString(R.string.label_subevent));
            organizerButton.setText(label.getLabel() + ": " + parentEvent.getTitle());
            organizerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Uri uri = IntentUris.parentEventUri(parentEvent.getSlug());
                    navigator.open(uri);
                }
            });
            organizerButton.setVisibility(View.VISIBLE);
        } else {
            organizerButton.setVisibility(View.GONE);
        }

        bindShareLinks(event.getTitle(), event, this);
        if(!TextUtils.isEmpty(event.getSubtitle())) {
            subtitleText.setText(event.getSubtitle());
            subtitleText.setVisibility(View.VISIBLE);
        }

        updateButtons();
        bindHeader(inflater);
        //section with relatedEvents
        bindSection(inflater, rootView, R.id.linkedEventsContainer, relatedEvents);

        populateGalleries(inflater, rootView);
        populateOrganizers(inflater, rootView);

        if(!TextUtils.isEmpty(event.getLocation())) {
            String location = event.getLocation();

            bindTextView(location, R.id.textLocation);

            // A toast is shown when the search query q appears in the share URL but not in the
            // location, and both the query and the share URL are non-empty.
            String query = uri.getQueryParameter("q");
            if(!TextUtils.isEmpty(event.getShareUrl()) &&
                !TextUtils.isEmpty(query) &&
                !location.contains(query) &&
                event.getShareUrl().contains(query)) {
                Toast.makeText(getActivity(), getString(R.string.label_update_location), Toast.LENGTH_SHORT).show();
            }

        }

        final String dateRange = AppUtils.formatDateRange(event.getStartDate(), event.getEndDate());
        if(!TextUtils.isEmpty(dateRange)) {

            // An HTML date becomes a link, a cancelled event shows a non-clickable cancelled label
            // and no time button, and any other event gets the plain date range.
            if(event.isDateHtml()) {
                final String htmlDate = getString(R.string.urn_format_date_link, dateRange);
                dateButton.setText(Html.fromHtml(htmlDate));
            } else if(event.isCancelled()) {
                dateButton.setText(Html.fromHtml(getString(R.string.label_cancelled)));
                dateButton.setClickable(false);
            } else {
                dateButton.setText(dateRange);
            }

            dateButton.setVisibility(View.VISIBLE);
            if(!event.isCancelled()) {
                timeButton.setVisibility(View.VISIBLE);
            }
        }

        if(!TextUtils.isEmpty(event.getBadgeText())) {
            this.badgeView.setVisibility(View.VISIBLE);
            this.badgeView.setText(event.getBadgeText());
            int color = event.getBadgeColor();
            int[] gradient = event.getBadgeGradient();
            // A gradient needs at least two colors; otherwise the single color is used unless it
            // is -1, which keeps the view's own background.
            if(gradient != null && gradient.length > 1) {
                this.badgeView.setBackgroundGradient(gradient);
            } else if(color != -1) {
                this.badgeView.setBackgroundColor(color);
            }
        } else {
            this.badgeView.setVisibility(View.GONE);
        }

        populateRatings(inflater, rootView);

        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new ItemClickHandler());

        // The gallery container is shown only while the gallery's adapter has items.
        gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                if(gallery.getAdapter().getCount() > 0) {
                    galleryContainer.setVisibility(View.VISIBLE);
                } else {
                    galleryContainer.setVisibility(View.GONE);
                }
            }
        });

        // Runs last, so the automatic reservation happens after the whole screen is bound.
        autoReserve();
    }

    @Override
    protected String getShareText() {
        return event != null ? event.getDescription() : null;
    }

    /**
     * q is read from the field uri before the local uri, which shadows it, is built from the share
     * URL, the title and q.
     */
    void openShareLink() {
        final String query = uri.getQueryParameter("q");
        final Uri uri = IntentUris.shareUri(event.getShareUrl(), event.getTitle(), query);
        navigator.open(uri);
    }

    @Override
    protected void loadData() {
        // Returns at once when there is no event, leaving every list null.
        if(event == null) {
            return;
        }

        if(EyeGuideCFApp.getInstance().isOrganizersEnabled()) {
            // relatedEvents comes from getOrganizers when organizers are enabled; a sub-event with
            // a related event replaces it with a one-item list.
            relatedEvents = EventRepository.getOrganizers(event.getId());
        }

        if(event instanceof SubEvent) {
            final SubEvent subEvent = (SubEvent)event;
            if(!TextUtils.isEmpty(subEvent.getWordlistId())) {
                // A sub-event gets at most one organizer, found through its wordlist id; other
                // events look up organizer entries by event id.
                final WordlistEntry organizer = WordlistChecker.INSTANCE.findEntry(subEvent.getWordlistId());
                if(organizer != null) {
                    organizers = new ArrayList<>();
                    organizers.add(organizer);
                }
            }
            if(subEvent.getRelatedEvent() != null) {
                relatedEvents = new ArrayList<>();
                relatedEvents.add(subEvent.getRelatedEvent());
            }
        } else {
            organizers = WordlistChecker.INSTANCE.findEntries(event.getId());
        }

        if(EyeGuideCFApp.getInstance().isRatingsEnabled()) {
            final RatingLoader ratingLoader = new RatingLoader(event.getId());
            this.ratingItems = ratingLoader.load(InterestDisplayType.LIST);

        }

        // Only non-empty option lists are kept, so an item with no options is shown as stars by
        // populateRatings.
        if(ratingItems != null && !ratingItems.isEmpty()) {
            for(ListItem item : (List<ListItem>)ratingItems) {
                final RatingOptionLoader loader = new RatingOptionLoader(item.getId());
                final List options = loader.load(InterestDisplayType.LIST);
                if(!options.isEmpty()) {
                    if(optionsByRating == null) {
                        optionsByRating = new HashMap<>();
                    }
                    optionsByRating.put(item.getId(), options);
                }
            }
        }

        // parentEvent is loaded remotely when the event has a parent; populateView uses it for the
        // parent button.
        if(event.hasParent()) {
            parentEvent = EventRepository.getRemoteEvent(event.getParentEventId());
        }
        if(EyeGuideCFApp.getInstance().isParentEnabled()) {
            parentEventRecord = EventRepository.getParentEvent(event.getId());
        }


        if(AppSettings.isReservationEnabled()) {
            // The status check also sets reserved and the reservation text before its request
            // starts.
            checkReservationStatus();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if(AppSettings.isReservationEnabled()) {
            // Blinking restarts on every resume with a new animator.
            startBlinking();
        }
    }

    @Override
    protected String buildImageName() {
        // Joins host, slug and timestamp, e.g. host h, slug s and timestamp t give h_s_t.jpg.
        return uri.getHost() + "_" + event.getSlug() + "_" + AppUtils.getNowTimestamp() + ".jpg";
    }

    @Override
    public void onPause() {
        super.onPause();
        if(blinkingAnimation != null) {
            blinkingAnimation.end();
        }
        // Cancels the last task with interruption unless it is already cancelled; the field itself
        // is not cleared.
        if(activeTask != null && !activeTask.isCancelled()) {
            Logger.debug("cancel active task " + logTag);
            activeTask.cancel(true);
        }
    }

    @Override
    protected Spanned formatDescription(TextBlock block, String description) {
        // An HTML description is wrapped in the same link format as the fallback text in
        // createContentView.
        if(event.isHtmlDescription()) {
            return Html.fromHtml(getString(R.string.urn_format_link, description));
        }
        return super.formatDescription(block, description);
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first, then the matching view is handled here.
        super.onClick(view);

        if(view.equals(favoriteButton)) {
            this.updateFavorite(this.event, this.event.getFavoriteState());
            // Flag 8, together with reminders enabled in the remote config, shows the reminder
            // hint until reminderHintShown is set when the hint is dismissed.
            if(EventFlags.has(this.event.getFlags(), 8) && RemoteConfig.getInstance().isReminderEnabled()) {
                // shows information about reminders once
                if(!EyeGuideCFApp.getInstance().getBoolean("reminderHintShown", false)) {
                    requestAction(28);
                }
            }

        } else if (view.equals(websiteButton)) {
            openLink(event.getWebsiteLink());
        } else if(view.equals(navigateButton)) {
            // The navigate button builds a calendar intent and records a calendar add before
            // starting it.
            final Intent intent = CalendarUtils.buildCalendarIntent(event);
            DataStore.getInstance().recordCalendarAdd(event);
            startIntent(intent);
        } else if(view.equals(dateButton) || view.equals(timeButton)) {
            CalendarUtils.addToCalendar(getActivity(), event);
        } else if(view.equals(calendarButton)) {
            //open the calendar link only on the day of the event
            final Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            final Calendar eventDate = Calendar.getInstance();
            eventDate.setTime(event.getStartDate());

            // Same day means the same year and day of year in the default time zone; on any other
            // day a dialog with an OK button is shown instead.
            if(now.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == eventDate.get(Calendar.DAY_OF_YEAR)) {
                final String url = AppSettings.getCalendarUrl(event);
                final Uri uri = IntentUris.calendarUri(url);
                navigator.open(uri);
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.date_can_only_watch_live_event)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else if(view.equals(shareButton) || view.equals(linkButton)) {
            // Both the share button and the link button open the share link only for a non-empty
            // share URL.
            if(event.getShareUrl() != null && !TextUtils.isEmpty(event.getShareUrl())) {
                openShareLink();
            }
        } else if(view.equals(reserveButton)) {
            reserveClicked();
        }
    }

    @Override
    protected boolean isNavigationEnabled() {
        // Navigation is off while the fragment is embedded.
        return !embedded;
    }

    /**
     * Shared error handling for the request callbacks.
     */
    private abstract class RequestCallback implements ResponseCallback {

        @Override
        public void onFailure(Exception e) {
            // A detached fragment has no context, so a failure is dropped without a dialog.
            if(getContext() != null) {
                showError(getString(R.string.error_title_general_error));
            }
        }

        @Override
        public void onError(int code, String error) {
            // Codes below 100, e.g. 42, show the message text passed in; codes such as 500 show
            // the generic error.
            if(code < 100) {
                showError(error);
            } else {
                showError(getString(R.string.error_title_general_error));
            }
        }
    }
}
