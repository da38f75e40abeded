/*
 * Tests the share page, the Spotify problem page, the credits page and the calls the app makes to
 * the online service, all run under Robolectric against a stub HTTP server. Each test starts the
 * app through Host, moves between pages with menu clicks or direct activity calls, and waits on
 * conditions with Host.await rather than fixed sleeps. Requests are checked by searching the stub
 * server's log of received request strings. The teardown restores activity resolution checking,
 * restarts the stub server and resets Host, so the next test gets the same starting state whatever
 * this one changed.
 */
package net.miritec.audibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.miritec.audibook.pages.Credits;
import net.miritec.audibook.pages.EmptyFragment;
import net.miritec.audibook.pages.Player;
import net.miritec.audibook.pages.Share;
import net.miritec.audibook.pages.SpotifyProblem;

import stubserver.StubServer;

/** The share page, the Spotify page, credits and the online service. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    @After
    public void tearDown() throws Exception {
        // Turns off intent resolution checking, so a started activity is recorded even when no
        // installed app could handle it; the rating test turns it on for a while.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Starts the server again because the Spotify test stops it partway through; a test that
        // fails before restarting it would otherwise leave the next test with no server.
        StubServer.start();
        Host.reset();
    }

    /**
     * True only if the stub server logged exactly this request string; a request with extra or
     * reordered parameters does not match.
     */
    static boolean received(String request) {
        return StubServer.received().contains(request);
    }

    @Test
    public void sharePageRatesSharesAsksForModeratorAndCloses() throws Exception {
        Host.startSignedIn();
        Host.activity.showPlayer();
        Host.await("player", 5, () -> Host.page() instanceof Player);
        // Menu item 5 leads to the share page, as the wait below confirms; the wait also needs the
        // view, because the buttons are looked up in it.
        shadowOf(Host.activity).clickMenuItem(5);
        Host.await("share", 5, () -> Host.page() instanceof Share && Host.page().getView() != null);

        Host.view(R.id.share_rate).performClick();
        // With resolution checking off, the store intent is recorded as started even though no
        // store app is registered.
        assertEquals("market://details?id=net.miritec.audibook", shadowOf(Host.activity).getNextStartedActivity().getDataString());
        // without a store app the web page opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "Browser");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(Host.activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Host.activity.getPackageManager()).addIntentFilterForActivity(browser, http);
        String web = "http://MePlayerPlay.google.com/store/apps/details?id=net.miritec.audibook";
        Host.view(R.id.share_rate).performClick();
        assertEquals(web, shadowOf(Host.activity).getNextStartedActivity().getDataString());
        // Checking is turned off again so later clicks record their intents without needing a
        // handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Host.view(R.id.share_share).performClick();
        Intent chooser = shadowOf(Host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as an extra, and the shared text is read from
        // that.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Hörbücher"));

        Host.view(R.id.share_moderator).performClick();
        assertEquals(View.VISIBLE, Host.view(R.id.share_ed_mail).getVisibility());
        ((EditText) Host.view(R.id.share_ed_mail)).setText("me@example.org");
        Host.view(R.id.btShareModSend).performClick();
        // Sending the moderator form posts the typed mail address to the service as a moderator
        // action.
        Host.await("moderator request", 5, () -> received("action=moderator&email=me@example.org"));

        Host.view(R.id.share_close).performClick();
        Host.await("back to the player", 5, () -> Host.page() instanceof Player);
    }

    @Test
    public void spotifyPageReportsErrorsAndLogsIn() throws Exception {
        Host.startSignedIn();
        String uid = Audelia.getDatabase().getSetting("uid");
        // The worker's login request carries the uid read from the settings table, so the two must
        // match.
        Host.await("the worker logs in with the uid", 5, () -> received("action=login&uid=" + uid));

        PlaybackTest.load(PlaybackTest.BOOK);
        PlaybackTest.awaitPlayer();
        PlaybackTest.tapCover();
        // Tapping the cover starts playback; the info request for track 0 is expected about 2 s
        // later, so this wait allows 10 s.
        Host.await("playlist info after 2 s", 10, () -> received("action=info&uri=" + PlaybackTest.BOOK + "&track=0"));

        shadowOf(Host.activity).clickMenuItem(7);
        Host.await("spotify page", 5, () -> Host.page() instanceof SpotifyProblem && Host.page().getView() != null);
        // The status text begins with a newline and accepts either connectivity type the
        // environment reports.
        Host.await("status", 5, () -> Host.text(R.id.prob_tx_state).matches("\nSpotify:Spotify ready!\nConnectivity: (WIRELESS|MOBILE)"));
        Host.view(R.id.spot_btSendErrorReport).performClick();
        // The label changes to "Sent." as soon as the button is clicked, before the server has
        // answered.
        assertEquals("Sent.", Host.text(R.id.spot_btSendErrorReport));
        // The report goes out with the fixed uri ERR and a reason that includes earlier log text
        // such as the book-loaded message.
        Host.await("report", 5, () -> StubServer.received().stream()
                .anyMatch(r -> r.startsWith("action=report&uri=ERR&reason=") && r.contains("Book loaded. Starting.")));

        // with no server answering the report is still taken, and the page goes on
        StubServer.stop();
        Host.activity.showPlayer();
        // Leaving the page and coming back builds it again, so the send button shows its initial
        // label; the wait checks that it no longer reads "Sent.".
        Host.activity.showSpotifyProblem();
        Host.await("spotify page", 5, () -> Host.page() instanceof SpotifyProblem && Host.page().getView() != null
                && !Host.text(R.id.spot_btSendErrorReport).equals("Sent."));
        Host.view(R.id.spot_btSendErrorReport).performClick();
        // One second of worker time passes so that the failed send can finish before the label is
        // checked.
        Host.run(1);
        assertEquals("Sent.", Host.text(R.id.spot_btSendErrorReport));
        StubServer.start();

        // Login asks for the sign-in again
        Host.view(R.id.spot_btLogin).performClick();
        // The login button should start the Spotify sign-in activity for a result.
        Host.await("sign-in request", 5, () -> shadowOf(Host.activity).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void creditsAndEmptyPagesOpen() throws Exception {
        Host.start();
        // On a start without sign-in, the visible page may be either of these two, depending on
        // how far the worker has got.
        assertTrue(Host.page() instanceof EmptyFragment || Host.page() instanceof SpotifyProblem);
        shadowOf(Host.activity).clickMenuItem(6);
        Host.await("credits", 5, () -> Host.page() instanceof Credits && Host.page().getView() != null);
        assertTrue(Host.texts(Host.page().getView()).startsWith("AudiBook for Spotify"));
    }
}
