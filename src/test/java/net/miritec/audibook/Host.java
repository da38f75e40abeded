package net.miritec.audibook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.spotify.sdk.android.authentication.AuthenticationClient;

import net.miritec.audibook.db.Database;
import net.miritec.audibook.notificationbar.NotificationPanel;
import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.pages.SpotifyProblem;

import stubserver.StubServer;

/**
 * Starts the app under Robolectric as Android would: MainActivity with the NotificationPanel
 * service it starts, the worker running on its own thread. Helpers wait for the worker.
 */
public class Host {

    public static ActivityController<MainActivity> controller;
    public static MainActivity activity;
    public static NotificationPanel panel;
    private static ServiceController<NotificationPanel> serviceController;

    /** A new process: no worker, no open databases, no activity. */
    public static void reset() throws Exception {
        if (controller != null) {
            ActivityController<MainActivity> activityController = controller;
            controller = null;
            try {
                serviceController.destroy();
            } finally {
                if (!activityController.get().isDestroyed()) activityController.destroy();
            }
        }
        if (AudiBookManager.getAudelia() != null) AudiBookManager.getAudelia().finish();
        setStatic(AudiBookManager.class, "audelia", null);
        setStatic(AudiBookManager.class, "online", null);
        for (String db : new String[]{"db", "dbGlobal"}) {
            Database open = (Database) getStatic(Audelia.class, db);
            if (open != null) open.close();
            setStatic(Audelia.class, db, null);
        }
        setStatic(Audelia.class, "doingWelcome", false);
        setStatic(MainActivity.class, "activity", null);
        setStatic(NotificationPanel.class, "parent", null);
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static MainActivity start() throws Exception {
        reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent service = shadowOf(activity).getNextStartedService();
        serviceController = Robolectric.buildService(NotificationPanel.class, service).create();
        panel = serviceController.get();
        return activity;
    }

    /** A start after the welcome, signed in through the Spotify app's part played here. */
    public static MainActivity startSignedIn() throws Exception {
        StubServer.start();
        start();
        await("welcome", 10, () -> page() instanceof SpotifyProblem);
        view(R.id.spot_btLogin).performClick();
        signIn();
        return activity;
    }

    /** Plays the Spotify app's part: answers the newest sign-in request with a token. */
    public static void signIn() {
        await("sign-in request", 10, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = null;
        while (shadowOf(activity).peekNextStartedActivityForResult() != null) {
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(AuthenticationClient.EXTRA_ACCESS_TOKEN, "token"));
        await("signed in", 10, () -> AudiBookManager.getAudelia().getInitiated());
        // the worker opens the genres or the last book right after
        run(0.5);
    }

    public static Audelia audelia() {
        return AudiBookManager.getAudelia();
    }

    /** Runs the UI thread's work until the condition holds, for at most the given seconds. */
    public static void await(String what, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + " on " + page());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the UI thread and the worker run for a while. */
    public static void run(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        await("time", seconds + 1, () -> System.currentTimeMillis() >= end);
    }

    public static Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public static <T extends View> T view(int id) {
        return page().getView().findViewById(id);
    }

    public static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** All texts shown by a view and its children, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
