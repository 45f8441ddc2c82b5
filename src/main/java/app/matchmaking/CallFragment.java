package app.matchmaking;

import app.web.WebFragment;

/**
 * A call: the call page of its uri (its "url"), shown full screen. The page gets the camera and microphone
 * through WebFragment's permission requests.
 */
public class CallFragment extends WebFragment {
}
