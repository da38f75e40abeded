package net.miritec.audibook.util;

import android.os.Handler;
import android.os.Looper;

import net.miritec.audibook.Logger;

/**
 * Runs the work on a thread of its own and hands its result to the callback (if any) on the UI
 * thread. A failing work is logged and gives no result.
 */
public class AsyncCallback<R, A> {
    private final AsyncCallbackRunnable<R, A> work;
    private final AsyncCallbackResult<R> callback;

    public AsyncCallback(AsyncCallbackRunnable<R, A> work, AsyncCallbackResult<R> callback) {
        this.work = work;
        this.callback = callback;
    }

    public void run(final A argument) {
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final R result = work.run(argument);
                    if (callback == null) return;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }, "AsyncCallback").start();
    }
}
