package com.mivorio.dev588280.app716375;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset track's tag (see TrackMetadata) from the end of the asset.
 */
class AssetTrackInfoTask extends FileTrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackMetadataListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(AssetFileDescriptor asset) throws IOException {
        return TrackMetadata.read(asset.createInputStream(), asset.getLength() - TrackMetadata.TAG_SIZE);
    }
}
