/*
 * Carries one history step, a tab and a stack of page descriptors, through a Parcel so it can be
 * saved and restored. The tab travels as its enum name or null, and the stack as a count followed
 * by each descriptor, iterated from bottom to top.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Stack;

import tabs.TabController;

/**
 * One step of the main window's history: the tab that was selected and the pages shown side by side
 * (the last one on top)
 */
public class HistoryEntry implements Parcelable {

	private final TabController.TabType tab;
	private final Stack<PageDescriptor> descriptors;

	public HistoryEntry(TabController.TabType tab, Stack<PageDescriptor> descriptors) {
		this.tab = tab;
		this.descriptors = descriptors;
	}

	private HistoryEntry(Parcel in) {
		String tabName = in.readString();
		// Reading the tab back relies on the name written by writeToParcel, and a null name gives
		// a null tab.
		tab = tabName != null ? TabController.TabType.valueOf(tabName) : null;
		descriptors = new Stack<>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// Pushing in the order written rebuilds the stack with the same entry on top.
			descriptors.push(in.readParcelable(PageDescriptor.class.getClassLoader()));
		}
	}

	public TabController.TabType getTab() {
		return tab;
	}

	public Stack<PageDescriptor> getDescriptors() {
		return descriptors;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tab != null ? tab.name() : null);
		dest.writeInt(descriptors.size());
		for (PageDescriptor descriptor : descriptors) {
			dest.writeParcelable(descriptor, flags);
		}
	}

	public static final Creator<HistoryEntry> CREATOR = new Creator<HistoryEntry>() {
		@Override
		public HistoryEntry createFromParcel(Parcel in) {
			return new HistoryEntry(in);
		}

		@Override
		public HistoryEntry[] newArray(int size) {
			return new HistoryEntry[size];
		}
	};
}
