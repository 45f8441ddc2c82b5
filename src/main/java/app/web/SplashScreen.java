package app.web;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.core.Logger;

/**
 * A splash page (a banner or splash asset page) shown over the whole window. It fades out after SHOW_MILLIS and
 * is removed a second later (FadeOutListener, DelayedCallback).
 */
public class SplashScreen {

    /**
     * How long the page shows before it fades out, and how long the fade takes
     */
    static final long SHOW_MILLIS = 3000;
    static final long FADE_MILLIS = 500;

    private static final String TAG = "splash_screen";

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SplashScreen() {
    }

    /**
     * Shows the page at url over the activity's content; nothing when there is no url
     */
    public static void show(Activity activity, String url) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(url)) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        View previous = content.findViewWithTag(TAG);
        if (previous != null) {
            content.removeView(previous);
        }
        new SplashScreen().showIn(activity, content, url);
    }

    private void showIn(final Activity activity, ViewGroup content, String url) {
        final WebView view = new WebView(activity);
        view.setTag(TAG);
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.loadUrl(url);
        Logger.v("splash " + url);
        handler.postDelayed(() -> fadeOut(view), SHOW_MILLIS);
    }

    private void fadeOut(final View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        animator.setDuration(FADE_MILLIS);
        // hidden before FadeOutListener sets the alpha back
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        animator.addListener(new FadeOutListener(this, view));
        animator.start();
    }

    /**
     * Removes the faded view from the window
     */
    void onFadeComplete(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        if (view instanceof WebView) {
            ((WebView) view).destroy();
        }
    }
}
