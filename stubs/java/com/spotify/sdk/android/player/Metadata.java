// Stand-in for the Spotify Android SDK's player (not served): the track being played.
package com.spotify.sdk.android.player;

public class Metadata {
    public final Track currentTrack;

    public Metadata(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final String name;
        public final long durationMs;

        public Track(String name, long durationMs) {
            this.name = name;
            this.durationMs = durationMs;
        }
    }
}
