package com.mivorio.dev588280.app716375;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a track's tag (see TrackMetadata) from the end of the file at its uri; over HTTP it asks
 * for the last bytes only.
 */
class UriTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;
    private boolean failed;

    UriTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URLConnection connection = new URL(uris[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Range", "bytes=-" + TrackMetadata.TAG_SIZE);
            return TrackMetadata.read(connection.getInputStream(), 0);
        } catch (IOException e) {
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (failed)
            listener.onMetadataFailed();
        else
            listener.onMetadata(metadata);
    }
}
