package net.miritec.audibook.util;

import android.content.Context;
import android.content.Intent;

/**
 * A page that handles broadcasts; message is the broadcast's action.
 */
public interface ReceiverInterface {
    void onReceive(Context context, Intent intent, String message);
}
