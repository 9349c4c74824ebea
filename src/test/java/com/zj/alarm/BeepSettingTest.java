/*
 * Checks the beep setting screen against the server. A range stored through putbeepinfo.php is
 * shown with its toggle on. A new overnight range with the beep off is then saved after a
 * confirmation dialog. The result is read back from the server and from a freshly opened screen.
 */
package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BeepSettingTest extends StandIns {

    @Test
    public void loadsAndSavesTheBeepRange() throws Exception {
        String did = bindDevice(signIn());
        call("putbeepinfo.php?device_id=" + did + "&stime=08:00&etime=20:00&beep=almon");
        MainActivity main = open(MainActivity.class, new Intent());
        waitUntil(() -> text(main, R.id.txt_dev_name).equals(did));
        click(main, R.id.btn_dev_beep);
        BeepSettingActivity beep = follow(main, BeepSettingActivity.class);
        waitUntil(() -> text(beep, R.id.txt_timepicker).equals("08:00  -  20:00"));
        ToggleButton toggle = (ToggleButton) beep.findViewById(R.id.tglbtn_beep);
        assertTrue(toggle.isChecked());

        ((TimePicker) beep.findViewById(R.id.timePicker_start)).setCurrentHour(22);
        ((TimePicker) beep.findViewById(R.id.timePicker_end)).setCurrentHour(6);
        toggle.setChecked(false);
        click(beep, R.id.btn_adef_ok);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("请开关门一次！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        assertTrue(beep.isFinishing());
        // The end hour 6 lies before the start hour 22, so it is saved as 6 + 24 = 30, and the
        // unchecked toggle is saved as almoff.
        assertEquals("[{\"stime\":\"22:00\",\"etime\":\"30:00\",\"beep\":\"almoff\"}]",
                call("getbeepinfo.php?device_id=" + did));

        BeepSettingActivity again = open(BeepSettingActivity.class, new Intent().putExtra("did", did));
        // When the screen is reopened with the did extra, the stored 30:00 is shown as 06:00 on
        // the next day.
        waitUntil(() -> text(again, R.id.txt_timepicker).equals("22:00  -  次日06:00"));
    }
}
