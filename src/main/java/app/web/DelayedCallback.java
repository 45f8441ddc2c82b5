/*
 * Runnable posted after a fade-out ends. It hands the faded view to the SplashScreen's
 * onFadeComplete.
 */
package app.web;

class DelayedCallback implements Runnable {

    final FadeOutListener fadeOut;

    DelayedCallback(FadeOutListener listener) {
        fadeOut = listener;
    }

    @Override
    public void run() {
        fadeOut.outer.onFadeComplete(fadeOut.view);
    }
}
