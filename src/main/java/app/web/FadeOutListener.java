/*
 * Handles the end of a fade-out animation. It restores the view's full opacity, then one second
 * later posts a DelayedCallback that reports the view to the SplashScreen.
 */
package app.web;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;

class FadeOutListener extends AnimatorListenerAdapter {

    final SplashScreen outer;
    final View view;

    FadeOutListener(SplashScreen outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setAlpha(1f);
        // Handler() binds to the current thread's Looper, so the callback runs on the thread that
        // ended the animation.
        new Handler().postDelayed(new DelayedCallback(this), DateUtils.SECOND_IN_MILLIS);
    }
}
