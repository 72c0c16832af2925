package com.quavefen.jenniesolosongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a file name in the playlist's folder) or a remote URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are the ones the track type resources use.
     */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /**
     * Defaults to AUDIO; build() and parcel reading always set a non-null type.
     */
    public Type type = Type.AUDIO;

    /**
     * One shared instance, so every caller of empty() sees the same fields.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Remote items are played and shared by their URL; everything else is an asset path.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        // A null or empty uri is neither remote nor an asset.
        return (uri != null) && (uri.length() > 0) && !isRemote();
    }

    /**
     * A remote item's URL is worth passing on when it is shared.
     */
    public boolean hasLink() {
        return isRemote();
    }

    /**
     * Trims the URI and drops a trailing slash, so the same source compares equal however it was
     * written. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        // A loop rather than a single check, so "x//" becomes "x" and a uri of only slashes
        // becomes "".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both are null or both name the same source.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.AUDIO;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = (type != null) ? type : Type.AUDIO;
            return item;
        }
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is written by name and read back with valueOf, and the fields go out in the
        // same order createFromParcel reads them.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
