// Stand-in for the Spotify Android SDK's player (not served): the context and track being played.
package com.spotify.sdk.android.player;

public class Metadata {
    public final String contextUri;
    public final Track currentTrack;

    public Metadata(String contextUri, Track currentTrack) {
        this.contextUri = contextUri;
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final String name;
        public final String uri;
        public final long durationMs;

        public Track(String name, String uri, long durationMs) {
            this.name = name;
            this.uri = uri;
            this.durationMs = durationMs;
        }
    }
}
