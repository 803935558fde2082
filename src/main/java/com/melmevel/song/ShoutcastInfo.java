package com.melmevel.song;

/**
 * A stream server's status from its /7.html page, whose body is one line of seven comma-separated
 * fields: current listeners, status (0 = offline), peak listeners, maximum listeners, unique
 * listeners, bitrate and the song title, which may itself hold commas.
 */
public class ShoutcastInfo extends TrackInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String title = "";

    /**
     * The one value for "no status"; the screens compare it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the status line between &lt;body&gt; and &lt;/body&gt;. Null when there is no such
     * line or one of the six numbers is not a number.
     */
    static ShoutcastInfo parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.title = fields[6];
        return info;
    }

    /**
     * The song title; "" when there is none.
     */
    public String getTitle() {
        return title;
    }
}
