package com.velbeRen;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track: an asset file name (in the playlist's folder), an http audio URL or a live stream URL. */
public class AudioItem implements Parcelable {
	/** The kinds of track; a screen's types array names them in lower case. */
	public enum StreamType {
		ASSET, HTTP, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public StreamType stream;

	AudioItem(String url, String title, String description, StreamType stream) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/** An item that is the same as no track. */
	public static AudioItem empty() {
		// This item has a null URL and title, so it matches only another item whose URL and title
		// are both null.
		return new AudioItem(null, null, null, StreamType.ASSET);
	}

	public static boolean areSame(AudioItem item1, AudioItem item2) {
		// Two nulls count as the same, but null and non-null never do. Only URL and title are
		// compared.
		return (item1 == item2) || ((item1 != null) && item1.isSameAs(item2));
	}

	public boolean isSameAs(AudioItem item) {
		// Artist, album, year, description and stream type are ignored here. Two items with the
		// same URL and title match even if their types differ.
		return (item != null) && TextUtils.equals(url, item.url) && TextUtils.equals(title, item.title);
	}

	public boolean isAsset() {
		return stream == StreamType.ASSET;
	}

	/** A remote URL, which the cache can download (callers leave out live streams themselves). */
	public boolean isDownloadable() {
		return stream != StreamType.ASSET;
	}

	/** Shared text includes the URL of a remote track. */
	public boolean showsUrl() {
		return stream != StreamType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The stream type must be set, because its name is written. createFromParcel reads the
		// fields back in this same order.
		out.writeString(stream.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The three constructor arguments are read in writeToParcel order: url, title,
			// description. The stream type is filled in last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.stream = StreamType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
