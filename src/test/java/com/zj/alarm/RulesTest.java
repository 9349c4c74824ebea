/*
 * Checks helpers in Utils and WifiAdmin under Robolectric, without any server. It covers day
 * differences, the today and yesterday labels, the mobile number format, SSID quote stripping, and
 * how a scan result's capabilities map to a security type and a WifiConfiguration.
 */
package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.zj.alarm.wifi.WifiAdmin;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The same day helper as in DeviceInfoTest: today plus whole days, formatted as yyyy-MM-dd.
     */
    private static String day(int fromToday) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    @Test
    public void daysAreCountedFromTheSecondDateToTheFirst() {
        assertEquals(0, Utils.betweenDates(day(0), day(0)));
        assertEquals(1, Utils.betweenDates(day(0), day(-1)));
        assertEquals(2, Utils.betweenDates(day(0), day(-2)));
        assertEquals(-1, Utils.betweenDates(day(-1), day(0)));
        // The result is the first date minus the second, in days, so a full year without a leap
        // day gives 365.
        assertEquals(365, Utils.betweenDates("2026-03-01", "2025-03-01"));
    }

    @Test
    public void todayAndYesterdayAreNamed() {
        assertEquals("今天 08:05:00", Utils.dateToToYesday(day(0) + " 08:05:00"));
        assertEquals("昨天 23:59:59", Utils.dateToToYesday(day(-1) + " 23:59:59"));
        // Only today and yesterday are renamed. The day before yesterday and tomorrow keep their
        // dates.
        assertEquals(day(-2) + " 12:00:00", Utils.dateToToYesday(day(-2) + " 12:00:00"));
        assertEquals(day(1) + " 12:00:00", Utils.dateToToYesday(day(1) + " 12:00:00"));
    }

    @Test
    public void mobileNumbersHaveElevenDigitsStartingWithOne() {
        assertTrue(Utils.isMobileNum("13912345678"));
        assertFalse(Utils.isMobileNum("1391234567"));
        assertFalse(Utils.isMobileNum("139123456789"));
        assertFalse(Utils.isMobileNum("23912345678"));
        // A valid number has exactly eleven digits and starts with 1. Ten or twelve digits, a
        // leading 2 or a letter all fail.
        assertFalse(Utils.isMobileNum("1391234567a"));
    }

    @Test
    public void ssidsLoseAndroidsQuotes() {
        assertEquals("HomeNet", Utils.formatSSID("\"HomeNet\""));
        assertEquals("HomeNet", Utils.formatSSID("HomeNet"));
        // Null and the unknown-SSID placeholder both give null.
        assertNull(Utils.formatSSID(null));
        assertNull(Utils.formatSSID("<unknown ssid>"));
    }

    @Test
    public void networksAreConfiguredForTheirSecurity() {
        // WPA capabilities map to 3, WEP to 2, and no security to 1.
        assertEquals(3, WifiAdmin.getSecurity(ShadowScanResult.newInstance("a", "b", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        assertEquals(2, WifiAdmin.getSecurity(ShadowScanResult.newInstance("a", "b", "[WEP][ESS]", -50, 2412)));
        assertEquals(1, WifiAdmin.getSecurity(ShadowScanResult.newInstance("a", "b", "[ESS]", -50, 2412)));

        WifiAdmin admin = WifiAdmin.getInstance(RuntimeEnvironment.getApplication());
        // The SSID and key are wrapped in double quotes. Type 3 enables WPA_PSK, type 2 puts the
        // key in the first WEP slot, and type 1 uses no key management and leaves the pre-shared
        // key null.
        WifiConfiguration wpa = admin.createWifiInfo("HomeNet", "secret", 3, "wt");
        assertEquals("\"HomeNet\"", wpa.SSID);
        assertEquals("\"secret\"", wpa.preSharedKey);
        assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        WifiConfiguration wep = admin.createWifiInfo("Old", "12345", 2, "wt");
        assertEquals("\"12345\"", wep.wepKeys[0]);
        WifiConfiguration open = admin.createWifiInfo("ESP_A1B2C3", "", 1, "wt");
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(open.preSharedKey);
    }
}
