package net.miritec.audibook.util;

/**
 * Receives an AsyncCallback's result on the UI thread.
 */
public interface AsyncCallbackResult<R> {
    void onResult(R result);
}
