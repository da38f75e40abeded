/*
 * Callback with one method that receives an AudioBookNew on position updates.
 */
package net.miritec.audibook.pages;

import net.miritec.audibook.oldfiles.AudioBookNew;

public interface PlayerRemoteListener {
    void onUpdatePosition(AudioBookNew book);
}
