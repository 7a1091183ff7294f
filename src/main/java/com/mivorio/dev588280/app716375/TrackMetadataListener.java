package com.mivorio.dev588280.app716375;

/**
 * Hears what a file's lookup read: null when the file could not be read.
 */
interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
