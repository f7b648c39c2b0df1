/*
 * parse turns the page text into the seven fields; empty() and none() give one shared zeroed
 * instance, and the getters read it. Numbers are held as final ints, so an instance never changes
 * after parse builds it.
 */
package com.mivorio.dev841869.app995612;

import android.text.Html;

/**
 * The status of a live stream, read from its server's status page /7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * empty() is the one "no status" value; callers compare with it by identity.
 */
public final class StreamMetadata {

    /**
     * Zero counts and an empty title, so getSongTitle stays non-null even for "no status".
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** STREAMSTATUS: 1 while the stream's source is connected. */
    public final int status;
    /** The same value as status. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.online = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Returns the same instance as empty(), so identity checks hold for either.
     */
    public static StreamMetadata none() {
        return empty();
    }

    /**
     * Parses a status page. Tags are dropped and entities such as &amp;amp; decoded; the song
     * title is the rest after the sixth comma, so commas in it survive.
     *
     * @return the status, or null when the page is not a status page
     */
    @SuppressWarnings("deprecation")
    public static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        // The limit of 7 stops splitting after the sixth comma: "12,1,40,100,30,128,Artist - Song,
        // Live" gives fields[6] = "Artist - Song, Live".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        // Fewer than seven parts, e.g. an error page with no commas, is not a status page.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        // Trimmed first, so spaces around a number are allowed: " 128 " reads as 128.
        return Integer.parseInt(field.trim());
    }

    /** The song playing now, never null. */
    public String getSongTitle() {
        // Never null because parse always passes the trimmed seventh field and EMPTY passes "".
        return songTitle;
    }

    public String getSummary() {
        return getSongTitle();
    }

    public String getCurrentSong() {
        return getSongTitle();
    }
}
