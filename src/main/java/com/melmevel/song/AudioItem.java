package com.melmevel.song;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (an asset name, a file on a server or a stream) and the
 * texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of a screen's track types array;
     * PODCAST (a feed) and PLAYLIST (a remote playlist) are expanded into REMOTE tracks.
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE,
        PODCAST,
        PLAYLIST;

        /**
         * @return true for a live stream, which has no end and cannot be downloaded.
         */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * @return the item that stands for no track; it matches no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true if both are null or both are the same track.
     */
    public static boolean areSame(AudioItem item1, AudioItem item2) {
        return item1 == item2 || (item1 != null && item1.matches(item2));
    }

    /**
     * @return true if the other item is the same track, that is has the same uri.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * @return true for a track on a server that can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /**
     * @return true if the uri is a web address that may be shown to the user, e.g. in share text.
     */
    public boolean includesUriInLabel() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
