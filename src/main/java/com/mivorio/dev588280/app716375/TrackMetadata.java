package com.mivorio.dev588280.app716375;

import java.io.IOException;
import java.io.InputStream;

/**
 * A track's artist, album and year, read from the ID3 (version 1) tag that ends its file: "TAG",
 * then title, artist and album in 30 bytes each, then the year in 4.
 */
class TrackMetadata {
    static final int TAG_SIZE = 128;

    String artist;
    String album;
    String year;

    /** Skips the given bytes, then reads the stream to its end and closes it; null when it does not end with a tag. */
    static TrackMetadata read(InputStream in, long skip) throws IOException {
        try {
            if (skip > 0)
                in.skip(skip);
            return read(in);
        } finally {
            in.close();
        }
    }

    private static TrackMetadata read(InputStream in) throws IOException {
        byte[] tail = new byte[TAG_SIZE];
        byte[] buffer = new byte[8192];
        int filled = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            int keep = Math.min(filled, TAG_SIZE - Math.min(count, TAG_SIZE));
            System.arraycopy(tail, filled - keep, tail, 0, keep);
            int take = Math.min(count, TAG_SIZE);
            System.arraycopy(buffer, count - take, tail, keep, take);
            filled = keep + take;
        }
        if (filled < TAG_SIZE || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G')
            return null;
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = field(tail, 33, 30);
        metadata.album = field(tail, 63, 30);
        metadata.year = field(tail, 93, 4);
        return metadata;
    }

    private static String field(byte[] tag, int offset, int length) throws IOException {
        int end = offset;
        while (end < offset + length && tag[end] != 0)
            end++;
        return new String(tag, offset, end - offset, "ISO-8859-1").trim();
    }
}
