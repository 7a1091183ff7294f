package com.mivorio.dev588280.app716375;

/**
 * A SHOUTcast server's status line (its 7.html page): current listeners, stream status, peak,
 * maximum and unique listeners, bitrate and the song playing.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The shared instance that stands for no information. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's seven comma-separated values; the song title may hold commas itself.
     * Example: "12,1,40,100,9,128,Artist - Song". Null when the page holds no such line.
     */
    static ShoutcastInfo parse(String page) {
        String text = page.replaceAll("<[^>]*>", "").trim();
        String[] values = text.split(",", 7);
        if (values.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = values[6].trim();
        return info;
    }
}
