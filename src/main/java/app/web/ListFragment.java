package app.web;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Shows the list a page handed to the activity (Listener.showList): the activity's list adapter, scrolled to its
 * selected position. A click on an item whose value is a Uri or a uri String opens it.
 */
public class ListFragment extends BaseWebFragment2 {

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        ListAdapter adapter = listener.getListAdapter();
        if (adapter != null) {
            listView.setAdapter(adapter);
            int position = listener.getPageMode();
            if (position >= 0 && position < adapter.getCount()) {
                listView.setSelection(position);
            }
        }
        listView.setOnItemClickListener(this::onItemClick);
        return listView;
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        Uri target = null;
        if (item instanceof Uri) {
            target = (Uri) item;
        } else if (item instanceof String) {
            target = Uri.parse((String) item);
        }
        if (target != null) {
            listener.openExternal(target);
        }
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    @Override
    public void inflateMenu(Menu menu) {
        // no menu
    }

    @Override
    protected boolean needsNetwork() {
        return false;
    }
}
