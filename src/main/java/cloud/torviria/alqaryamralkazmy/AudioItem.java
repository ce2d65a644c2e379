package cloud.torviria.alqaryamralkazmy;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One entry of a playlist: an episode, an audio file, a live stream or a podcast feed.
 * Immutable; built with {@link Builder}. {@code uri} locates the audio and is its cache key.
 */
class AudioItem implements Parcelable {

    /** What an item's uri points at. */
    enum TrackType {
        /** An audio file, remote or local. */
        FILE,
        /** A live stream: no fixed file, never downloaded. */
        LIVE_STREAM,
        /** An RSS feed that {@link Playlist.PlaylistExpander} turns into episodes. */
        PODCAST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Collects the fields of a new item. */
    static class Builder {
        String title;
        String artist;
        String album;
        String date;
        String description;
        String uri;
        TrackType type;
        int duration;

        AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * Every field is null, type is null and duration is 0.
     */
    private static final AudioItem EMPTY = new Builder().build();

    final String title;
    final String artist;
    final String album;
    /** The publication date as the feed gives it (RFC 822); read with {@link DateParser}. */
    final String date;
    final String description;
    final String uri;
    final TrackType type;
    /** Length in seconds; 0 when unknown. */
    final int duration;

    private AudioItem(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        date = builder.date;
        description = builder.description;
        uri = builder.uri;
        type = builder.type;
        duration = builder.duration;
    }

    /** The item with no fields set; it is the same track as no other item. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are items at the same uri under the same title. */
    static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null. When b is null, isSameTrack is false.
        return a != null && a.isSameAs(b);
    }

    /** An http(s) address. */
    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file:// uri or an absolute path. */
    boolean isLocalFile() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    boolean isResource() {
        return uri != null && uri.startsWith("android.resource:");
    }

    /** A path without scheme, relative to the playlist folder in the app's assets. */
    boolean isAsset() {
        // Example: "audio/ep1.mp3" is an asset. A colon anywhere, as in a scheme, rules it out.
        return uri != null && !uri.contains(":") && !uri.startsWith("/");
    }

    boolean isLocal() {
        return isLocalFile() || isResource() || isAsset();
    }

    boolean isLiveStream() {
        // A null type counts as not live.
        return type != null && type.isLiveStream();
    }

    /** A remote file that can be cached; live streams cannot. */
    boolean isDownloadable() {
        return isRemote() && !isLiveStream();
    }

    /** Same uri and same title: the same entry. */
    boolean isSameAs(AudioItem other) {
        // Titles are compared null-safely, so two null titles match.
        return isSameTrack(other) && ObjectsCompat.equals(title, other.title);
    }

    /** Same uri: the same audio. */
    boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even the same item.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Compares every field. hashCode uses only the uri, which agrees with this because equal
        // items share a uri.
        return duration == other.duration && type == other.type && ObjectsCompat.equals(uri, other.uri)
                && ObjectsCompat.equals(title, other.title) && ObjectsCompat.equals(artist, other.artist)
                && ObjectsCompat.equals(album, other.album) && ObjectsCompat.equals(date, other.date)
                && ObjectsCompat.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the reads in createFromParcel field for field.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(description);
        out.writeString(uri);
        // The type is written by name, and null stays null. valueOf throws for a name that
        // TrackType does not have.
        out.writeString(type == null ? null : type.name());
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final Builder builder = new Builder();
            builder.title = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.date = in.readString();
            builder.description = in.readString();
            builder.uri = in.readString();
            final String type = in.readString();
            builder.type = type == null ? null : TrackType.valueOf(type);
            builder.duration = in.readInt();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
