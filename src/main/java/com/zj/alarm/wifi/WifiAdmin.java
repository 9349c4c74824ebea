package com.zj.alarm.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 手机 WIFI 的管理：扫描、加入网络、断开、热点
 */
public class WifiAdmin {
	private static final String TAG = "WifiAdmin";
	private static WifiAdmin instance;

	public WifiManager mWifiManager;
	public boolean mWIFIStarted = false;	// 已经要求加入某个网络
	private Context mContext;

	private WifiAdmin(Context context) {
		mContext = context;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized WifiAdmin getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.mContext != appContext)
			instance = new WifiAdmin(appContext);
		return instance;
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public WifiInfo getWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	public int getIPAddress() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? 0 : info.getIpAddress();
	}

	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}

	/**
	 * type: 1 无密码, 2 WEP, 3 WPA
	 */
	public WifiConfiguration createWifiInfo(String ssid, String password, int type, String tag) {
		Log.d(TAG, "createWifiInfo(" + ssid + ", type " + type + ", " + tag + ")");
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == 2) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (type == 3) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}

	public static int getSecurity(ScanResult result) {
		if (result.capabilities.contains("WEP"))
			return 2;
		if (result.capabilities.contains("PSK") || result.capabilities.contains("EAP"))
			return 3;
		return 1;
	}

	// 加入并连接网络
	public boolean addNetwork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		boolean ok = mWifiManager.enableNetwork(netId, true);
		mWIFIStarted = true;
		Log.d(TAG, "addNetwork " + config.SSID + ": " + netId + ", " + ok);
		return ok;
	}

	public void disconnectWifi(int netId) {
		mWifiManager.disableNetwork(netId);
		mWifiManager.disconnect();
	}

	public boolean createWiFiAP(WifiConfiguration config, boolean enabled) {
		try {
			Method method = mWifiManager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(mWifiManager, config, enabled);
		} catch (Exception e) {
			Log.d(TAG, "createWiFiAP: " + e);
			return false;
		}
	}
}
