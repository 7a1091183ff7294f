package com.mivorio.dev588280.app716375;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class HttpUtils {
    private HttpUtils() {
    }

    /** Told of a transfer's progress; answering true stops it. */
    interface ProgressCallback {
        boolean onProgress(long progressBytes);

        /** Adds to the number of bytes the transfer is expected to move. */
        void addBytes(long totalBytes);
    }

    /** A GET connection to the url, not yet connected; null headers are not sent. */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout,
            int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /** True when the response's content type, without parameters, is one of the types. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) throws IOException {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (mimeType.equals(type.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body into the file, reporting the progress after each block. A failed
     * or stopped transfer leaves no file. An HTTP error status throws an IOException.
     */
    static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            long length = connection.getContentLength();
            if (length > 0)
                callback.addBytes(length);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    stopped = callback.onProgress(progress);
                }
            } catch (IOException e) {
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
