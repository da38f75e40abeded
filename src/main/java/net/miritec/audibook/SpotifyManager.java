package net.miritec.audibook;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.SpotifyPlayer;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;

import net.miritec.audibook.oldfiles.AudioBookNew;

/**
 * Audelia's side of Spotify: the sign-in, the player and the Web API. A book is played as its
 * Spotify context (album or playlist) from the book's track and in-track position.
 */
public class SpotifyManager implements SpotifyPlayer.NotificationCallback {

    public static final int REQUEST_CODE = 1337;
    private static final String CLIENT_ID = "net.miritec.audibook";
    private static final String REDIRECT_URI = "audibook://callback";
    private static final String[] SCOPES = {"user-read-private", "playlist-read-private", "streaming"};

    private final Audelia audelia;
    public SpotifyPlayer mPlayer;
    private SpotifyService spotify;
    private AudioBookNew playingBook;
    private volatile boolean changing;

    public SpotifyManager(Audelia audelia) {
        this.audelia = audelia;
        this.spotify = webApi(null);
    }

    private static SpotifyService webApi(String token) {
        return new SpotifyApi(MainActivity.getActivity().getString(R.string.spotify_api_url)).setAccessToken(token).getService();
    }

    public void openLoginWindow() {
        openLoginWindow(false);
    }

    /**
     * Asks the Spotify app for a sign-in; the answer comes back through onActivityResult.
     */
    public void openLoginWindow(final boolean showDialog) {
        final MainActivity activity = audelia.getActivityIfExists();
        if (activity == null) return;
        Logger.i("ABO", "Opening Spotify login.");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthenticationClient.openLoginActivity(activity, REQUEST_CODE,
                        new AuthenticationRequest(CLIENT_ID, REDIRECT_URI, SCOPES, showDialog));
            }
        });
    }

    /**
     * @return true when the result was the Spotify sign-in's
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return false;
        AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
        if (response.getType() == AuthenticationResponse.Type.TOKEN) {
            Logger.i("ABO", "Spotify login succeeded.");
            mPlayer = new SpotifyPlayer(new Config(MainActivity.getActivity(), response.getAccessToken()), this);
            spotify = webApi(response.getAccessToken());
        } else {
            Logger.w("ABO", "Spotify login failed: " + response.getType());
        }
        return true;
    }

    public boolean isLoggedIn() {
        return mPlayer != null && mPlayer.isLoggedIn();
    }

    public SpotifyService getSpotify() {
        return spotify;
    }

    public void pause() {
        if (mPlayer != null) mPlayer.pause();
    }

    /**
     * Plays the book from its track and in-track position. The change lasts until the player
     * reports playing.
     */
    public void play(AudioBookNew book) {
        changing = true;
        playingBook = book;
        mPlayer.playUri(book.getUri(), book.getTrackIndex(), book.getInTrackPosition());
    }

    /**
     * Resumes the book where the book stands, which may differ from where the player paused.
     */
    public void resume(AudioBookNew book) {
        play(book);
    }

    /**
     * Restarts a player that stands still at the start of a track from the book's position.
     */
    public void skipFrame(AudioBookNew book) {
        play(book);
    }

    public boolean isChanging() {
        if (changing && mPlayer.getPlaybackState().isPlaying) changing = false;
        return changing;
    }

    /**
     * True while a track change is under way, when the player's position is that of the new
     * track.
     */
    public boolean isChangingIntemediateMode() {
        return changing;
    }

    /**
     * The device's connectivity, which is also handed to the player.
     */
    public Connectivity getNetworkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        Connectivity connectivity = Connectivity.OFFLINE;
        if (info != null && info.isConnected()) {
            connectivity = info.getType() == ConnectivityManager.TYPE_WIFI ? Connectivity.WIRELESS : Connectivity.MOBILE;
        }
        if (mPlayer != null) mPlayer.setConnectivityStatus(connectivity);
        return connectivity;
    }

    @Override
    public void onPlaybackEvent(PlayerEvent event) {
        switch (event) {
            case kSpPlaybackNotifyTrackChanged:
                // the player went on to the next track by itself: the book follows
                if (playingBook != null) playingBook.next();
                break;
            case kSpPlaybackNotifyAudioDeliveryDone:
                audelia.endOfAlbum();
                break;
            case kSpPlaybackNotifyLostPermission:
                audelia.lostPermission();
                break;
        }
    }

    public void finish() {
        if (mPlayer != null) mPlayer.shutdown();
    }

    public void onPause() {
        Logger.i("ABO", "Activity paused, playback goes on.");
    }

    /**
     * The activity is gone: without playback the worker ends too.
     */
    public void onDestroy() {
        if (!audelia.isPlaying()) audelia.finish();
    }

    /**
     * The notification panel started: it gets the current playback at once.
     */
    public void onResumeNot() {
        audelia.resendPlaybackInfo();
    }

    /**
     * The notification panel is gone, and with it the app's hold on playback.
     */
    public void onDestroyNot() {
        audelia.finish();
    }
}
