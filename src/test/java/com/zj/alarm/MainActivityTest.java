/*
 * Checks the main screen. It covers signing in through the phone number dialog shown at start, and
 * how each bound device's panel and the menu route to the other screens with the right extras.
 */
package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandIns {

    @Test
    public void newUserSignsInAfterAWrongNumber() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        // Ten digits fail the number check: a toast appears, nothing is stored and the dialog
        // stays open.
        answerDialog("1380013800", AlertDialog.BUTTON_POSITIVE);
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.queryData(app(), "user_id"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        answerDialog("13800138000", AlertDialog.BUTTON_POSITIVE);
        assertEquals("13800138000", Utils.queryData(app(), "user_id"));
        // With no bound device, the device panel stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.ll_device).getVisibility());
    }

    @Test
    public void eachDeviceHasAPanelWhoseLabelsAndButtonsOpenItsScreens() throws Exception {
        String user = signIn();
        // The first device fills the panel whose ids have no suffix, and the second fills the one
        // ending in 1. The third panel stays hidden.
        String first = bindDevice(user), second = bindDevice(user);
        MainActivity main = open(MainActivity.class, new Intent());
        waitUntil(() -> text(main, R.id.txt_dev_name1).equals(second));
        assertEquals(first, text(main, R.id.txt_dev_name));
        assertEquals(View.GONE, main.findViewById(R.id.ll_device2).getVisibility());

        click(main, R.id.txt_dev_name1);
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(History.class.getName(), history.getComponent().getClassName());
        assertEquals(second, history.getStringExtra("device_id"));

        // An alarm label passes its own view id as vid, together with the device and the user.
        click(main, R.id.txt_oldman_alarm1);
        Intent alarm = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmIndSumActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(R.id.txt_oldman_alarm1, alarm.getIntExtra("vid", 0));
        assertEquals(second, alarm.getStringExtra("device_id"));
        assertEquals(user, alarm.getStringExtra("user_id"));

        // The panel buttons without a suffix act on the first device. The beep screen takes the
        // device under the key did.
        click(main, R.id.btn_dev_info);
        assertEquals(first, follow(main, DeviceInfoActivity.class).getIntent().getStringExtra("device_id"));
        click(main, R.id.btn_dev_alarm);
        assertEquals(user, follow(main, AlarmOverview.class).getIntent().getStringExtra("user_id"));
        click(main, R.id.btn_dev_beep);
        assertEquals(first, follow(main, BeepSettingActivity.class).getIntent().getStringExtra("did"));

        shadowOf(main).clickMenuItem(R.id.action_more);
        assertEquals(user, follow(main, More.class).getIntent().getStringExtra("user_id"));
        // Adding a device is started for a result.
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        assertEquals(AddDeviceActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
