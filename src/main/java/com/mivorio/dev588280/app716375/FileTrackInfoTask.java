package com.mivorio.dev588280.app716375;

import java.io.IOException;

/**
 * A file's track-info lookup: reads the file's tag (see TrackMetadata) off the main thread and
 * tells its listener what it read, or that the file could not be read.
 */
abstract class FileTrackInfoTask<Input> extends TrackInfoTask<Input, TrackMetadata> {
    private final TrackMetadataListener listener;
    private boolean failed;

    FileTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    /** The file's tag; null when it holds none. */
    abstract TrackMetadata read(Input source) throws IOException;

    @Override
    protected TrackMetadata doInBackground(Input... sources) {
        try {
            return read(sources[0]);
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
