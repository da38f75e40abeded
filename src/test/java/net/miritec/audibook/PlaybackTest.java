/*
 * Tests sign-in, loading books, the player controls, how progress is stored and how playback
 * trouble is handled, using Robolectric, Host and the Spotify player test double reached through
 * SpotifyManager.mPlayer. The static helpers load, awaitPlayer, click, tapCover, startPlaying and
 * awaitPlaying drive the app the way a user would, and OnlineTest and SleepTimerTest use them too.
 * Most state is shared through the Audelia worker and its database: tests write progress or books
 * directly, then check what the worker and pages show. Commands go to a worker that runs in
 * passes, so each control click is preceded by a short run of time.
 */
package net.miritec.audibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import net.miritec.audibook.db.Database;
import net.miritec.audibook.oldfiles.AudioBookNew;
import net.miritec.audibook.pages.Detail;
import net.miritec.audibook.pages.GallerySelector;
import net.miritec.audibook.pages.Player;
import net.miritec.audibook.pages.Share;
import net.miritec.audibook.pages.SpotifyProblem;

/** Sign-in, loading, the player, progress and trouble. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** A catalog playlist of three tracks of 5 minutes. */
    static final String BOOK = "spotify:user:audibook:playlist:pl01";

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /**
     * Reads the position saved in the mybooks row for the uri, which is how the worker's stored
     * progress is checked separately from the live position.
     */
    static long stored(String uri) {
        return Audelia.getDatabase().qLongValue("SELECT position FROM mybooks WHERE uri = ?", new String[]{uri});
    }

    /** Opens the book's detail and presses play, as a user does; waits until it is loaded. */
    static AudioBookNew load(String uri) {
        // Presses play on the detail page rather than loading directly, so the same path a user
        // takes runs; the wait ends only when the loaded book has this uri.
        Host.activity.showDetail(uri);
        Host.await("detail", 10, () -> Host.page() instanceof Detail && Host.page().getView() != null);
        Host.view(R.id.det_bt_play).performClick();
        Host.await("loaded", 10, () -> Host.audelia().getLoadedBook() != null
                && Host.audelia().getLoadedBook().getUri().equals(uri));
        return Host.audelia().getLoadedBook();
    }

    static void awaitPlayer() {
        Host.await("player", 10, () -> Host.page() instanceof Player && Host.page().getView() != null);
    }

    /** Clicks a control; a command given while the worker ends a pass is lost, so one pass is left between. */
    static void click(int id) {
        // Running 0.3 s first lets the worker finish its current pass, so the click's command is
        // read at the start of a new one.
        Host.run(0.3);
        Host.view(id).performClick();
    }

    static void tapCover() {
        click(R.id.ivBookCover);
    }

    /** Signed in, the catalog book loaded and playing from the player page. */
    static AudioBookNew startPlaying() throws Exception {
        Host.startSignedIn();
        AudioBookNew book = load(BOOK);
        awaitPlayer();
        tapCover();
        // Tapping the cover toggles playback, so this waits for the playing state to come true.
        awaitPlaying(true);
        return book;
    }

    static void awaitPlaying(boolean playing) {
        // Both the worker's flag and the test player's own state have to agree, so a change that
        // has only been requested does not count.
        Host.await("playing " + playing, 10, () -> Host.audelia().isPlaying() == playing
                && Host.audelia().getManager().mPlayer.getPlaybackState().isPlaying == playing);
    }

    @Test
    public void signInOpensGenresThenResumesLastBookAndLogoutAsksAgain() throws Exception {
        Host.startSignedIn();
        Host.await("genres", 10, () -> Host.page() instanceof GallerySelector);
        assertTrue(Host.audelia().getManager().isLoggedIn());

        Database db = Audelia.getDatabase();
        // The book is put in my books with progress at 400000 ms, which is 6 min 40 s, so the next
        // start should show 00:06:40.
        new AudioBookNew(BOOK).addToMyBooks(db);
        ProgressManager.putProgress(BOOK, 400000, db);

        // the next start signs in again and opens the last book at its progress
        Host.start();
        // The new start asks for sign-in again and it is answered here; after that the worker
        // reopens the last book with progress instead of the genre page.
        Host.signIn();
        Host.await("player", 10, () -> Host.page() instanceof Player);
        Host.await("position", 10, () -> Host.text(R.id.txPosition).equals("00:06:40"));
        assertEquals("Der stille Hafen", Host.text(R.id.txBookTitle));

        Host.activity.showSpotifyProblem();
        Host.await("spotify page", 10, () -> Host.page() instanceof SpotifyProblem && Host.page().getView() != null);
        SpotifyManager manager = Host.audelia().getManager();
        // The logout takes effect at once on the manager; the new sign-in request and the
        // authenticating state come after it.
        Host.view(R.id.spot_btLogout).performClick();
        assertFalse(manager.isLoggedIn());
        Host.await("sign-in asked again", 10, () -> shadowOf(Host.activity).peekNextStartedActivityForResult() != null);
        Host.await("authenticating", 10, () -> Host.text(R.id.prob_tx_state).contains("Authenticating with Spotify"));
    }

    @Test
    public void loadingCopiesCatalogPositionsAndDownloadedAlbumStartsOnPendingPlay() throws Exception {
        Host.startSignedIn();
        AudioBookNew book = load(BOOK);
        Host.await("player", 10, () -> Host.page() instanceof Player);
        Database db = Audelia.getDatabase();
        // Loading a book sets the show column of its mybooks row to 1.
        Host.await("marked shown", 5, () -> db.qLongValue("SELECT show FROM mybooks WHERE uri = ?", new String[]{BOOK}) == 1);
        Host.await("progress stored", 5, () -> BOOK.equals(ProgressManager.getLastProgressUri(db)));
        Host.await("load logged", 5, () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("loaded_book")));
        // Three 5-minute tracks give 3 × 300000 = 900000 ms.
        assertEquals(900000, book.getLength());

        // an album not in the catalog: its positions come from the online service; PLAY waits
        List<String> loading = new ArrayList<>();
        // The receiver collects every playback-state text that shows loading, so the test can
        // check the loading percentage later.
        Host.activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("strTime").contains("[Loading")) loading.add(intent.getStringExtra("strTime"));
            }
        }, new IntentFilter("UpdatePlaybackState"));
        String album = "spotify:album:new1";
        Host.activity.showDetail(album);
        Host.await("detail", 10, () -> Host.page() instanceof Detail && Host.page().getView() != null);
        Host.view(R.id.det_bt_play).performClick();
        // The album is still opening, not loaded, when play is toggled, so the PLAY command waits
        // until loading ends and then starts playback.
        Host.await("loading", 10, () -> album.equals(Host.audelia().getOpeningBookUri()));
        Host.audelia().togglePlaying();
        Host.await("loaded", 10, () -> Host.audelia().getLoadedBook() != null
                && Host.audelia().getLoadedBook().getUri().equals(album));
        awaitPlaying(true);
        assertEquals(900000, Host.audelia().getLoadedBook().getLength());
        // The positions from the online service are stored as two mypositions rows linked to the
        // album's mybooks row.
        assertEquals(2, db.qLongValue("SELECT count(*) FROM mypositions JOIN mybooks ON mbid = mybooks.id WHERE uri = ?", new String[]{album}));
        assertFalse(loading.isEmpty());
        // A loading text that contains "null" would mean the percentage was not yet known when it
        // was shown.
        assertFalse("a percentage from the start: " + loading, loading.stream().anyMatch(t -> t.contains("null")));
    }

    @Test
    public void playerControlsDriveTheWorker() throws Exception {
        AudioBookNew book = startPlaying();
        Host.await("track name", 10, () -> Host.text(R.id.player_tx_track).equals("Der stille Hafen - Teil 1"));
        Host.await("position moves", 10, () -> book.getPosition() > 1000);
        tapCover();
        awaitPlaying(false);

        Host.view(R.id.btSeek).performClick();
        assertEquals(View.VISIBLE, Host.view(R.id.time_select).getVisibility());
        View minutes = Host.view(R.id.pl_timeScrobbleMin);
        // A touch at 7.5/60 of the minute bar's width falls inside minute 7, which the next line
        // reads as 00:07.
        float x = minutes.getWidth() * 7.5f / 60;
        minutes.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
        assertEquals("00:07", Host.text(R.id.txTimeSelect));
        click(R.id.btSeekRun);
        // 7:00 is 420000 ms; with tracks of 300000 ms it lies in track index 1, which spans 300000
        // to 600000.
        Host.await("seek to 7:00", 5, () -> book.getPosition() == 420000 && book.getTrackIndex() == 1);
        Host.await("shown", 5, () -> Host.text(R.id.txPosition).equals("00:07:00"));
        ImageView cover = Host.view(R.id.ivBookCover);
        Host.await("cover loaded", 10, () -> cover.getDrawable() != null && cover.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        click(R.id.ivRightSeek);
        // 420000 + 20000 = 440000, and the back step below gives 440000 − 30000 = 410000.
        Host.await("forward 20 s", 5, () -> book.getPosition() == 440000);
        click(R.id.ivLeftSeek);
        Host.await("back 30 s", 5, () -> book.getPosition() == 410000);
        click(R.id.ivRightSeek2);
        // Track index 2 starts at 2 × 300000 = 600000; the next-track control lands one
        // millisecond past that.
        Host.await("next track", 5, () -> book.getTrackIndex() == 2 && book.getPosition() == 600001);
        click(R.id.ivLeftSeek2);
        // From track 2, the previous-track control goes to the start of track index 1, which is
        // 300000.
        Host.await("previous track", 5, () -> book.getTrackIndex() == 1 && book.getPosition() == 300000);

        Host.view(R.id.btShowDetail).performClick();
        Host.await("detail", 5, () -> Host.page() instanceof Detail);
        Host.activity.showPlayer();
        Host.await("player", 5, () -> Host.page() instanceof Player);
        Host.view(R.id.player_share).performClick();
        Host.await("share", 5, () -> Host.page() instanceof Share);
    }

    @Test
    public void progressIsStoredOnStopAndWhilePlaying() throws Exception {
        AudioBookNew book = startPlaying();
        // Progress is saved during playback, and the saved value lags the live position by at
        // least 4 s.
        Host.await("saved while playing", 20, () -> stored(BOOK) >= 10000);
        assertTrue(book.getPosition() - stored(BOOK) >= 4000);
        tapCover();
        awaitPlaying(false);
        // On stop, the stored position is the live position minus 500 ms.
        Host.await("saved on stop", 5, () -> stored(BOOK) == book.getPosition() - 500);
    }

    @Test
    public void troubleIsReported() throws Exception {
        AudioBookNew book = startPlaying();

        // Spotify starts on another device
        Host.audelia().getManager().mPlayer.playOnOtherDevice();
        // When the test player reports playback on another device, the worker stops and the
        // problem page shows this text.
        Host.await("lost permission", 10, () -> Host.page() instanceof SpotifyProblem && Host.page().getView() != null
                && Host.text(R.id.prob_custom_err).equals("Spotify is running on another device."));
        assertFalse(Host.audelia().isPlaying());

        // the end of the album stops playback
        Host.run(0.3);
        // Seeking 1.5 s before the end and then playing runs off the album's end, which should
        // make playing true and then false again.
        Host.audelia().seekTo(book.getLength() - 1500);
        Host.await("seeked", 5, () -> book.getPosition() == book.getLength() - 1500);
        Host.run(0.3);
        Host.audelia().setCmd(Audelia.PLAYBACK_CMD.PLAY);
        awaitPlaying(true);
        awaitPlaying(false);

        // the login is lost: the sign-in opens again
        Host.audelia().getManager().mPlayer.logout();
        // After the test player's logout, the worker is no longer initiated and asks for sign-in
        // again.
        Host.await("login lost", 10, () -> !Host.audelia().getInitiated());
        Host.await("sign-in asked again", 10, () -> shadowOf(Host.activity).peekNextStartedActivityForResult() != null);
        Host.signIn();
        // Signing in again loads a new book object, not the one from before the logout.
        Host.await("reloaded", 10, () -> Host.audelia().getLoadedBook() != book && Host.audelia().getLoadedBook() != null);

        // an exception in the worker ends it with a message
        Host.run(0.3);
        Host.audelia().setCmd(Audelia.PLAYBACK_CMD.PLAY);
        awaitPlaying(true);
        // Closing the database makes the worker's next database access fail; the STOP command that
        // follows leads it into that failure and the error page.
        Audelia.getDatabase().close();
        Host.run(0.3);
        Host.audelia().setCmd(Audelia.PLAYBACK_CMD.STOP);
        Host.await("error", 10, () -> Host.page() instanceof SpotifyProblem
                && Host.text(R.id.prob_custom_err).equals("Unexpected Error. Please send error report!"));
        assertFalse(Host.audelia().isRunning());
    }

    @Test
    public void stalledPlayerIsResumedThenStoppedOffline() throws Exception {
        startPlaying();
        // Playback runs for 1.5 s, then the network is removed by setting no active network.
        Host.run(1.5);
        shadowOf((ConnectivityManager) Host.activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        long offline = System.currentTimeMillis();
        // resumed after 2 s and 8 s, then stopped after 32 s with the state NO_CONNECTION shown
        Host.await("offline", 40, () -> Host.text(R.id.txPosition).startsWith("[OFFLINE] "));
        // The stop comes only after the growing resume delays, so at least 31 s must pass between
        // going offline and seeing the offline state.
        assertTrue("the delays grow to 32 s", System.currentTimeMillis() - offline >= 31000);
        Host.await("stopped", 5, () -> !Host.audelia().isPlaying());

        // played again while still stalled: the same schedule ends in a stop again
        tapCover();
        awaitPlaying(true);
        Host.await("stopped again", 40, () -> !Host.audelia().isPlaying());
    }
}
