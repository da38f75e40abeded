package net.miritec.audibook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.miritec.audibook.util.ReceiverInterface;

/**
 * Hands the broadcasts the activity receives to a page.
 */
public class ActivityReceiver extends BroadcastReceiver {
    private final ReceiverInterface page;

    public ActivityReceiver(ReceiverInterface page) {
        this.page = page;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        page.onReceive(context, intent, intent.getAction());
    }
}
