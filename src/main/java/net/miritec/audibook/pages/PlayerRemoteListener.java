package net.miritec.audibook.pages;

import net.miritec.audibook.AudioBook;

/**
 * Callback that receives the AudioBook whose position update is reported.
 */
public interface PlayerRemoteListener {
    void onUpdatePosition(AudioBook book);
}
