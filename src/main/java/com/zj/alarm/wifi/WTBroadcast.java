package com.zj.alarm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * 系统的 WIFI 广播：扫描结果、WIFI 开关、网络连接变化，转给 ehList 里的每个界面
 */
public class WTBroadcast extends BroadcastReceiver {
	public static ArrayList<EventHandler> ehList = new ArrayList<EventHandler>();

	public interface EventHandler {
		void scanResultsAvailable();

		void wifiStatusNotification();

		void handleConnectChange();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		for (EventHandler handler : new ArrayList<EventHandler>(ehList)) {
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
				handler.scanResultsAvailable();
			else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
				handler.wifiStatusNotification();
			else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
				handler.handleConnectChange();
		}
	}
}
