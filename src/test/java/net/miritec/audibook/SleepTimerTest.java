/*
 * Tests the sleep timer page and InactivityCheck, which pauses playback when its time runs out,
 * sounds a signal before the end and adds time when the device is shaken. The page tests work
 * through the timer menu item and its buttons, then check the displayed text and the settings
 * stored in the database. The shake test calls InactivityCheck directly and feeds it accelerometer
 * events through Robolectric's SensorManager shadow and counts the tones played through the
 * ToneGenerator shadow. Both the signal and the shake extension read their disabled flags from the
 * same settings the page writes.
 */
package net.miritec.audibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import net.miritec.audibook.db.Database;
import net.miritec.audibook.pages.Player;
import net.miritec.audibook.pages.SleepTimer;
import net.miritec.audibook.sleeptimer.InactivityCheck;

/** The sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    static void openTimer() {
        shadowOf(Host.activity).clickMenuItem(4);
        // Menu item 4 opens the sleep timer, as the wait confirms; the view is needed before
        // buttons can be found.
        Host.await("sleep timer", 5, () -> Host.page() instanceof SleepTimer && Host.page().getView() != null);
    }

    static void click(int id, int times) {
        for (int i = 0; i < times; i++) Host.view(id).performClick();
    }

    @Test
    public void startShowsTimeLeftAndPausesAtTheEnd() throws Exception {
        PlaybackTest.startPlaying();
        openTimer();
        // The page opens with a default of 15 minutes, shown as hours:minutes without zero
        // padding.
        assertEquals("0:15", Host.text(R.id.sleepTimer_txTime));
        Host.view(R.id.sleepTimer_btStart).performClick();
        Host.await("player", 5, () -> Host.page() instanceof Player && Host.page().getView() != null);
        // After starting, the player's position text adds the time left in brackets: under 10 s
        // played and 14 or 15 minutes remaining.
        Host.await("time left", 5, () -> Host.text(R.id.txPosition).matches("00:00:0\\d \\[00:1[45]:\\d\\d]"));

        // The check is restarted to end 1 s from now, so the pause comes without waiting 15
        // minutes.
        Host.audelia().getInactivityCheck().start(System.currentTimeMillis() + 1000, 60000);
        PlaybackTest.awaitPlaying(false);
        assertFalse(Host.audelia().getInactivityCheck().isActive());
    }

    @Test
    public void timeCarriesWithinLimitsAndSettingsAreKept() throws Exception {
        Host.startSignedIn();
        openTimer();
        // 15 − 10 = 5, and 5 − 10 would go below one minute, so the time is held at 1 minute.
        click(R.id.sleepTimer_btMin10, 2);
        assertEquals("at least a minute", "0:1", Host.text(R.id.sleepTimer_txTime));
        // 1 + 6 × 10 = 61 minutes, shown as 1:1.
        click(R.id.sleepTimer_btPlus10, 6);
        assertEquals("carried into the hour", "1:1", Host.text(R.id.sleepTimer_txTime));
        // 61 − 2 = 59 minutes, and the hour goes back to 0.
        click(R.id.sleepTimer_btMin1, 2);
        assertEquals("borrowed from the hour", "0:59", Host.text(R.id.sleepTimer_txTime));
        // 59 + 11 = 70 minutes; setting that as the shake target is capped at 60, as the next
        // check shows.
        click(R.id.sleepTimer_btPlus1, 11);
        Host.view(R.id.sleepTimer_btSetAsTarget).performClick();
        assertEquals("capped at 60", "Shake to extend (60 min)", Host.text(R.id.sleepTimer_chkShake));
        // 70 − 10 = 60, shown as 1:0; this value is then saved as the default.
        click(R.id.sleepTimer_btMin10, 1);
        assertEquals("1:0", Host.text(R.id.sleepTimer_txTime));
        Host.view(R.id.sleepTimer_btSetDefault).performClick();
        ((CheckBox) Host.view(R.id.sleepTimer_chkShake)).setChecked(false);
        ((CheckBox) Host.view(R.id.sleepTimer_chkSignal)).setChecked(false);
        // The added 10 minutes are not saved, so reopening the page shows the stored 60 again.
        click(R.id.sleepTimer_btPlus10, 1);
        assertEquals("1:10", Host.text(R.id.sleepTimer_txTime));

        Host.activity.showPlayer();
        openTimer();
        assertEquals("a whole-hour default restored", "1:0", Host.text(R.id.sleepTimer_txTime));
        assertEquals("Shake to extend (60 min)", Host.text(R.id.sleepTimer_chkShake));
        assertFalse(((CheckBox) Host.view(R.id.sleepTimer_chkShake)).isChecked());
        assertFalse(((CheckBox) Host.view(R.id.sleepTimer_chkSignal)).isChecked());
        Database db = Audelia.getDatabase();
        // Unchecking the two boxes stores each disabled flag as 1 in the settings.
        assertEquals(1, db.getLongSetting("SleepTimerShakeDisabled"));
        assertEquals(1, db.getLongSetting("SleepTimerBeepDisabled"));
    }

    @Test
    public void shakeExtendsAndSignalWarnsUnlessDisabled() throws Exception {
        Host.start();
        SensorManager sensors = (SensorManager) Host.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the shadow sensor manager before the check starts,
        // so it can listen for shakes.
        shadowOf(sensors).addSensor(accelerometer);
        Database db = Audelia.getDatabase();
        InactivityCheck check = new InactivityCheck(Host.activity, db);

        // The timer ends 30 s from now with a 600000 ms (10 min) extension per shake.
        check.start(System.currentTimeMillis() + 30000, 600000);
        assertTrue(check.isActive());
        long left = check.check();
        // With only 30 s left, the first check is already inside the warning time, so it plays one
        // tone.
        assertEquals("the signal sounds before the end", 1, ShadowToneGenerator.getPlayedTones().size());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30, 0, 0}).setTimestamp(1).build());
        // A reading of 30 on one axis, well above gravity, counts as a shake and adds almost the
        // full 600000 ms to the time left.
        assertTrue("a shake extends", check.check() > left + 590000);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 9.8f, 0}).setTimestamp(2).build());
        // A reading equal to gravity alone is no shake, so the time left does not grow by a second
        // extension.
        assertTrue("holding still does not", check.check() < left + 610000);
        check.stop();

        db.setLongSetting("SleepTimerShakeDisabled", 1);
        db.setLongSetting("SleepTimerBeepDisabled", 1);
        // The tone count is reset so that only tones from the second run are counted.
        ShadowToneGenerator.reset();
        check.start(System.currentTimeMillis() + 30000, 600000);
        check.check();
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30, 0, 0}).setTimestamp(3).build());
        // With shake disabled, the same event adds nothing, so the time left stays within the
        // original 30 s.
        assertTrue("a disabled shake does not extend", check.check() <= 30000);
    }
}
