package com.mivorio.dev588280.app716375;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the app, a file on the web or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names in lower case are the track types of the arrays. */
    enum SourceType {
        ASSET,
        URL,
        STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static SourceType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, SourceType.ASSET);

    String title;
    String description;
    String uri;
    String album;
    String genre;
    String year;
    SourceType sourceType;

    AudioItem(String title, String description, String uri, SourceType sourceType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.sourceType = sourceType;
    }

    /** The shared item with nothing in it. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    boolean isWebUrl() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A file on the web, which the cache can download; live streams never end, so they can't. */
    boolean isDownloadable() {
        return sourceType == SourceType.URL && isWebUrl();
    }

    /** The asset's path under the playlist's folder; without a folder, the uri itself. */
    String getAssetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** The last part of a path or uri, without its query. Example: "http://a/b/song.mp3?x=1" gives "song.mp3". */
    static String getFileName(String uri) {
        if (uri == null)
            return "";
        int end = uri.indexOf('?');
        String path = end >= 0 ? uri.substring(0, end) : uri;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(genre, other.genre) && ObjectUtils.equal(year, other.year)
                && sourceType == other.sourceType;
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
        out.writeString(sourceType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            item.sourceType = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
