/*
 * Tests the app's start: the first start creates both database files, counts the opening and shows
 * a welcome without asking for sign-in, and later starts ask Spotify for sign-in at once. A second
 * test restarts the worker through AudiBookManager and waits for each old Audelia instance to stop
 * running. It then checks that a worker with no live activity starts MainActivity again through
 * the application.
 */
package net.miritec.audibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.spotify.sdk.android.authentication.AuthenticationClient;

import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.pages.SpotifyProblem;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void firstStartCreatesDatabasesAndWelcomesThenLaterStartsSignIn() throws Exception {
        MainActivity activity = Host.start();
        Host.await("welcome", 10, () -> Host.page() instanceof SpotifyProblem);
        File files = activity.getFilesDir();
        assertTrue(new File(files, "audibook.bks").exists());
        assertTrue(new File(files, "audibook_global.bks").exists());
        // The welcome flag is stored in the app database and the open count in the global
        // database; these decide what the next start does.
        assertEquals(1, Audelia.getDatabase().getLongSetting("welcome"));
        assertEquals(1, Audelia.getDatabaseGlobal().getLongSetting("opened"));
        assertTrue(Host.text(R.id.prob_txInfo).startsWith("Welcome"));
        Host.run(0.5);
        assertNull("the welcome asks for no sign-in", shadowOf(activity).getNextStartedActivityForResult());

        // a later start: the welcome is stored, so the worker asks Spotify for a sign-in at once
        activity = Host.start();
        MainActivity later = activity;
        Host.await("sign-in", 10, () -> shadowOf(later).peekNextStartedActivityForResult() != null);
        assertEquals(AuthenticationClient.ACTION_AUTH,
                shadowOf(later).getNextStartedActivityForResult().intent.getAction());
        assertEquals(2, Audelia.getDatabaseGlobal().getLongSetting("opened"));
        Host.await("authenticating", 10, () -> Host.page() instanceof SpotifyProblem
                && Host.text(R.id.prob_tx_state).contains("Authenticating with Spotify"));
    }

    @Test
    public void restartsEndTheOldWorkerAndAGoneActivityIsStartedAgain() throws Exception {
        Host.startSignedIn();
        Audelia first = Host.audelia();
        // The restart has to end the worker that is running now; the new one is read from Host
        // only after that.
        AudiBookManager.restartIfActivityIsValid();
        Host.await("first worker ended", 5, () -> !first.isRunning());
        Audelia second = Host.audelia();
        // a sign-in request left from the first start does not show that the second worker runs
        Host.await("second worker asks for sign-in", 5, () -> second.getManager() != null
                && shadowOf(Host.activity).peekNextStartedActivityForResult() != null);
        AudiBookManager.restartShowingDialog();
        Host.await("second worker ended", 5, () -> !second.isRunning());

        // signed out, the worker asks for the Spotify page on each pass; the activity is gone
        Host.activity.finish();
        // The activity is finished and its lifecycle taken through to destroy, so the worker has
        // no live activity to show a page in.
        Host.controller.pause().stop().destroy();
        // With no activity, asking for the problem page starts MainActivity through the
        // application, which the next assertion reads.
        Host.audelia().tryShowProblem();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
