package com.mivorio.dev588280.app716375;

/**
 * The cache's record of one uri: its status, the file it downloads to, the saved playback
 * progress, and whether the file is complete (cached).
 */
public class CacheItem {

    /** Broadcast and saved by name, so the names must not change. */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status = CacheStatus.NONE;
    String filePath = "";
    int progress;
    boolean cached;

    /** The shared record of a uri the cache does not hold. */
    static CacheItem empty() {
        return EMPTY;
    }
}
