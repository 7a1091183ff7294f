package com.mivorio.dev588280.app716375;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset track's tag (see TrackMetadata) from the end of the asset.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;
    private boolean failed;

    AssetTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        try {
            return TrackMetadata.read(asset.createInputStream(), asset.getLength() - TrackMetadata.TAG_SIZE);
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
