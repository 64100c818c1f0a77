package com.evlanex.suarapikatayamhutan;

/**
 * Receives the result of an {@link HtmlFetchTask}. Both calls come on the main thread.
 */
public interface HtmlListener
{
    /**
     * Called once the status page was read and parsed.
     *
     * @param info the parsed page, or null when it could not be fetched or parsed
     */
    void onInfoFetched(ShoutcastInfo info);

    /**
     * Called before onInfoFetched(null) when the status page could not be had.
     *
     * @param url     the stream URL whose status page failed
     * @param errCode -1 when the server did not answer 200, -2 on an I/O error, -3 for a
     *                malformed page
     */
    default void onError(String url, int errCode)
    {
    }
}
