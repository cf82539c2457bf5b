package com.ixlerel.dev5820.app776016;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html on the stream's host:
 * LoadResult.empty() when the page holds no status, null when it could not be fetched.
 */
public class StreamInfoTask extends InfoTask<String, LoadResult> {
    private static final int TIMEOUT_MILLIS = 10000;
    /** The page is one short line; a server that sends more is sending something else. */
    private static final int MAX_PAGE_BYTES = 4096;

    public StreamInfoTask(OnInfoCallback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // A SHOUTcast server answers other user agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                // Reads until 4096 bytes or the end of the page; bytes past the limit are ignored,
                // not treated as an error.
                for (int n; length < page.length && (n = in.read(page, length, page.length - length)) != -1; ) {
                    length += n;
                }
            } finally {
                connection.disconnect();
            }
            // ISO-8859-1 maps every byte to one char, so no byte sequence can fail to decode.
            return LoadResult.parse(new String(page, 0, length, "ISO-8859-1"));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        deliver(result);
    }
}
