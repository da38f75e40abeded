package net.miritec.audibook;

import kaaes.spotify.webapi.android.models.Track;

/**
 * One track of a playlist with its start in the whole book (ms) and its index.
 */
public class AudioBookTrack {
    public final Track track;
    public final long position;
    public final int index;

    public AudioBookTrack(Track track, long position, int index) {
        this.track = track;
        this.position = position;
        this.index = index;
    }
}
