package com.mivorio.dev588280.app716375;

/**
 * Hears what a file's lookup read: null when the file holds no tag.
 */
interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);

    /** The file could not be read. */
    void onMetadataFailed();
}
