/*
 * Lets the user pick a sleep time in hours and minutes, an extension length shown on the shake
 * checkbox, and whether shake and signal are on. It then starts the player's inactivity check and
 * returns to the player page. The picked values start from saved defaults when present and can be
 * saved back with btSetDefault. The checkbox states are written to the database on every change.
 * inc keeps min and hour in range, and btSetAsTarget caps setMinTime.
 */
package net.miritec.audibook.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Locale;

import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;
import net.miritec.audibook.oldfiles.AudiBookManager;

public class SleepTimer extends Fragment {
    Button btMin1;
    Button btMin10;
    Button btPlus1;
    Button btPlus10;
    Button btStart;
    Button btSetDefault;
    Button btSetAsTarget;
    CheckBox chkShake;
    private CheckBox chkSignal;

    TextView txTime;
    /**
     * Start values used when no defaults are saved: 15 minutes until sleep and a 5-minute
     * extension length.
     */
    private int min = 15;
    private int hour = 0;
    private int setMinTime = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep_timer, container, false);
        txTime = view.findViewById(R.id.sleepTimer_txTime);
        btMin1 = view.findViewById(R.id.sleepTimer_btMin1);
        btMin10 = view.findViewById(R.id.sleepTimer_btMin10);
        btPlus1 = view.findViewById(R.id.sleepTimer_btPlus1);
        btPlus10 = view.findViewById(R.id.sleepTimer_btPlus10);
        btStart = view.findViewById(R.id.sleepTimer_btStart);
        btSetDefault = view.findViewById(R.id.sleepTimer_btSetDefault);
        btSetAsTarget = view.findViewById(R.id.sleepTimer_btSetAsTarget);
        chkShake = view.findViewById(R.id.sleepTimer_chkShake);
        chkSignal = view.findViewById(R.id.sleepTimer_chkSignal);

        btMin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inc(-1);
                updateTx();
            }
        });
        btMin10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inc(-10);
                updateTx();
            }
        });
        btPlus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inc(1);
                updateTx();
            }
        });
        btPlus10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inc(10);
                updateTx();
            }
        });
        btSetAsTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current picked time becomes the extension length, capped at an hour; e.g.
                // 1:30 gives 90, which is stored as 60.
                setMinTime = min + hour * 60;
                if (setMinTime > 60)
                    setMinTime = 60;
                updateInfTx();
            }
        });

        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end time is now plus the picked duration, e.g. 0:15 adds 900000 ms. The
                // extension length is passed in milliseconds, so 5 minutes becomes 300000.
                long endMillis = System.currentTimeMillis() + 1000 * (min * 60 + hour * 60 * 60);
                AudiBookManager.getAudelia().getInactivityCheck().start(endMillis, setMinTime * 60 * 1000);
                MainActivity.getActivity().showPlayer();
            }
        });

        btSetDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiBookManager.getAudelia().getDatabase().setLongSetting("SleepTimerMin", min);
                AudiBookManager.getAudelia().getDatabase().setLongSetting("SleepTimerHour", hour);
                AudiBookManager.getAudelia().getDatabase().setLongSetting("SleepTimerMinTime", setMinTime);
            }
        });

        // Without a saved minute value (-1) all three fields keep their initial values; a saved 0
        // is a whole-hour default.
        if (AudiBookManager.getAudelia().getDatabase().getLongSetting("SleepTimerMin") >= 0) {
            min = (int) AudiBookManager.getAudelia().getDatabase().getLongSetting("SleepTimerMin");
            hour = (int) AudiBookManager.getAudelia().getDatabase().getLongSetting("SleepTimerHour");
            setMinTime = (int) AudiBookManager.getAudelia().getDatabase().getLongSetting("SleepTimerMinTime");
        }
        if (AudiBookManager.getAudelia().getDatabase().getLongSetting("SleepTimerShakeDisabled") > 0) {
            chkShake.setChecked(false);
        }
        if (AudiBookManager.getAudelia().getDatabase().getLongSetting("SleepTimerBeepDisabled") > 0) {
            chkSignal.setChecked(false);
        }
        // These listeners are attached after the saved states are applied, so those setChecked
        // calls do not write back. A checked box stores 0 and an unchecked one stores 1, which
        // matches the > 0 tests above.
        chkShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                AudiBookManager.getAudelia().getDatabase().setLongSetting("SleepTimerShakeDisabled", isChecked ? 0 : 1);
            }
        });
        chkSignal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                AudiBookManager.getAudelia().getDatabase().setLongSetting("SleepTimerBeepDisabled", isChecked ? 0 : 1);
            }
        });

        updateInfTx();
        updateTx();

        return view;
    }

    private void updateTx() {
        // The values are joined without padding, so 1 hour 5 minutes shows 1:5.
        txTime.setText(this.hour + ":" + this.min);
    }
    private void updateInfTx() {
        if (Locale.getDefault().getLanguage().equals("de"))
            chkShake.setText("Schütteln zum Verlängern (" + setMinTime + " min)");
        else
            chkShake.setText("Shake to extend (" + setMinTime + " min)");
    }

    /**
     * Adds v minutes and carries into hour. 1:05 minus 10 borrows to 0:55, and 0:55 plus 10
     * carries to 1:05. With no hour left the minutes stop at 1, so 0:05 minus 10 gives 0:01. hour
     * is capped at 6 after the carry, while min keeps the value the carry gave it.
     */
    private void inc(int v) {
        min = min + v;
        if (min < 0 && this.hour > 0) {
            this.hour--;
            min = min + 60;
        } else if (min < 1 && this.hour == 0) {
            min = 1;
        } else if (min > 59) {
            this.hour++;
            min = min - 60;
        }
        if (this.hour > 6)
            this.hour = 6;
    }
}
