package com.tellador.model;

public class Track {

    public int id;
    public String title;
    public String artist;
    /** Length in seconds, as text (e.g. "30"). */
    public String duration;
    /** Cover thumbnail URL; the full cover is the same URL without "tn_". */
    public String mixtapeThumb;
    public int mixtapeId;
    public String fileUrl;
    public String streamUrl;

    /**
     * The stream URL when streaming is on and the track has one, else the file URL; null when the
     * track has neither.
     */
    public String getPlaybackUrl(boolean streaming) {
        if (streaming && streamUrl != null && streamUrl.length() > 0) {
            return streamUrl;
        }
        return fileUrl;
    }
}
