package net.miritec.audibook;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Writes to the Android log and keeps the most recent lines for an error report.
 */
public class Logger {

    private static final int QUEUE_SIZE = 200;
    private static final ArrayDeque<String> queue = new ArrayDeque<>();

    public static void i(String msg) {
        i("ABO", msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        keep("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        keep("W", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        keep("D", tag, msg);
    }

    public static void e(Throwable e) {
        Log.e("ABO", "Exception", e);
        keep("E", "ABO", Log.getStackTraceString(e));
    }

    /**
     * The kept lines, oldest first, one a line.
     */
    public static synchronized String getQueue() {
        return String.join("\n", queue);
    }

    private static synchronized void keep(String level, String tag, String msg) {
        if (queue.size() == QUEUE_SIZE) queue.removeFirst();
        queue.addLast(level + "/" + tag + ": " + msg);
    }
}
