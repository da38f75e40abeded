// Stand-in for the Spotify Android SDK's player (not served; a renderer, so not rebuilt). It plays no
// sound but keeps the state a real player reports: the context, track index, a position that advances
// with the clock while playing and online, the playing flag and the current track. At a track's end it
// moves on to the context's next track; after the last one it stops. The context's tracks come from the
// Spotify Web API (the stub server), found through the app's spotify_api_url setting.
package com.spotify.sdk.android.player;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;

public class SpotifyPlayer {

    public interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent event);
    }

    private final SpotifyService webApi;
    private final NotificationCallback callback;
    private boolean loggedIn = true;
    private Connectivity connectivity = Connectivity.WIRELESS;
    private String contextUri;
    private List<Metadata.Track> tracks = new ArrayList<>();
    private int index;
    private long position;
    private long since;
    private boolean playing;

    public SpotifyPlayer(Config config, NotificationCallback callback) {
        Context c = config.context;
        String endpoint = c.getString(c.getResources().getIdentifier("spotify_api_url", "string", c.getPackageName()));
        this.webApi = new SpotifyApi(endpoint).setAccessToken(config.accessToken).getService();
        this.callback = callback;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized void logout() {
        pause();
        loggedIn = false;
    }

    public synchronized void shutdown() {
        pause();
        loggedIn = false;
    }

    public synchronized void playUri(String uri, int index, long positionMs) {
        if (!uri.equals(contextUri)) {
            tracks = loadTracks(uri);
            contextUri = uri;
        }
        this.index = index;
        this.position = positionMs;
        this.since = System.currentTimeMillis();
        this.playing = true;
    }

    public synchronized void pause() {
        advance();
        playing = false;
    }

    public synchronized PlaybackState getPlaybackState() {
        advance();
        return new PlaybackState(playing, position);
    }

    public synchronized Metadata getMetadata() {
        advance();
        return new Metadata(index < tracks.size() ? tracks.get(index) : null);
    }

    public synchronized void setConnectivityStatus(Connectivity connectivity) {
        advance();
        this.connectivity = connectivity;
    }

    /** Stands for the user starting Spotify on another device: playback stops here. */
    public synchronized void playOnOtherDevice() {
        advance();
        playing = false;
        callback.onPlaybackEvent(PlayerEvent.kSpPlaybackNotifyLostPermission);
    }

    private void advance() {
        if (!playing) return;
        long now = System.currentTimeMillis();
        if (connectivity != Connectivity.OFFLINE) position += now - since;
        since = now;
        while (playing && index < tracks.size() && position >= tracks.get(index).durationMs) {
            position -= tracks.get(index).durationMs;
            index++;
            if (index == tracks.size()) {
                playing = false;
                position = 0;
                callback.onPlaybackEvent(PlayerEvent.kSpPlaybackNotifyAudioDeliveryDone);
            } else {
                callback.onPlaybackEvent(PlayerEvent.kSpPlaybackNotifyTrackChanged);
            }
        }
    }

    private List<Metadata.Track> loadTracks(String uri) {
        List<Metadata.Track> list = new ArrayList<>();
        String[] parts = uri.split(":");
        try {
            if (parts[1].equals("album")) {
                for (Track t : webApi.getAlbum(parts[2]).tracks.items) {
                    list.add(new Metadata.Track(t.name, t.duration_ms));
                }
                return list;
            }
            Pager<PlaylistTrack> page = webApi.getPlaylist(parts[2], parts[4]).tracks;
            while (true) {
                for (PlaylistTrack t : page.items) {
                    list.add(new Metadata.Track(t.track.name, t.track.duration_ms));
                }
                if (list.size() >= page.total) return list;
                Map<String, Object> options = new HashMap<>();
                options.put("offset", list.size());
                options.put("limit", 100);
                page = webApi.getPlaylistTracks(parts[2], parts[4], options);
            }
        } catch (RuntimeException e) {
            android.util.Log.w("SpotifyPlayer", "No tracks for " + uri + ": " + e);
            return list;
        }
    }
}
