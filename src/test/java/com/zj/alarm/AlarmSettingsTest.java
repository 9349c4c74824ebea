/*
 * Drives the alarm-setting screens under Robolectric. Records and settings are seeded through the
 * server's PHP endpoints with the inherited call helper. The screens are opened from MainActivity,
 * or directly with user_id, device_id and vid extras, and the results are read back from the lists
 * and from the server. A saved setting appears only after the summary or overview controller is
 * paused and resumed, so tests keep the controller. End hours after midnight are stored with 24
 * added.
 */
package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest extends StandIns {

    /**
     * Takes the intent that the from activity last started, checks that it targets screen, and
     * builds that screen from the same intent. It returns the controller, so a test can later
     * pause and resume the screen. If nothing was started, the intent is null and the component
     * lookup throws.
     */
    private static <T extends android.app.Activity> ActivityController<T> started(android.app.Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static Object row(android.app.Activity a, int list, int position) {
        return ((ListView) a.findViewById(list)).getAdapter().getItem(position);
    }

    private static int rows(android.app.Activity a, int list) {
        return ((ListView) a.findViewById(list)).getAdapter().getCount();
    }

    /**
     * Both pickers get whole hours with the minutes forced to 0, so the expected labels and stored
     * times end in :00. An end hour below the start hour means the range runs into the next day.
     */
    private static void setRange(AlarmDefActivity def, int start, int end) {
        ((TimePicker) def.findViewById(R.id.timePicker_start)).setCurrentHour(start);
        ((TimePicker) def.findViewById(R.id.timePicker_start)).setCurrentMinute(0);
        ((TimePicker) def.findViewById(R.id.timePicker_end)).setCurrentHour(end);
        ((TimePicker) def.findViewById(R.id.timePicker_end)).setCurrentMinute(0);
    }

    private static void check(AlarmDefActivity def, int box, boolean on) {
        ((CheckBox) def.findViewById(box)).setChecked(on);
    }

    /**
     * Creates a setting on the server without the UI. Values are joined into the query as given,
     * so times are passed in their stored form (for example 30:00 for 06:00 the next day) and ways
     * as a comma list.
     */
    private static String setting(String user, String did, String type, String start, String end, String way) throws Exception {
        return call("putalarmsetting.php?uid=" + user + "&did=" + did + "&atp=" + type + "&stime=" + start
                + "&etime=" + end + "&way=" + way);
    }

    @Test
    public void oneAlarmTypeShowsItsRecordsAndANewOvernightSetting() throws Exception {
        String user = signIn();
        String did = bindDevice(user);
        call("report.php?device_id=" + did + "&alarm_type=3");
        MainActivity main = open(MainActivity.class, new Intent());
        waitUntil(() -> text(main, R.id.txt_dev_name).equals(did));
        click(main, R.id.txt_opendoor_alarm);
        ActivityController<AlarmIndSumActivity> sum = started(main, AlarmIndSumActivity.class);
        AlarmIndSumActivity screen = sum.get();
        assertEquals("报警设置 -- 开关门", text(screen, R.id.tv_alarm_ind_sum));
        waitUntil(() -> rows(screen, R.id.lv_alarm_rec) == 1);
        assertTrue(row(screen, R.id.lv_alarm_rec, 0).toString().startsWith("开门提醒 今天 "));

        click(screen, R.id.imgbtn_alarm_setting);
        AlarmDefActivity def = follow(screen, AlarmDefActivity.class);
        setRange(def, 22, 6);
        // The end hour 6 is below the start hour 22, so the label marks the end as falling on the
        // next day.
        assertEquals("22:00  -  次日06:00", text(def, R.id.txt_timepicker));
        check(def, R.id.cb_way_call, true);
        check(def, R.id.cb_way_sms, true);
        click(def, R.id.btn_adef_ok);
        waitUntil(def::isFinishing);

        // The test relies on this pause and resume cycle to make the summary list reload the saved
        // setting.
        sum.pause().resume();
        waitUntil(() -> rows(screen, R.id.lv_alarm_setting) == 1);
        // The end is stored as 6 + 24 = 30, which gives 30:00, and the two ways are joined by a
        // plus sign.
        assertEquals("22:00--30:00电话+短信", row(screen, R.id.lv_alarm_setting, 0));
    }

    @Test
    public void lockAlarmsCannotBeGivenSettings() {
        // Only the vid extra is given, here the id of the picklock label. For that type the
        // settings button is hidden, so no user or device is needed.
        AlarmIndSumActivity sum = open(AlarmIndSumActivity.class, new Intent().putExtra("vid", R.id.txt_picklock_alarm2));
        assertEquals("报警设置 -- 撬锁报警", text(sum, R.id.tv_alarm_ind_sum));
        assertEquals(View.GONE, sum.findViewById(R.id.imgbtn_alarm_setting).getVisibility());
    }

    @Test
    public void aSettingIsEditedThenRemoved() throws Exception {
        String user = signIn();
        String did = bindDevice(user);
        setting(user, did, "3", "22:00", "30:00", "call,sms");
        ActivityController<AlarmIndSumActivity> sum = Robolectric.buildActivity(AlarmIndSumActivity.class,
                new Intent().putExtra("user_id", user).putExtra("device_id", did)
                        .putExtra("vid", R.id.txt_opendoor_alarm)).setup();
        AlarmIndSumActivity screen = sum.get();
        waitUntil(() -> rows(screen, R.id.lv_alarm_setting) == 1);

        ListView settings = (ListView) screen.findViewById(R.id.lv_alarm_setting);
        shadowOf(settings).performItemClick(0);
        AlarmDefActivity def = follow(screen, AlarmDefActivity.class);
        waitUntil(() -> text(def, R.id.txt_timepicker).equals("22:00  -  次日06:00"));
        assertTrue(((CheckBox) def.findViewById(R.id.cb_way_sms)).isChecked());
        // Moving the end to 7 stores 7 + 24 = 31, and swapping sms for msg changes the way text,
        // as the row checked below shows.
        setRange(def, 22, 7);
        check(def, R.id.cb_way_sms, false);
        check(def, R.id.cb_way_msg, true);
        click(def, R.id.btn_adef_ok);
        waitUntil(def::isFinishing);
        sum.pause().resume();
        waitUntil(() -> "22:00--31:00电话+消息".equals(row(screen, R.id.lv_alarm_setting, 0)));

        // The long-click listener is called directly with a null view and position 0, and the
        // confirmation dialog it opens is then accepted.
        settings.getOnItemLongClickListener().onItemLongClick(settings, null, 0, 0);
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> rows(screen, R.id.lv_alarm_setting) == 0);
        // The atp=0 query is the same one that returns this user's type-3 setting in the next
        // test, and it now answers an empty array.
        assertEquals("[]", call("getalarmsetting.php?uid=" + user + "&did=" + did + "&atp=0"));
    }

    @Test
    public void aSettingRemovedElsewhereLeavesBothListsOnResume() throws Exception {
        String user = signIn();
        String did = bindDevice(user);
        setting(user, did, "3", "22:00", "30:00", "call");
        String id = new JSONArray(call("getalarmsetting.php?uid=" + user + "&did=" + did + "&atp=0")).getJSONObject(0).getString("id");
        Intent intent = new Intent().putExtra("user_id", user).putExtra("device_id", did).putExtra("vid", R.id.txt_opendoor_alarm);
        ActivityController<AlarmIndSumActivity> sum = Robolectric.buildActivity(AlarmIndSumActivity.class, intent).setup();
        ActivityController<AlarmOverview> overview = Robolectric.buildActivity(AlarmOverview.class, intent).setup();
        waitUntil(() -> rows(sum.get(), R.id.lv_alarm_setting) == 1 && rows(overview.get(), R.id.lv_setting) == 1);

        // act=0 on the update endpoint removes the setting behind the app's back, and the endpoint
        // acknowledges with zjok.
        assertEquals("zjok", call("updatealarmsetting.php?id=" + id + "&act=0"));
        sum.pause().resume();
        overview.pause().resume();
        waitUntil(() -> rows(sum.get(), R.id.lv_alarm_setting) == 0 && rows(overview.get(), R.id.lv_setting) == 0);
    }

    @Test
    public void overviewListsEverySettingAndAddsAChosenType() throws Exception {
        String user = signIn();
        String did = bindDevice(user);
        setting(user, did, "3", "22:00", "30:00", "call,sms");
        MainActivity main = open(MainActivity.class, new Intent());
        waitUntil(() -> text(main, R.id.txt_dev_name).equals(did));
        click(main, R.id.btn_dev_alarm);
        ActivityController<AlarmOverview> overview = started(main, AlarmOverview.class);
        AlarmOverview screen = overview.get();
        waitUntil(() -> rows(screen, R.id.lv_setting) == 1);
        // The overview row shows the type name, the range with the next-day end written out
        // instead of 30:00, and the ways.
        assertEquals("开门提醒    22:00--次日06:00 电话+短信", row(screen, R.id.lv_setting, 0));

        click(screen, R.id.imgbtn_add_setting);
        AlarmDefActivity def = follow(screen, AlarmDefActivity.class);
        assertEquals(View.VISIBLE, def.findViewById(R.id.rg_alarm_type).getVisibility());
        click(def, R.id.rb_oldman);
        setRange(def, 8, 8);
        // Equal start and end hours, 8 and 8, are labelled as the whole day.
        assertEquals("全天", text(def, R.id.txt_timepicker));
        check(def, R.id.cb_way_msg, true);
        click(def, R.id.btn_adef_ok);
        waitUntil(def::isFinishing);
        overview.pause().resume();
        waitUntil(() -> rows(screen, R.id.lv_setting) == 2);
        assertEquals("关爱老人  全天  消息", row(screen, R.id.lv_setting, 1));
    }

    @Test
    public void aSettingTheServerDoesNotKeepIsReported() throws Exception {
        // idx 999999 names a setting the server does not keep, so the update fails, the failure
        // toast appears and the editor stays open.
        AlarmDefActivity def = open(AlarmDefActivity.class, new Intent().putExtra("idx", "999999").putExtra("atp", "3"));
        click(def, R.id.btn_adef_ok);
        waitUntil(() -> "数据库更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!def.isFinishing());
    }
}
