/*
 * A Service that owns the playback notification, a MediaSessionManager and a phone-state listener.
 * onCreate stores the instance in a static field so other classes reach it through getPanel. It
 * then starts the media session, posts the first notification and stops and resumes playback
 * around calls. Playback broadcasts reach updatePlaybackInfo through a NotificationReceiver
 * registered by createNotification. That method rebuilds the notification when play mode changes
 * or 12 minutes have passed, and updates the title when the track changes. While paused, a timer
 * kills playback and removes the notification after 800 seconds.
 */
package net.miritec.audibook.notificationbar;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.util.Timer;
import java.util.TimerTask;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.Logger;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;
import net.miritec.audibook.oldfiles.AudiBookManager;

public class NotificationPanel extends Service
{
    private MediaSessionCompat mediaSession;
    private MediaSessionManager mediaSessionManager;

    /**
     * One ID is used for notify, cancel and startForeground, so all of them address the same
     * notification.
     */
    private static int ONGOING_NOTIFICATION_ID = 2;

    private NotificationCompat.Builder nBuilder;
    private NotificationManager nManager;
    private RemoteViews remoteView;
    private String lastTitle = "AudiBook";
    /**
     * Static and replaced on each createNotification, so at most one pending shutdown task is live
     * at a time.
     */
    private static Timer timer = new Timer();

    private BroadcastReceiver outgoingReceiver;
    private TelephonyManager tm;
    private NotificationReceiver br;

    private static String textShown = "AudiBook";
    private boolean notificationPlayingMode;

    private boolean stoppedForCall;

    private static long notificationCreated;

    /**
     * Null until onCreate runs, so getContext and getPanel return null before the service exists.
     */
    private static NotificationPanel parent;

    private MediaSessionCompat.Token mediaSessionToken;
    private PhoneStateListener phoneStateListener;

    public static Context getContext()
    {
        return parent;
    }

    public static NotificationPanel getPanel()
    {
        return parent;
    }

    /**
     * The not_btOpen view sends the "Toggle" broadcast that flips playback, while not_btToggle and
     * the title text open MainActivity.
     */
    public void setListeners(RemoteViews view)
    {
        final Intent intent = new Intent("Toggle");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("do", "toggle");

        view.setOnClickPendingIntent(R.id.not_btOpen, PendingIntent.getBroadcast(parent, 0, intent, 0));

        PendingIntent mainActIntent = PendingIntent.getActivity(getContext(), 0,
                new Intent(getContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        view.setOnClickPendingIntent(R.id.not_btToggle, mainActIntent);
        view.setOnClickPendingIntent(R.id.not_txAudibookTitle, mainActIntent);
    }

    /**
     * Does nothing if no notification was ever built. It releases the media session and sets the
     * manager to null so that initMediaSession can later build a fresh one.
     */
    public void notificationCancel()
    {
        if (nManager == null) return;

        nManager.cancel(ONGOING_NOTIFICATION_ID);

        if (mediaSessionManager != null)
            mediaSessionManager.onDestroy();

        mediaSessionManager = null;

        stopForeground(false);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        // Removes the notification and media session when the app's task is removed.
        notificationCancel();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        parent = this;
        // The media session is started before the notification, so media buttons work even if
        // notification setup throws below.
        initMediaSession();

        try
        {
            createNotification(false);

            tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);

            phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    super.onCallStateChanged(state, incomingNumber);
                    // Ringing and off-hook both stop playback, but only if it was playing. Idle
                    // resumes it only when this listener did the stopping, so ending a call does
                    // not start playback the user had paused.
                    switch (state)
                    {
                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            if (AudiBookManager.getAudelia() == null) return;
                            if (!AudiBookManager.getAudelia().isPlaying()) return;

                            AudiBookManager.trySetCommand(Audelia.PLAYBACK_CMD.STOP);
                            stoppedForCall = true;
                            break;

                        case TelephonyManager.CALL_STATE_IDLE:
                            if (!stoppedForCall) return;

                            stoppedForCall = false;
                            AudiBookManager.trySetCommand(Audelia.PLAYBACK_CMD.PLAY);
                            break;
                    }
                }
            };

            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            if (AudiBookManager.getAudelia() == null)
            {
                Logger.i("NotificationPanel.onCreate: Audelia is null");
            } else
                AudiBookManager.getAudelia().getManager().onResumeNot();
        } catch (Exception e)
        {
            Logger.e(e);
        }
    }


    @SuppressWarnings("deprecation")
    public void createNotification(boolean isPlaying)
    {
        KeyguardManager kgMgr = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean inLockscreen = kgMgr.inKeyguardRestrictedInputMode();

        notificationCreated = System.currentTimeMillis();

        nBuilder = new NotificationCompat.Builder(parent)

                .setContentTitle("AudiBook")
                .setSmallIcon(R.drawable.headphones)
                .setOngoing(isPlaying);

        remoteView = new RemoteViews("net.miritec.audibook", R.layout.notification_view);

        remoteView.setTextViewText(R.id.not_txAudibookTitle, lastTitle);
        setListeners(remoteView);

        nBuilder.setContent(remoteView);

        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);

        br = new NotificationReceiver();
        IntentFilter filter = new IntentFilter("UpdatePlaybackState");
        filter.addAction("Toggle");

        registerReceiver(br, filter);

        // The title set from lastTitle above is replaced with textShown before the notification is
        // built, so textShown is what appears.
        remoteView.setTextViewText(R.id.not_txAudibookTitle, textShown);

        Notification notification = nBuilder.build();

        // While playing, the service runs in the foreground with an ongoing notification. When
        // paused, it leaves the foreground but keeps the notification, which then can be
        // dismissed.
        if (isPlaying)
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        else
            stopForeground(false);

        nManager.notify(ONGOING_NOTIFICATION_ID, notification);

        // A cancelled java.util.Timer rejects any new task, so a fresh one is made. Cancelling
        // also drops any shutdown task scheduled by an earlier call.
        timer.cancel();
        timer = new Timer();

        // When paused, shut down playback and the notification after a while
        if (!isPlaying)
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (AudiBookManager.getAudelia() != null)
                        AudiBookManager.getAudelia().kill();

                    stopForeground(false);

                    if (nManager == null) return;

                    nManager.cancel(ONGOING_NOTIFICATION_ID);
                }
            }, 800000L);
    }

    /**
     * Calls must run in this order: notificationCancel leaves the foreground and removes the
     * notification, the old receiver is unregistered before createNotification registers a new
     * one, and the session is rebuilt last.
     */
    public void rebuildNotification()
    {
        Logger.i("ABO", "Rebuilding notification to prevent android memory leak");
        notificationCancel();
        unregisterReceiver(br);
        createNotification(AudiBookManager.isPlaying());
        // notificationCancel released the media session
        initMediaSession();
        Logger.i("ABO", "Rebuild successful.");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.i("ABO", "onDestroy of NotificationPanel");

        // Failures here are ignored, for example tm being null when onCreate threw early, so that
        // the receiver and media session below are still released.
        try
        {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            AudiBookManager.getAudelia().getManager().onDestroyNot();
        } catch (Exception e)
        {

        }
        unregisterReceiver(br);

        if (mediaSessionManager != null)
            mediaSessionManager.onDestroy();

        mediaSessionManager = null;
    }

    /**
     * notificationPlayingMode starts false. For example, the first broadcast with playing=true
     * recreates the notification in foreground mode, and later broadcasts with the same value skip
     * that step.
     */
    public void updatePlaybackInfo(Intent data)
    {
        if (data.getBooleanExtra("playing", false) != notificationPlayingMode)
        {
            notificationPlayingMode = data.getBooleanExtra("playing", false);
            // createNotification registers a new receiver, as in rebuildNotification
            unregisterReceiver(br);
            createNotification(data.getBooleanExtra("playing", false));
        }

        // 1000 * 12 * 60 is 720000 ms, so the notification is rebuilt once 12 minutes have passed
        // since it was last created.
        if (System.currentTimeMillis() > notificationCreated + 1000 * 12 * 60)
            rebuildNotification();

        // The title is redrawn only when the broadcast's track name differs from the one already
        // shown.
        if (!textShown.equals(data.getStringExtra("trackName")))
        {
            textShown = data.getStringExtra("trackName");
            updateText(textShown);
        }
    }

    public void sendInfoToWear(String text)
    {
    }

    /**
     * Needs createNotification to have run, since remoteView and nManager are set there. The
     * edited RemoteViews is the one attached to nBuilder, so rebuilding from nBuilder shows the
     * new text.
     */
    public void updateText(String text)
    {
        remoteView.setTextViewText(R.id.not_txAudibookTitle, text);
        nManager.notify(ONGOING_NOTIFICATION_ID, nBuilder.build());
    }

    /**
     * Re-posts the current notification if one was built, and makes sure a media session exists.
     */
    public void show()
    {
        if (nManager != null && nBuilder != null)
            nManager.notify(ONGOING_NOTIFICATION_ID, nBuilder.build());

        initMediaSession();
    }

    private void initMediaSession()
    {
        // The guard checks the manager object, not its session, so a manager whose session failed
        // to build is kept as it is.
        if (mediaSessionManager != null) return;

        mediaSessionManager = new MediaSessionManager();
        mediaSessionManager.onCreate(getApplicationContext());
    }
}
