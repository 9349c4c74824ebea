/*
 * Covers the alarm history screen and the push receiver that leads to it. Records reported to the
 * server appear in the list, and a window focus change reloads them. A clicked push notification
 * opens the history of the device named in its custom JSON. The register result decides whether a
 * push token is kept.
 */
package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends StandIns {

    @Test
    public void showsTheDoorRecordsNewestFirstAndRefreshes() throws Exception {
        String did = bindDevice(signIn());
        call("report.php?device_id=" + did + "&alarm_type=1");
        call("report.php?device_id=" + did + "&alarm_type=4");
        MainActivity main = open(MainActivity.class, new Intent());
        waitUntil(() -> text(main, R.id.txt_dev_name).equals(did));
        click(main, R.id.txt_dev_name);
        History history = follow(main, History.class);
        assertEquals(did, text(history, R.id.txt_dname));
        ListView list = (ListView) history.findViewById(R.id.list_view);
        // the list shows its own header and footer around the records
        waitUntil(() -> list.getAdapter().getCount() == 4);
        // The first record carries the today label, and the second record, from the same day,
        // leaves its date blank.
        assertEquals("今天", text(list.getAdapter().getView(1, null, list), R.id.txt_rec_date));
        assertEquals("", text(list.getAdapter().getView(2, null, list), R.id.txt_rec_date));

        call("report.php?device_id=" + did + "&alarm_type=2");
        // Regaining focus is what should pick up the third record. The main looper is idled for
        // 500 ms so that work posted with a delay gets to run.
        history.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitUntil(() -> list.getAdapter().getCount() == 5);

        // Back leads to MainActivity. Its intent is looked up on the application, not on the
        // history screen.
        history.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClickedAlarmNotificationOpensTheDevicesHistoryWithItsMessageAndAClearedOneNothing() throws Exception {
        String did = bindDevice(signIn());
        String custom = "{\"device_id\":\"" + did + "\",\"device_name\":\"前门\"}";
        // With action value 2 nothing is started. The next call, with 0, opens History for the
        // device_id in the custom JSON.
        new XGMessageReceiver().onNotifactionClickedResult(app(), new XGPushClickedResult(2, "撬锁报警", "前门有人撬锁", custom));
        assertNull(shadowOf(app()).getNextStartedActivity());

        new XGMessageReceiver().onNotifactionClickedResult(app(), new XGPushClickedResult(0, "撬锁报警", "前门有人撬锁", custom));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(History.class.getName(), intent.getComponent().getClassName());
        assertEquals(did, intent.getStringExtra("device_id"));
        History history = open(History.class, intent);
        // The name comes from the custom JSON, and the notification's content is shown in a
        // dialog.
        assertEquals("前门", text(history, R.id.txt_dname));
        assertEquals("前门有人撬锁", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theRegisterResultKeepsThePushToken() {
        XGMessageReceiver receiver = new XGMessageReceiver();
        // Result code 0 stores the token and sets the bound flag.
        receiver.onRegisterResult(app(), 0, new XGPushRegisterResult("token-1"));
        assertEquals("token-1", Utils.queryData(app(), "xg_token"));
        assertTrue(Utils.is_xg_binded);

        // A non-zero code, here 10004, empties the stored token and clears the flag.
        receiver.onRegisterResult(app(), 10004, new XGPushRegisterResult(null));
        assertEquals("", Utils.queryData(app(), "xg_token"));
        assertTrue(!Utils.is_xg_binded);
    }
}
