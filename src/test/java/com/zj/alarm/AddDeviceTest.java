package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import alarmstub.LockStub;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest extends StandIns {
    static final String LOCK_AP = "ESP_A1B2C3";

    /** At home, the scan sees the home network and (when its Wi-Fi key was pressed) the lock's hotspot. */
    private AddDeviceActivity openAtHome(Intent intent, boolean lockHotspot) {
        joinWifi("HomeNet");
        ScanResult home = ShadowScanResult.newInstance("HomeNet", "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2412);
        ScanResult ap = ShadowScanResult.newInstance(LOCK_AP, "00:00:00:00:00:02", "[ESS]", -80, 2412);
        shadowOf(wifi()).setScanResults(lockHotspot ? Arrays.asList(ap, home) : Arrays.asList(home));
        AddDeviceActivity add = open(AddDeviceActivity.class, intent);
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.etxt_wifi_pwd)).setText("secret");
        click(add, R.id.btn_wifi_cfg);
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        return add;
    }

    /** Six seconds on, the phone joins the lock's hotspot, and the talk to the lock starts. */
    private void joinLockHotspot() throws Exception {
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(configured(LOCK_AP));
        joinWifi(LOCK_AP);
    }

    private static boolean configured(String ssid) {
        for (WifiConfiguration c : wifi().getConfiguredNetworks())
            if (c.SSID.equals("\"" + ssid + "\""))
                return true;
        return false;
    }

    @Test
    public void addsTheLockOnItsHotspotAndBindsItOnceBackHome() throws Exception {
        String user = signIn();
        lock = new LockStub("LOCKNEW" + (++serial), 6666, false);
        MainActivity main = open(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AddDeviceActivity add = openAtHome(request, true);

        joinLockHotspot();
        waitUntil(() -> configured("HomeNet"));
        assertEquals("HomeNet", lock.ssid);
        assertEquals("secret", lock.password);

        joinWifi("HomeNet");
        waitUntil(add::isFinishing);
        assertEquals("设备添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        String did = result.getStringExtra("did");
        assertTrue(call("getdevicedetails.php?device_id=" + did).contains("\"user_id\":\"" + user + "\",\"role\":\"1\""));

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        waitUntil(() -> text(main, R.id.txt_dev_name).equals(did));
    }

    @Test
    public void wifiListPicksTheHomeNetwork() {
        AddDeviceActivity add = openAtHome(new Intent(), true);
        click(add, R.id.iv_wifi_list);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView networks = (ListView) list.getWindow().findViewById(R.id.lv_wifi);
        assertEquals(2, networks.getAdapter().getCount());
        View row = networks.getAdapter().getView(0, null, networks);
        String name = ((TextView) row.findViewById(R.id.item_wifi_name)).getText().toString();
        shadowOf(networks).performItemClick(0);
        assertEquals(name, text(add, R.id.txt_wifi_name));
        assertFalse(list.isShowing());
    }

    @Test
    public void noLockHotspotInTheScanAsksToPressTheWifiKey() {
        openAtHome(new Intent(), false);
        assertEquals("设备wifi键按下了吗？再试一次", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLockThatDoesNotAnswerIsReported() throws Exception {
        openAtHome(new Intent(), true);
        joinLockHotspot();
        waitUntil(() -> "设备与手机通讯异常，再试一次".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resendsTheWifiToABoundLockFromItsDetails() throws Exception {
        String did = bindDevice(signIn());
        lock = new LockStub(did, 6666, false);
        DeviceInfoActivity info = open(DeviceInfoActivity.class, new Intent().putExtra("device_id", did));
        click(info, R.id.imgbtn_conf_wifi);
        Intent request = shadowOf(info).getNextStartedActivity();
        assertEquals("reconfWIFI", request.getStringExtra("act"));
        AddDeviceActivity add = openAtHome(request, true);

        joinLockHotspot();
        waitUntil(add::isFinishing);
        assertEquals("WIFI密码设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("secret", lock.password);
        assertTrue(configured("HomeNet"));
    }
}
