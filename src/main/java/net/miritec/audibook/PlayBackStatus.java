package net.miritec.audibook;

/**
 * What the player page shows of playback.
 */
public class PlayBackStatus {
    public String sPosition;
    public String title;
    public String bookUri;
    public String albumCoverUrl;
}
