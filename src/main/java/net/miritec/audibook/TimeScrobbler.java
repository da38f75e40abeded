package net.miritec.audibook;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Picks a time by sliding along two bars: across the first for the hours (0 to 23), across the
 * second for the minutes (0 to 59).
 */
public class TimeScrobbler {
    private int hours;
    private int minutes;

    public void enable(final ImageView hoursView, ImageView minutesView, final TimeScrobbleCallback callback) {
        View.OnTouchListener slide = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == hoursView) {
                    hours = valueAt(v, event, 24);
                } else {
                    minutes = valueAt(v, event, 60);
                }
                callback.call(hours, minutes);
                return true;
            }
        };
        hoursView.setOnTouchListener(slide);
        minutesView.setOnTouchListener(slide);
    }

    /**
     * The value under the finger: the bar's width split into count steps.
     */
    private static int valueAt(View v, MotionEvent event, int count) {
        if (v.getWidth() <= 0) return 0;
        int value = (int) (event.getX() * count / v.getWidth());
        return Math.max(0, Math.min(count - 1, value));
    }

    /**
     * The picked time in milliseconds.
     */
    public long getLastPos() {
        return (hours * 60L + minutes) * 60000L;
    }
}
