/*
 * Keeps a MediaSessionCompat that turns transport controls and hardware media buttons into
 * commands for the player returned by AudiBookManager.getAudelia(). It also copies playback state
 * and track details from "UpdatePlaybackState" broadcasts into the session. onCreate must run
 * first: it builds the session and callback, publishes a paused state and registers this object as
 * a receiver. onDestroy undoes all of that and gives up audio focus, so the owner must call the
 * two as a pair.
 */
package net.miritec.audibook.notificationbar;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.Logger;
import net.miritec.audibook.oldfiles.AudiBookManager;

public class MediaSessionManager extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Null if construction failed in onCreate; updateState and onDestroy check this before
     * touching it.
     */
    private MediaSessionCompat mediaSession;
    private Context mContext;

    private MediaSessionCompat.Callback callback;
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Focus changes are ignored; this object is only the identity passed to requestAudioFocus and
     * abandonAudioFocus, so both calls refer to the same request.
     */
    @Override
    public void onAudioFocusChange(int audioFocus)
    {

    }


    /**
     * Must run after mContext and mediaSession are set, since every callback uses them. The outer
     * instance is kept in parent because inside the anonymous class "this" is the Callback.
     */
    private void initCallback()
    {
        final MediaSessionManager parent = this;

        callback = new MediaSessionCompat.Callback()
        {
            @Override
            public void onPlay()
            {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                // Asks for lasting focus on the music stream. Only a granted request activates the
                // session and sends PLAY; a denied request leaves playback as it was.
                int result = audioManager.requestAudioFocus(parent, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    // Start playback

                    mediaSession.setActive(true);
                    AudiBookManager.getAudelia().setCmd(Audelia.PLAYBACK_CMD.PLAY);
                }
            }

            // Unlike onPause, which only sends STOP, this also gives up focus and deactivates the
            // session.
            @Override
            public void onStop()
            {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(parent);

                mediaSession.setActive(false);
                AudiBookManager.getAudelia().setCmd(Audelia.PLAYBACK_CMD.STOP);
            }

            @Override
            public void onPause()
            {
                AudiBookManager.getAudelia().setCmd(Audelia.PLAYBACK_CMD.STOP);
            }


            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent)
            {
                KeyEvent key = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                Log.d("ABO", "onMediaButtonEvent in MediaSessionCallback called with event: " + key);

                // Only key-down events act, so one press and release produces a single command.
                if (key.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (key.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            AudiBookManager.getAudelia().setCmd(Audelia.PLAYBACK_CMD.PLAY);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            AudiBookManager.getAudelia().setCmd(Audelia.PLAYBACK_CMD.STOP);
                            break;

                        // Play/pause keys and the headset button both flip the current state
                        // rather than forcing one.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            AudiBookManager.getAudelia().togglePlaying();
                            break;

                        // Every forward-style key maps to SEEK_RIGHT and every backward-style key
                        // below maps to SEEK_LEFT.
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                            AudiBookManager.getAudelia().setCmd(Audelia.PLAYBACK_CMD.SEEK_RIGHT);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                        case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                            AudiBookManager.getAudelia().setCmd(Audelia.PLAYBACK_CMD.SEEK_LEFT);
                            break;

                    }
                }

                // handled here alone: the session's own handling would give each key a second time
                return true;
            }
        };
    }

    /**
     * If the session cannot be built, the error is logged and the method returns with mediaSession
     * null. No callback or receiver is registered then, which lets onDestroy skip unregistering.
     */
    @SuppressLint("WrongConstant")
    public void onCreate(Context context)
    {
        mContext = context;

        try
        {
            mediaSession = new MediaSessionCompat(context.getApplicationContext(), "AudiBookMediaSession");
        }
        catch (Exception e)
        {
            Logger.e(e);
            mediaSession = null;
            return;
        }

        mediaSession.getSessionToken();
        initCallback();

        mediaSession.setCallback(callback);

        // The first state offers only ACTION_PLAY, is paused, has an unknown position and speed 1,
        // until the first broadcast reaches updateState.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY)
                .setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .build();

        mediaSession.setPlaybackState(state);
        mediaSession.setActive(true);

        // The same two actions are also registered by NotificationPanel for its
        // NotificationReceiver, so each such broadcast reaches both receivers.
        IntentFilter filter = new IntentFilter("UpdatePlaybackState");
        filter.addAction("Toggle");
        context.registerReceiver(this, filter);
    }

    /**
     * Returns early when the session was never built, because the receiver was not registered in
     * that case and unregistering would fail.
     */
    public void onDestroy()
    {
        if (mediaSession == null) return;

        mediaSession.setActive(false);
        mediaSession.release();
        mContext.unregisterReceiver(this);

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);

        Logger.i("ABO", "MediaSession destroyed");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // a "Toggle" carries no playback state
        if ("UpdatePlaybackState".equals(intent.getAction()))
            updateState(intent);
    }


    /**
     * Builds the session state from the broadcast extras "pos" (default 0), "playing" (default
     * false), "coverUri", "trackName", "artistName" and "lenght" (default 0).
     */
    @SuppressLint("WrongConstant")
    private void updateState(Intent i)
    {
        if (mediaSession == null) return;

        Logger.i("ABO", "Received metadata");

        long position = i.getLongExtra("pos", 0);

        // Offers ACTION_PAUSE while playing and ACTION_PLAY while paused, alongside the fixed
        // play/pause and skip actions. For example, playing=true and pos=5000 give STATE_PLAYING
        // at 5000 ms with pause offered.
        long actions = (i.getBooleanExtra("playing", false)) ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;

        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | actions | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(i.getBooleanExtra("playing", false) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, position, 1)
                .build();

        mediaSession.setPlaybackState(state);


        // Absent string extras arrive as null and are stored as null.
        MediaMetadataCompat metaData = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, i.getStringExtra("coverUri"))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, i.getStringExtra("trackName"))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, i.getStringExtra("artistName"))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, i.getLongExtra("lenght", 0))
                .build();

        mediaSession.setMetadata(metaData);
    }
}
