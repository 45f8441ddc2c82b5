/*
 * Inflates a layout with a start button and passes each press of it on to a listener that the host
 * sets. It reports no menu and declines both preloading and network.
 */
package app.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.R;

public class ClickableFragment extends BaseWebFragment2 {

    public interface OnButtonClickListener {
        void onClick();
    }

    private OnButtonClickListener clickListener;

    @Override
    public int getMenuId() {
        // Zero stands for no menu here, matching the empty inflateMenu below.
        return 0;
    }

    @Override
    public void inflateMenu(Menu menu) {
        //nothing
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clickable, container, false);
        // A press does nothing until setClickListener supplies a listener. Setting null later
        // makes presses do nothing again.
        view.findViewById(R.id.start_button).setOnClickListener(v -> onButtonClicked(v));
        return view;
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    @Override
    protected boolean needsNetwork() {
        return false;
    }

    public void setClickListener(OnButtonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void onButtonClicked(View view) {
        if (clickListener != null) {
            clickListener.onClick();
        }
    }
}
