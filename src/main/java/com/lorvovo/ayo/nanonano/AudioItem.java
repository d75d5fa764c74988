/*
 * Holds one track's source and display fields and passes them between components as a Parcelable.
 * Playback identity depends only on type, uri and title, not on description or tags, so two items
 * with the same source and title count as one track.
 */
package com.lorvovo.ayo.nanonano;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it comes from (uri, read as its type says), and the text and tags
 * the screens show.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's uri points: a file in the assets (inside the playlist's audio folder), a file
     * on this device, a remote file that the cache can download, or a live stream.
     */
    public enum Type {
        ASSET, FILE, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them. Changing one side without the
     * other shifts every later field.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // The type travels as its enum name, so it must be non-null when written, and valueOf
        // rejects a null or unknown name here.
        type = Type.valueOf(in.readString());
    }

    /** The item that stands for "no track"; it matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which the cache can download; a live stream never ends, so it is not one. */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    /** True when the track is played from the network, so its uri is worth showing and sharing. */
    public boolean hasUrl() {
        return type == Type.URL || type == Type.STREAM;
    }

    /**
     * Description, album, artist and year are ignored, so the same track with updated tags still
     * matches. TextUtils.equals treats two nulls as equal.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * Two nulls count as the same. A null and a non-null never do, whichever side is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
