package com.mivorio.dev588280.app716375;

/**
 * Hears the result of a live stream's lookup.
 */
interface TrackInfoListener {
    void onTrackInfo(ShoutcastInfo info);

    /**
     * The lookup of the url failed: responseCode is the HTTP status, -1 when the server could not
     * be read, -3 when its page was not a status line.
     */
    void onTrackInfoFailed(String url, int responseCode);
}
