package adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * The items of a list that has header and footer views, without those views: another page can show the items
 * in a list of its own
 */
public class HeaderAdapterWrapper implements ListAdapter {

	private final HeaderViewListAdapter headerAdapter;
	private final ListAdapter adapter;

	public HeaderAdapterWrapper(HeaderViewListAdapter headerAdapter) {
		this.headerAdapter = headerAdapter;
		this.adapter = headerAdapter.getWrappedAdapter();
	}

	/**
	 * The position among the items of a position in the list with headers; -1 for a header or footer
	 */
	public int mapPosition(int position) {
		int itemPosition = position - headerAdapter.getHeadersCount();
		return itemPosition >= 0 && itemPosition < getCount() ? itemPosition : -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter == null || adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public int getCount() {
		return adapter != null ? adapter.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter != null && adapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter != null ? adapter.getViewTypeCount() : 1;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
}
