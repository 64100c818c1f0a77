/*
 * doInBackground stores the stream URL and an error code in fields that onPostExecute then reads
 * on the main thread. A null result always comes with errCode set to the reason, and a non-null
 * one with errCode unused. The request gives up after 5 s to connect or 5 s between reads.
 */
package com.evlanex.suarapikatayamhutan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page "/7.html" of the SHOUTcast server that serves a live stream (same
 * host and port as the stream URL) and parses it into a {@link ShoutcastInfo}.
 * execute(streamUrl); the listener is called in onPostExecute, and not at all when cancelled.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /** The server did not answer 200. */
    static final int ERROR_STATUS = -1;
    /** The page could not be read. */
    static final int ERROR_IO = -2;
    /** The page could not be parsed. */
    static final int ERROR_MALFORMED = -3;

    private static final int TIMEOUT_MILLIS = 5000;
    /** The page is one short line; a server that sends more is not a status page. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final HtmlListener listener;
    private String streamUrl;
    private int errCode;

    public HtmlFetchTask(HtmlListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        this.streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(this.streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the audio stream instead of the page to clients that do not
            // present themselves as a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code but 200 yields null with ERROR_STATUS and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.errCode = ERROR_STATUS;
                return null;
            }
            String html = readPage(connection.getInputStream());
            // A null from parse is passed on as the result, with ERROR_MALFORMED recorded.
            ShoutcastInfo info = ShoutcastInfo.parse(html);
            if (info == null) {
                this.errCode = ERROR_MALFORMED;
            }
            return info;
        } catch (IOException | ClassCastException ex) {
            // ClassCastException: the URL is not http(s).
            this.errCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each 1024-byte read, so reading stops once at least 16384
            // bytes are held; at most 17407 bytes are kept.
            while ((out.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info == null) {
            // On failure the listener gets onError with the stored URL and code, and then
            // onInfoFetched(null).
            this.listener.onError(this.streamUrl, this.errCode);
        }
        this.listener.onInfoFetched(info);
    }
}
