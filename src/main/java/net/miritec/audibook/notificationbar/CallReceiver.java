/*
 * Stops playback when a call rings or is dialled out and restarts it when that call ends or is
 * missed, using the call events that PhonecallReceiver hands to these overrides. The static
 * hasStopped flag links the two halves, so playback is restarted only if this class stopped it.
 */
package net.miritec.audibook.notificationbar;

import android.content.Context;

import java.util.Date;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.util.PhonecallReceiver;

public class CallReceiver extends PhonecallReceiver
{
    /**
     * Static, so its value is kept across separate CallReceiver instances in the same process. It
     * is set only after a STOP is sent and cleared before each PLAY.
     */
    private static boolean hasStopped;

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start)
    {
        // With no player, or one already silent, the flag stays false, so the call's end will not
        // start playback the user had paused.
        if (AudiBookManager.getAudelia() == null) return;
        if (!AudiBookManager.getAudelia().isPlaying()) return;

        AudiBookManager.trySetCommand(Audelia.PLAYBACK_CMD.STOP);
        hasStopped = true;
    }

    /**
     * Nothing is done on answer, because playback was already stopped when the call started
     * ringing.
     */
    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start)
    {

    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
    {
        if (hasStopped)
        {
            hasStopped = false;
            AudiBookManager.trySetCommand(Audelia.PLAYBACK_CMD.PLAY);
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start)
    {
        if (AudiBookManager.getAudelia() == null) return;
        if (!AudiBookManager.getAudelia().isPlaying()) return;

        AudiBookManager.trySetCommand(Audelia.PLAYBACK_CMD.STOP);
        hasStopped = true;
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
    {
        if (hasStopped)
        {
            hasStopped = false;
            AudiBookManager.trySetCommand(Audelia.PLAYBACK_CMD.PLAY);
        }
    }

    /**
     * A missed call also ends the ringing, so it resumes playback in the same way as an ended
     * call.
     */
    @Override
    protected void onMissedCall(Context ctx, String number, Date start)
    {
        if (hasStopped)
        {
            hasStopped = false;
            AudiBookManager.trySetCommand(Audelia.PLAYBACK_CMD.PLAY);
        }
    }
}
