package app.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

/**
 * One page of the history: its uri, the title it showed, the class of the fragment that showed it and the
 * animations that lead back to it
 */
public class PageDescriptor implements Parcelable {

	private Uri uri;
	private String title;
	private String fragmentClass;
	private int[] animations;

	public PageDescriptor(Uri uri, String title) {
		this.uri = uri;
		this.title = title;
	}

	private PageDescriptor(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		title = in.readString();
		fragmentClass = in.readString();
		animations = in.createIntArray();
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Notes which fragment shows the page; the fragment itself is not kept
	 */
	public void setFragment(Fragment fragment) {
		this.fragmentClass = fragment != null ? fragment.getClass().getName() : null;
	}

	public int[] getAnimations() {
		return animations;
	}

	public void setAnimations(int[] animations) {
		this.animations = animations;
	}

	/**
	 * A descriptor of the same page with the same title, fragment and animations
	 */
	public PageDescriptor copy() {
		PageDescriptor copy = new PageDescriptor(uri, title);
		copy.fragmentClass = fragmentClass;
		copy.animations = animations != null ? animations.clone() : null;
		return copy;
	}

	/**
	 * Two descriptors stand for the same page when their uris are equal
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PageDescriptor)) {
			return false;
		}
		Uri other = ((PageDescriptor) o).uri;
		return uri == null ? other == null : uri.equals(other);
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, flags);
		dest.writeString(title);
		dest.writeString(fragmentClass);
		dest.writeIntArray(animations);
	}

	public static final Creator<PageDescriptor> CREATOR = new Creator<PageDescriptor>() {
		@Override
		public PageDescriptor createFromParcel(Parcel in) {
			return new PageDescriptor(in);
		}

		@Override
		public PageDescriptor[] newArray(int size) {
			return new PageDescriptor[size];
		}
	};
}
