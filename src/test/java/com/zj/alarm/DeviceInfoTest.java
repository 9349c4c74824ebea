/*
 * Exercises the device information screen and the service screen it opens. A device is bound and
 * reported to through the server, and the screen is opened from MainActivity or directly with a
 * device_id extra. Changes made in dialogs are confirmed by querying the server. Low battery and a
 * used-up alarm allowance are both expected to show in ORANGE.
 */
package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends StandIns {
    /**
     * Opaque orange: alpha 255, red 255, green 140 and blue 0, the colour these tests expect for
     * low values.
     */
    static final int ORANGE = Color.argb(255, 255, 140, 0);

    /**
     * Formats today, shifted by whole days, as yyyy-MM-dd. The L suffix keeps the product in long
     * arithmetic, so large offsets do not overflow int.
     */
    private static String day(int fromToday) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    private static DeviceInfoActivity openLoaded(String did) throws Exception {
        DeviceInfoActivity info = open(DeviceInfoActivity.class, new Intent().putExtra("device_id", did));
        // A non-empty remaining-alarms text is taken as the sign that the details have loaded.
        waitUntil(() -> !text(info, R.id.txt_alarms_remained).isEmpty());
        return info;
    }

    @Test
    public void showsTheDeviceThenRenamesAndUnbindsIt() throws Exception {
        String admin = signIn();
        String did = bindDevice(admin);
        String other = String.format("1370000%04d", ++serial);
        // Binding the same device to a second number with wifi Home makes that number appear in
        // the users list and sets the wifi shown.
        call("binddevice.php?device_id=" + did + "&user_id=" + other + "&wifi=Home");
        // A report with voltage 3600 is expected to show as 20% in orange.
        call("report.php?device_id=" + did + "&alarm_type=1&voltage=3600");
        MainActivity main = open(MainActivity.class, new Intent());
        waitUntil(() -> text(main, R.id.txt_dev_name).equals(did));
        click(main, R.id.btn_dev_info);
        DeviceInfoActivity info = follow(main, DeviceInfoActivity.class);
        waitUntil(() -> text(info, R.id.txt_device_name).equals(did));

        assertEquals("Home", text(info, R.id.txt_device_wifi));
        assertEquals("20%", text(info, R.id.txt_voltage));
        assertEquals(ORANGE, ((TextView) info.findViewById(R.id.txt_voltage)).getCurrentTextColor());
        assertEquals("0", text(info, R.id.txt_alarms_remained));
        assertTrue(text(info, R.id.txt_device_refresh_time).startsWith("今天 "));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_dinfo_users).getVisibility());
        assertEquals(other, ((ListView) info.findViewById(R.id.lv_users)).getAdapter().getItem(0));

        click(info, R.id.imgbtn_device_name);
        answerDialog("前门", AlertDialog.BUTTON_POSITIVE);
        // The rename is checked on the server through the stored device_name.
        waitUntil(() -> call("getdevicedetails.php?device_id=" + did).contains("\"device_name\":\"前门\""));

        shadowOf(info).clickMenuItem(R.id.action_unbind);
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        waitUntil(info::isFinishing);
        assertEquals("设备解绑成功", ShadowToast.getTextOfLatestToast());
        // After the admin unbinds the device, neither number has it.
        assertEquals("[]", call("getdevices.php?user_id=" + admin));
        assertEquals("[]", call("getdevices.php?user_id=" + other));
    }

    @Test
    public void theAdminAddsAndRemovesUsers() throws Exception {
        String did = bindDevice(signIn());
        DeviceInfoActivity info = openLoaded(did);
        ListView users = (ListView) info.findViewById(R.id.lv_users);
        String phone = String.format("1370000%04d", ++serial);

        click(info, R.id.imgbtn_users);
        // Five digits fail the mobile number check, so the format-error toast appears.
        answerDialog("12345", AlertDialog.BUTTON_POSITIVE);
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());

        click(info, R.id.imgbtn_users);
        answerDialog(phone, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> users.getAdapter().getCount() == 1);
        assertTrue(call("getdevicedetails.php?device_id=" + did).contains(phone));

        click(info, R.id.imgbtn_users);
        // Adding the same number a second time fails on the server, and the list keeps its single
        // row.
        answerDialog(phone, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, users.getAdapter().getCount());

        // A tap on a user asks for confirmation before the user is deleted.
        shadowOf(users).performItemClick(0);
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "用户删除成功".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> users.getAdapter().getCount() == 0);
        assertTrue(!call("getdevicedetails.php?device_id=" + did).contains(phone));
    }

    @Test
    public void serviceInfoShowsTheAlarmsBoughtForTheDevice() throws Exception {
        String did = bindDevice(signIn());
        DeviceInfoActivity info = openLoaded(did);
        click(info, R.id.imgbtn_calls_info);
        ServiceActivity service = follow(info, ServiceActivity.class);
        // With no service granted, the due day is today and no alarms remain.
        waitUntil(() -> text(service, R.id.txt_service_due_day).equals(day(0)));
        assertEquals("0", text(service, R.id.txt_service_remains));

        // Granting 50 alarms due in 30 days shows up in a new service screen opened from the same
        // info screen.
        server.grantService(did, 50, day(30));
        click(info, R.id.imgbtn_calls_info);
        ServiceActivity paid = follow(info, ServiceActivity.class);
        waitUntil(() -> text(paid, R.id.txt_service_due_day).equals(day(30)));
        assertEquals("50", text(paid, R.id.txt_service_remains));
    }

    @Test
    public void aPastDueDayLeavesNoAlarms() throws Exception {
        String did = bindDevice(signIn());
        // A due day that has already passed makes the remaining count 0 in orange, although 50
        // alarms were granted.
        server.grantService(did, 50, day(-1));
        DeviceInfoActivity info = openLoaded(did);
        assertEquals("0", text(info, R.id.txt_alarms_remained));
        assertEquals(ORANGE, ((TextView) info.findViewById(R.id.txt_alarms_remained)).getCurrentTextColor());

        ServiceActivity service = open(ServiceActivity.class, new Intent().putExtra("device_id", did));
        waitUntil(() -> text(service, R.id.txt_service_due_day).equals(day(-1)));
        assertEquals("0", text(service, R.id.txt_service_remains));
    }
}
