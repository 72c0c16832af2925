/*
 * Holds the numbers and song title parsed from the statistics page. parse builds a new instance on
 * success, and every failure returns the shared EMPTY instance. That lets callers tell "no data"
 * apart by reference.
 */
package com.quavefen.jenniesolosongs;

/**
 * A live stream's statistics as its server's /7.html page gives them: the body holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "", and parse assigns only a split result, so getSongTitle never returns null, not
     * even for EMPTY.
     */
    private String songTitle = "";

    /**
     * The one instance that stands for "no statistics"; callers compare by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page. The song title is everything after the sixth comma, so it may hold
     * commas itself. A page that is not in that form gives empty().
     */
    static StreamMetadata parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        // The search starts after the opening tag. When start is -1 it searches from 0, but the
        // check below rejects that case anyway.
        int end = lower.indexOf("</body>", start + 1);
        if ((start < 0) || (end < 0)) {
            return EMPTY;
        }
        // Indexes found in the lowercased copy are applied to the original, so the title keeps its
        // case; the +6 skips "<body>". A limit of 7 keeps later commas in the title. For example,
        // "3,1,10,100,5,128,Band - Song, Live" gives the title "Band - Song, Live".
        String[] values = html.substring(start + 6, end).split(",", 7);
        if (values.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            // The field order differs from the declaration order; index 1 is the stream status.
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.streamStatus = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // One bad number discards the partly filled instance.
            return EMPTY;
        }
        // Unlike the numbers, the title is not trimmed.
        metadata.songTitle = values[6];
        return metadata;
    }
}
