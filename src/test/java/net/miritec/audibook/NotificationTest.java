/*
 * Checks the notification, the media keys and phone calls while a book plays, reading the panel
 * service's and the media session's private fields by reflection. PlaybackTest.startPlaying gets a
 * book playing first. Commands are then given the way the system gives them, through the
 * notification's RemoteViews, the session's callback stub or broadcasts, and the test waits for
 * the worker's reaction. Host.run spaces the commands so that none arrives while the worker is
 * ending a pass.
 */
package net.miritec.audibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.miritec.audibook.notificationbar.MediaSessionManager;
import net.miritec.audibook.notificationbar.NotificationPanel;
import net.miritec.audibook.notificationbar.NotificationReceiver;

/** The notification, the media buttons and phone calls, with the worker playing. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /**
     * Reads a private field; passing null for o reads a static one.
     */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Notification notification() {
        // The shadow manager holds the last notification posted under id 2, the id these tests
        // read, so each call sees the current build.
        NotificationManager nm = (NotificationManager) Host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(2);
    }

    static String notificationText() {
        // Inflates the RemoteViews against the activity as the system would, then reads the title
        // view, which shows the track name as "title - Teil n".
        View v = notification().contentView.apply(Host.activity, null);
        return ((TextView) v.findViewById(R.id.not_txAudibookTitle)).getText().toString();
    }

    /** As PlaybackTest.click: a command given while the worker ends a pass is lost, so one pass is left before. */
    static void broadcast(Intent intent) {
        Host.run(0.3);
        Host.activity.sendBroadcast(intent);
        // The second run gives the worker time to take the command before the caller starts
        // waiting.
        Host.run(0.3);
    }

    @Test
    public void notificationFollowsPlaybackTogglesAndIsRebuilt() throws Exception {
        PlaybackTest.startPlaying();
        Host.await("track name", 5, () -> notificationText().equals("Der stille Hafen - Teil 1"));
        assertTrue("ongoing while playing", (notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // its buttons toggle playback and open the app
        notification().contentView.apply(Host.activity, null).findViewById(R.id.not_btOpen).performClick();
        PlaybackTest.awaitPlaying(false);
        Host.await("not ongoing", 5, () -> (notification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
        // Leaves a pass free so the second click is not lost.
        Host.run(0.3);
        notification().contentView.apply(Host.activity, null).findViewById(R.id.not_btOpen).performClick();
        PlaybackTest.awaitPlaying(true);
        Host.await("ongoing", 5, () -> (notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // However often the notification is built, the application must hold exactly one
        // NotificationReceiver.
        assertEquals("one receiver however often it is built", 1, shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof NotificationReceiver).count());
        notification().contentView.apply(Host.activity, null).findViewById(R.id.not_btToggle).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // after 12 minutes the notification is built anew
        Field created = NotificationPanel.class.getDeclaredField("notificationCreated");
        created.setAccessible(true);
        // Setting the static build time 13 minutes back makes the notification older than 12
        // minutes. A rebuild writes about the current time, 13 minutes after old, so a value past
        // old + 60000 shows that the rebuild happened.
        long old = System.currentTimeMillis() - 13 * 60 * 1000;
        created.set(null, old);
        Host.await("rebuilt", 5, () -> {
            try {
                return (long) created.get(null) > old + 60000;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Host.await("shown again", 5, () -> notificationText().equals("Der stille Hafen - Teil 1"));
        assertNotNull("media buttons still reach the app", field(NotificationPanel.class, Host.panel, "mediaSessionManager"));
    }

    /** A media key as the system hands it on: to the session, which calls its callback on the UI thread. */
    static void press(MediaSessionCompat session, int key) throws Exception {
        // mCbStub is MediaSession's own callback stub. Calling its onMediaButton with a KEY_DOWN
        // event follows the same path as a key from the system, so the compat session's callback
        // runs on the main looper, where Host.run and Host.await drain it.
        Object system = field(MediaSession.class, session.getMediaSession(), "mCbStub");
        Method onMediaButton = system.getClass().getDeclaredMethod("onMediaButton", String.class, int.class, int.class,
                Intent.class, int.class, ResultReceiver.class);
        onMediaButton.setAccessible(true);
        // Keeps the key out of the pass the worker may be ending.
        Host.run(0.3);
        onMediaButton.invoke(system, "android", 0, 1000, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)), 0, null);
    }

    @Test
    public void mediaKeysGiveCommandsAndTheSessionFollows() throws Exception {
        PlaybackTest.startPlaying();
        MediaSessionManager manager = (MediaSessionManager) field(NotificationPanel.class, Host.panel, "mediaSessionManager");
        MediaSessionCompat session = (MediaSessionCompat) field(MediaSessionManager.class, manager, "mediaSession");
        Host.await("session playing", 5, () -> session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        // Pairs of a key and the expected state, 1 for playing and 0 for paused. The order matters
        // because the last two keys toggle: PLAY_PAUSE after STOP plays, and HEADSETHOOK then
        // pauses.
        int[][] keys = {{KeyEvent.KEYCODE_MEDIA_PAUSE, 0}, {KeyEvent.KEYCODE_MEDIA_PLAY, 1}, {KeyEvent.KEYCODE_MEDIA_STOP, 0},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1}, {KeyEvent.KEYCODE_HEADSETHOOK, 0}};
        for (int[] key : keys) {
            press(session, key[0]);
            PlaybackTest.awaitPlaying(key[1] == 1);
            int state = key[1] == 1 ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            Host.await("session follows", 5, () -> session.getController().getPlaybackState().getState() == state);
            // a key is a single command: nothing later turns it round
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Host.run(1);
            assertEquals(key[1] == 1, Host.audelia().isPlaying());
        }
        Host.await("session paused", 5, () -> session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);

        // Fast forward adds 20000 ms. Previous goes back 10000 ms, no lower than 0, instead of
        // jumping to an earlier track.
        long at = Host.audelia().getLoadedBook().getPosition();
        press(session, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        Host.await("forward", 5, () -> Host.audelia().getLoadedBook().getPosition() == at + 20000);
        press(session, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        Host.await("back", 5, () -> Host.audelia().getLoadedBook().getPosition() == Math.max(0, at - 10000));
    }

    static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void callsPauseAndTheirEndResumes() throws Exception {
        PlaybackTest.startPlaying();
        // an incoming call, missed
        broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
        PlaybackTest.awaitPlaying(false);
        broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
        PlaybackTest.awaitPlaying(true);
        // an outgoing call
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "123"));
        broadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        PlaybackTest.awaitPlaying(false);
        broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
        PlaybackTest.awaitPlaying(true);

        // the panel's listener: a call while paused resumes nothing
        TelephonyManager tm = (TelephonyManager) Host.activity.getSystemService(Context.TELEPHONY_SERVICE);
        Host.run(0.3);
        // setCallState on the shadow calls the listeners registered with the TelephonyManager,
        // which here is the panel's listener, not the broadcast path used above.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        PlaybackTest.awaitPlaying(false);
        Host.run(0.3);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        PlaybackTest.awaitPlaying(true);
        // The user pauses by tapping the cover, so the call that follows must not resume playback.
        // run(1) gives the worker time to act before the check.
        PlaybackTest.tapCover();
        PlaybackTest.awaitPlaying(false);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Host.run(0.3);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.run(1);
        assertEquals(false, Host.audelia().isPlaying());
    }
}
