/*
 * Sends each "Toggle" broadcast to the player's togglePlaying and each "UpdatePlaybackState"
 * broadcast to the running NotificationPanel. Any failure is logged and dropped, such as a null
 * action in the switch, a missing player or a panel not yet created.
 */
package net.miritec.audibook.notificationbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.miritec.audibook.Logger;
import net.miritec.audibook.oldfiles.AudiBookManager;

public class NotificationReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        try
        {
            String action = intent.getAction();
            switch (action)
            {

                case "Toggle":
                    AudiBookManager.getAudelia().togglePlaying();
                    break;

                case "UpdatePlaybackState":
                    NotificationPanel.getPanel().updatePlaybackInfo(intent);

                    break;

                default:
                    break;
            }
        } catch (Exception e)
        {
            Logger.e(e);
        }

    }
}
