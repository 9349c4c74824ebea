package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import alarmstub.LockStub;

import com.zj.alarm.wifi.WifiAdmin;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiTest extends StandIns {
    private static final String RETRY = "与宝箱感应失败，返回重试一次，并请先按下宝箱设置键。";

    /** The phone knows the box's network; the user gives the home Wi-Fi, and the radio joins home, then the box. */
    private Wifi sendWifiToBox() {
        wifi().addNetwork(WifiAdmin.getInstance(app()).createWifiInfo("AI-THINKER_0A1B2C", "", 3, "wt"));
        Wifi screen = open(Wifi.class, new Intent());
        click(screen, R.id.btnWIFIOK);
        assertEquals(View.GONE, screen.findViewById(R.id.linearLSendWifiInfo).getVisibility());

        ((EditText) screen.findViewById(R.id.etSsid)).setText("HomeNet");
        ((EditText) screen.findViewById(R.id.etPass)).setText("secret");
        click(screen, R.id.btnWIFIOK);
        assertEquals("正在搜索wifi", text(screen, R.id.tvWifiPromote));
        joinWifi("HomeNet");
        joinWifi("AI-THINKER_0A1B2C");
        return screen;
    }

    @Test
    public void tellsTheBoxTheHomeWifi() throws Exception {
        lock = new LockStub("box", 6666, true);
        Wifi screen = sendWifiToBox();
        waitUntil(() -> text(screen, R.id.tvWifiPromote).equals("耶！WIFI的名称和密码已经告诉宝箱啦！"));
        assertEquals("HomeNet", lock.ssid);
        assertEquals("secret", lock.password);
        assertEquals("返回", text(screen, R.id.btnFinal));
        click(screen, R.id.btnFinal);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBoxThatTakesTheConnectionButNeverSaysALineAsksToRetry() throws Exception {
        try (ServerSocket silent = new ServerSocket(6666, 5, InetAddress.getByName("127.0.0.1"))) {
            Wifi screen = sendWifiToBox();
            waitUntil(() -> text(screen, R.id.tvWifiPromote).equals(RETRY));
        }
    }

    @Test
    public void aBoxThatAnswersButNeverBoxOkAsksToRetry() throws Exception {
        lock = new LockStub("LOCK0001", 6666, false);
        Wifi screen = sendWifiToBox();
        waitUntil(() -> text(screen, R.id.tvWifiPromote).equals(RETRY));
    }

    @Test
    public void aBoxThatDoesNotAnswerAsksToRetry() throws Exception {
        Wifi screen = sendWifiToBox();
        waitUntil(() -> text(screen, R.id.tvWifiPromote).equals(RETRY));
    }
}
