package com.ixlerel.dev5820.app776016;

/**
 * A SHOUTcast stream's status, as its server's status page (/7.html) reads: "current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, song title", for
 * example "12,1,30,100,10,128,Artist - Song". empty() stands for a stream whose status could not
 * be read.
 */
public class LoadResult {
    /**
     * Shared by empty() and every parse failure, so comparing by identity works.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String serverName;

    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String serverName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.serverName = serverName;
    }

    /** The one empty result; callers compare with it by identity. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** What the server says it is playing (the song title), "" when nothing. */
    public String getServerName() {
        return serverName;
    }

    /** The status in a status page, empty() when the page holds none. */
    static LoadResult parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas in the title.
        // "<body>12,1,30,100,10,128,A, B</body>" gives fields[6] = "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, an empty page included, means no status.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // Any count that is not a number, even an empty one, makes the whole result EMPTY.
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
