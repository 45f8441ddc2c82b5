package app.matchmaking;

import app.web.WebFragment;

/**
 * A call: the call page of its uri (its "url"), shown full screen. The page gets the camera and microphone
 * through WebFragment's permission requests; leaving the fragment unloads the page, which ends the call.
 */
public class CallFragment extends WebFragment {

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
        super.onDestroyView();
    }
}
