package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zj.alarm.wifi.WTBroadcast;

import alarmstub.AlarmServer;
import alarmstub.LockStub;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Starts the backend stand-in once, points the app at it and at a lock on this machine, and plays the host's part. */
public abstract class StandIns {
    static AlarmServer server;
    static int serial = 0;
    LockStub lock;

    @Before
    public void reachStandIns() throws Exception {
        if (server == null)
            server = new AlarmServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("lock.host", "127.0.0.1");
    }

    /** The test's screens are gone: they no longer hear Wi-Fi broadcasts, and its lock stops. */
    @After
    public void closeScreensAndLock() throws Exception {
        WTBroadcast.ehList.clear();
        if (lock != null)
            lock.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A backend call as another party (the lock, or another phone) makes it. */
    static String call(String query) throws Exception {
        return Utils.visitUrl("http://www.alarm-server.example/pub/" + query).trim();
    }

    static String signIn() {
        String phone = String.format("1390000%04d", ++serial);
        Utils.storeData(app(), "user_id", phone);
        return phone;
    }

    static String bindDevice(String user) throws Exception {
        String did = "LOCK" + (++serial);
        assertEquals("zjok", call("binddevice.php?device_id=" + did + "&user_id=" + user + "&wifi=Home"));
        return did;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that the user's click in {@code from} started. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's text field (if any) and presses its button. */
    static void answerDialog(String input, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        if (input != null)
            ((EditText) view).setText(input);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** The radio joins {@code ssid} and the system tells the app. */
    static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
