package com.mivorio.dev588280.app716375;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a track's tag (see TrackMetadata) from the end of the file at its uri; over HTTP it asks
 * for the last bytes only.
 */
class UriTrackInfoTask extends FileTrackInfoTask<String> {

    UriTrackInfoTask(TrackMetadataListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String uri) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Range", "bytes=-" + TrackMetadata.TAG_SIZE);
        return TrackMetadata.read(connection.getInputStream(), 0);
    }
}
