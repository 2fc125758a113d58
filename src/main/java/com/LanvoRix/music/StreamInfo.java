package com.LanvoRix.music;

/**
 * Listener figures of a SHOUTcast stream, as its 7.html page gives them.
 */
public class StreamInfo {
    /**
     * Shared instance with zero figures and an empty title. Callers must not change its public
     * fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int online, currentListeners, listenerLimit, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses "CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE" (the title may hold commas): CUR current,
     * STATUS online, PEAK peak, MAX listener limit and max listeners, UNIQUE (not read), BITRATE
     * bitrate, TITLE song title. Throws IllegalArgumentException on any other text.
     */
    public static StreamInfo parse(String body) {
        // The limit of 7 keeps commas in the title inside the last field. For example,
        // "1,1,5,100,3,128,A, B" gives the title "A, B".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html body: " + body);
        }
        StreamInfo info = new StreamInfo();
        // A non-numeric field throws NumberFormatException, which is an IllegalArgumentException.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.listenerLimit = Integer.parseInt(fields[3].trim());
        info.maxListeners = info.listenerLimit;
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6];
        return info;
    }
}
