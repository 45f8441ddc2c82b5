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
        showLoadingView();
        return view;
    }

    @Override
    protected void onPageFinished(WebView view) {
        finishPage(view, true);
    }

    protected void flushPendingChanges() {
        setContentVisibility(false);
    }

    protected void finishPage(WebView view, boolean flush) {
        super.onPageFinished(view);
        if (flush) {
            flushPendingChanges();
        }
    }

    protected void setContentVisibility(boolean showLoadingView) {
        webView.setVisibility(showLoadingView ? View.GONE : View.VISIBLE);
        progressContainer.setVisibility(showLoadingView ? View.VISIBLE : View.GONE);
    }

    protected void showLoadingView() {
        setContentVisibility(true);
    }
}
