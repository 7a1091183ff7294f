/*
 * doInBackground runs off the main thread. It turns the stream url into the status-page url,
 * fetches and reads the page, and parses it. Along the way it stores the stream uri and, on
 * failure, a failure code in fields. onPostExecute reads those fields on the main thread to report
 * to the listener. Each task therefore handles one lookup, and the fields belong to that one run.
 */
package com.mivorio.dev588280.app716375;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its SHOUTcast server: the 7.html page at the root of the
 * stream's host and port. A failed lookup is reported, then given as no information.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** SHOUTcast servers send the status page, not the stream, to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; MivorioAudio)";
    /**
     * The size is checked before each read, so the page can grow to 16384 + 4095 = 20479 bytes at
     * most.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final TrackInfoListener listener;
    private String streamUri;
    private int failureCode;

    ShoutcastInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            URL stream = new URL(streamUri);
            // Only the protocol, host and port are kept; the stream's path and query are dropped.
            // A url with no port gives -1, and the new URL then uses the protocol's default port.
            String statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
            HttpURLConnection connection = HttpUtils.openConnection(statusUrl, "text/html", USER_AGENT, 10000, 10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failureCode = connection.getResponseCode();
                    return null;
                }
                ShoutcastInfo info = ShoutcastInfo.parse(readPage(connection.getInputStream()));
                if (info == null)
                    failureCode = -3;
                return info;
            } finally {
                // Runs on every path out of the try block, including the early return for a
                // non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            failureCode = -1;
            return null;
        }
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
                page.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // ISO-8859-1 maps each byte to one character, so converting the page never fails on odd
        // bytes.
        return page.toString("ISO-8859-1");
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Failure is reported first, then the empty instance is passed on, so onTrackInfo is
        // called on every run that reaches this method.
        if (info == null) {
            listener.onTrackInfoFailed(streamUri, failureCode);
            info = ShoutcastInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
