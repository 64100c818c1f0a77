/*
 * Turns the one-line body of a SHOUTcast status page into six integer fields and a title. parse
 * finds the body by a case-insensitive tag search, splits it at most seven ways and parses the
 * first six parts as integers. It returns null for anything it cannot read rather than a partly
 * filled object. empty() hands out one shared blank instance that callers use as a marker.
 */
package com.evlanex.suarapikatayamhutan;

import java.util.Locale;

/**
 * The figures of a SHOUTcast server's status page "/7.html", whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
 * and the song title, separated by commas. Example:
 * {@code <html><body>12,1,40,100,9,128,Artist - Song</body></html>}.
 */
public class ShoutcastInfo
{
    /**
     * Built by the default constructor, so all counts are 0 and the description is ""; it is
     * shared and compared by identity, so a change to its public fields would be seen by every
     * caller.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Nonzero when the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    /**
     * Starts as "" so getDescription never returns null, even when a page has exactly six fields
     * and no title.
     */
    private String description = "";

    /**
     * @return the song title the server reports, "" when none
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * @return the shared instance that stands for "no stream details"; the screens compare
     * against it by identity
     */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Parses a status page.
     *
     * @param html the whole page
     * @return the figures, or null when the page has no body or its first six fields are not
     * numbers
     */
    public static ShoutcastInfo parse(String html)
    {
        if (html == null) {
            return null;
        }
        // The lowered copy is used only to locate the tags; the fields are cut from the original
        // html, so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        if (start < 0) {
            return null;
        }
        // Moves start past the tag, so it points at the first character of the body text.
        start += "<body>".length();
        int end = lower.indexOf("</body>", start);
        // Without a closing tag the body runs to the end of the page.
        if (end < 0) {
            end = html.length();
        }
        // The title may itself hold commas, so it takes everything after the sixth one.
        String[] fields = html.substring(start, end).trim().split(",", 7);
        // Fewer than six parts cannot fill the figures; for example "12,1,40" splits into 3 and
        // gives null.
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // Any one unreadable figure, such as an empty field from ",,", makes the whole parse
        // return null.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException ex) {
            return null;
        }
        if (fields.length > 6) {
            info.description = fields[6].trim();
        }
        return info;
    }
}
