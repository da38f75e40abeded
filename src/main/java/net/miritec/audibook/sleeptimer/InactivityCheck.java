package net.miritec.audibook.sleeptimer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;

import net.miritec.audibook.Logger;
import net.miritec.audibook.db.Database;

/**
 * The sleep timer: active from start until stop, it tells how long is left until the end. Shaking
 * the phone moves the end back by the extension, and a short tone signals the coming end; the
 * settings SleepTimerShakeDisabled and SleepTimerBeepDisabled turn either off.
 */
public class InactivityCheck implements SensorEventListener {

    /** An acceleration above this many g counts as a shake. */
    private static final float SHAKE_G = 2.5f;
    /** Readings within this time of a shake belong to the same shake. */
    private static final long SHAKE_PAUSE = 1000;
    /** The signal sounds this long before the end. */
    private static final long SIGNAL_BEFORE = 60000;

    private final Context context;
    private final Database db;
    private volatile boolean active;
    private volatile long end;
    private long extend;
    private boolean signalled;
    private long lastShake;

    public InactivityCheck(Context context, Database db) {
        this.context = context;
        this.db = db;
    }

    /**
     * @param end    the end, in milliseconds since the epoch
     * @param extend what a shake adds, in milliseconds
     */
    public void start(long end, long extend) {
        this.end = end;
        this.extend = extend;
        this.signalled = false;
        this.active = true;
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        Logger.i("ABO", "Sleep timer started, " + (end - System.currentTimeMillis()) / 1000 + " s left.");
    }

    public boolean isActive() {
        return active;
    }

    /**
     * @return milliseconds left until the end, below 0 once it has passed
     */
    public long check() {
        long left = end - System.currentTimeMillis();
        if (active && !signalled && left <= SIGNAL_BEFORE && db.getLongSetting("SleepTimerBeepDisabled") <= 0) {
            signalled = true;
            new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
        }
        return left;
    }

    public void stop() {
        active = false;
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        if (!active || g < SHAKE_G || now - lastShake < SHAKE_PAUSE) return;
        if (db.getLongSetting("SleepTimerShakeDisabled") > 0) return;
        lastShake = now;
        end += extend;
        signalled = false;
        Logger.i("ABO", "Sleep timer extended by shaking.");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
