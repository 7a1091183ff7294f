package com.mivorio.dev588280.app716375;

import com.mivorio.dev588280.app716375.CacheItem.CacheStatus;

/**
 * Records, per uri, what the cache knows of a downloadable track.
 */
public interface CacheStore {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheStatus newStatus);
    }

    boolean hasItem(String fromUri);

    /** True once the uri's file has been downloaded completely. */
    boolean isCached(String fromUri);

    CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /** The path in the cache folder where the uri's file goes. */
    String createFileName(String fromUri);

    String getCacheDirectory();

    /** Sets the status, making the record if the uri has none yet. */
    void setStatus(String fromUri, CacheStatus status);

    void setProgress(String fromUri, int progress);

    void setProgressWithStatus(String fromUri, int progress, CacheStatus status);

    void setFilePath(String fromUri, String filePath);

    void setCompleted(String fromUri, boolean completed);

    CacheItem getItem(String fromUri);

    void setStatusListener(StatusListener listener);
}
