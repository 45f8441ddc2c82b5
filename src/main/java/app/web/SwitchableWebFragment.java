/*
 * Shows a progress container instead of the web view from view creation until a page finishes
 * loading, then swaps them back. onPageFinished goes through finishPage. That runs WebFragment's
 * own page-finished handling, then, when flush is true, calls flushPendingChanges, which here only
 * reveals the web view. Subclasses can call finishPage with flush false to keep the loading view
 * showing.
 */
package app.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class SwitchableWebFragment extends WebFragment {

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.createView(inflater, container, savedInstanceState);
        // Runs after the base view is built, because it toggles the inherited webView and
        // progressContainer.
        showLoadingView();
        return view;
    }

    @Override
    protected void onPageFinished(WebView view) {
        finishPage(view, true);
    }

    protected void flushPendingChanges() {
        setLoadingViewVisible(false);
    }

    protected void finishPage(WebView view, boolean flush) {
        super.onPageFinished(view);
        if (flush) {
            flushPendingChanges();
        }
    }

    protected void setLoadingViewVisible(boolean visible) {
        // The two views are always in opposite states. While loading, the web view is GONE, so it
        // takes no layout space.
        webView.setVisibility(visible ? View.GONE : View.VISIBLE);
        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void showLoadingView() {
        setLoadingViewVisible(true);
    }
}
