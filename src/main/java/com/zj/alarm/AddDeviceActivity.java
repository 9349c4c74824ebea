/*
 * Provisions a device onto the phone's WiFi network and registers it with a server. The user picks
 * a home SSID and password and presses the device's WiFi key. The app then finds an access point
 * named ESP_xxxxxx or AI-THINKER_xxxxxx, joins it, and sends the credentials over TCP. It reads
 * back a did, rejoins the home network and calls a bind URL. WTBroadcast callbacks post messages
 * to a single Handler, which drives each step from state shared in fields: esp_ssid,
 * did_to_be_added, is_esp_conn and mData. A watchdog thread posts a timeout once 30 s pass without
 * success.
 */
package com.zj.alarm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zj.alarm.wifi.WTBroadcast;
import com.zj.alarm.wifi.WifiAdmin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AddDeviceActivity extends ActionBarActivity implements
		WTBroadcast.EventHandler {
	/**
	 * Message codes used as Message.what for the handler below; m_nWTConnected, m_nPasswordSend
	 * and m_nPasswordSendFailed are not handled there.
	 */
	public final static int m_nWTSearchTimeOut = 0;
	public final static int m_nWTScanResult = 1;
	public final static int m_nWTOpen = 2;
	public final static int m_nWTConnectChange = 3;
	public final static int m_nBINDLOCK = 4;
	public final static int m_nCreateAPResult = 5;
	public final static int m_nWTConnected=6;
	public final static int m_nPasswordSend=7;
	public final static int m_nPasswordSendFailed=8;
	private WTSearchProcess m_wtSearchProcess;
	private WifiAdmin m_wiFiAdmin;
	private EditText etxt_wifi_pwd;
	private Button btn_wifi_cfg;
	private LinearLayout ll_reconn;
	private Button btn_wifi_conn;
	private ImageView iv_wifi_list;
	private TextView m_etSSID;
	private ListView lv_wifi;
	private MyAdapter mAdapter;
	private AlertDialog myDialog = null;
	private List<ScanResult> scan_results;
	ProgressDialog mypDialog;
	private String esp_ssid = "";
	private String wifi = "";
	private SharedPreferences.Editor sharedata;
	/**
	 * Watchdog for the join-and-exchange steps: once 30 s have passed since start(), it posts
	 * m_nWTSearchTimeOut on every 10 ms pass until stop() clears running.
	 */
	class WTSearchProcess implements Runnable {

		/**
		 * Volatile because the UI thread writes it and the worker thread polls it.
		 */
		public volatile boolean running = false;
		private Thread thread = null;
		private long startTime = 0;

		@Override
		public void run() {
			while (running) {
				if (System.currentTimeMillis() - startTime >= 30000) {
					Message msg = handler.obtainMessage(m_nWTSearchTimeOut);
					handler.sendMessage(msg);
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		}

		public void start() {
			// Stopping first keeps at most one watchdog thread alive and restarts the 30 s window.
			stop();
			thread = new Thread(this);
			running = true;
			startTime = System.currentTimeMillis();
			thread.start();
		}

		public void stop() {
			running = false;
			try {
				// join() waits for the loop to see running == false, which takes at most about one
				// 10 ms sleep.
				if (thread != null)
					thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
			startTime = 0;
		}
	}

	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private String TAG = "AddDeviceActivity";
	/**
	 * Set from the device's reply in talkToLockTask; a non-empty value means the device exchange
	 * succeeded and only binding remains.
	 */
	private String did_to_be_added = "";
	private String user_id = "";
	private int conn_change_cnt = 0;
	/**
	 * From the "act" intent extra; non-empty means only the device's WiFi credentials are being
	 * changed, so no server bind is done.
	 */
	private String act = "";
	/**
	 * Guards against starting a second socket exchange when several connect-change events arrive
	 * for the device AP.
	 */
	private boolean is_esp_conn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		act = getIntent().getStringExtra("act");
		if (act == null)
			act = "";
		user_id = Utils.queryData(getApplicationContext(), "user_id");

		m_wtSearchProcess = new WTSearchProcess();
		m_wiFiAdmin = WifiAdmin.getInstance(this);
		// finish() does not return early, so the rest of onCreate still runs when WiFi is off.
		if (!WIFICheck())
			finish();
		m_wiFiAdmin.startScan();
		
		SharedPreferences sp = getSharedPreferences("zj_wifi",Context.MODE_PRIVATE);
		sharedata = sp.edit();		
		m_etSSID = (TextView) findViewById(R.id.txt_wifi_name);
		WifiInfo localWifiInfo = m_wiFiAdmin.getWifiInfo();
		if (localWifiInfo != null && localWifiInfo.getSSID() != null)
			m_etSSID.setText(Utils.formatSSID(localWifiInfo.getSSID()));
		etxt_wifi_pwd = (EditText) findViewById(R.id.etxt_wifi_pwd);
		mypDialog = new ProgressDialog(this);
		// 设置进度条风格，风格为圆形，旋转的
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置ProgressDialog 的进度条是否不明确
		mypDialog.setIndeterminate(false);
		// 设置ProgressDialog 是否可以按退回按键取消
		mypDialog.setCancelable(true);
		mypDialog.setTitle("添加设备");

		btn_wifi_cfg = (Button) findViewById(R.id.btn_wifi_cfg);
		btn_wifi_cfg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_wiFiAdmin.startScan();
				AlertDialog.Builder tipbuilder = new AlertDialog.Builder(
						AddDeviceActivity.this);
				tipbuilder.setMessage("请先按下设备上的\"WIFI\"按键");
				tipbuilder.setTitle("添加设备");
				tipbuilder.setPositiveButton("完成",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								//查找设备的SSID
								esp_ssid = "";
								// Up to five passes over mData until esp_ssid holds a matching
								// name; each non-matching entry resets it to "" so a failed pass
								// leaves it empty.
								for (int i = 0; i < 5
										&& esp_ssid.indexOf("ESP_") < 0
										&& esp_ssid.indexOf("AI-THINKER_") < 0; i++) {
									for (Map<String, Object> m : mData) {
										esp_ssid = m.get("item_wifi_name")
												.toString();
										if (esp_ssid.indexOf("AI-THINKER_") == 0
												|| esp_ssid.indexOf("ESP_") == 0) {
											// The name must split on "_" into exactly two parts
											// with a six-character suffix, e.g. "ESP_1A2B3C"
											// matches while "ESP_1A2B" or "ESP_A_B" do not.
											if (esp_ssid.split("_").length == 2
													&& esp_ssid.split("_")[1]
															.length() == 6)
												break;
										}
										esp_ssid = "";
									}
								}
								Log.d(TAG, "esp_ssid = " + esp_ssid);
								if (esp_ssid.equals("")) {
									Toast.makeText(AddDeviceActivity.this,
											"设备wifi键按下了吗？再试一次", Toast.LENGTH_SHORT)
											.show();
								} else {
									// The 6 s delay gives the device time to bring up its AP
									// before the watchdog starts and the phone is asked to join
									// it.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											m_wtSearchProcess.start();
											// The device AP is configured with an empty password
											// and type 1 as WifiAdmin.createWifiInfo takes it; the
											// resulting connect change is handled under
											// m_nWTConnectChange.
											WifiConfiguration config = m_wiFiAdmin
													.createWifiInfo(
															esp_ssid,
															"",
															1,
															"wt");
											Log.d(TAG, "开始连接esp_ssid: " + esp_ssid);
											m_wiFiAdmin.addNetwork(config);
										}
									}, 6000);
									dialog.dismiss();
									mypDialog.setMessage("正在努力联系设备和服务器...");
									mypDialog.show();
								}
							}
						});
				tipbuilder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				tipbuilder.create().show();
			}
		});
		ll_reconn = (LinearLayout) findViewById(R.id.ll_reconn);

		btn_wifi_conn = (Button) findViewById(R.id.btn_wifi_conn);
		btn_wifi_conn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mypDialog.setMessage("重新上报服务器，请稍等...");
				mypDialog.show();
				Log.d(TAG, "开始绑定did：" + did_to_be_added);
				// Retries only the bind with the did already read; clearing esp_ssid keeps the
				// next connect change out of the device-AP branch.
				esp_ssid = "";
				Message msg = handler.obtainMessage(m_nBINDLOCK);
				handler.sendMessage(msg);
			}
		});

		iv_wifi_list = (ImageView) findViewById(R.id.iv_wifi_list);
		iv_wifi_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_wiFiAdmin.startScan();
				myDialog = new AlertDialog.Builder(AddDeviceActivity.this)
						.create();
				myDialog.show();
				// 一定要设置窗口的内容，不设置的话肯定会报错
				myDialog.getWindow().setContentView(R.layout.wifi_list);
				lv_wifi = (ListView) myDialog.getWindow().findViewById(
						R.id.lv_wifi);
				mAdapter = new MyAdapter(AddDeviceActivity.this);
				lv_wifi.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				lv_wifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Reads mData directly by position because MyAdapter.getItem returns null.
						m_etSSID.setText((String) mData.get(position).get(
								"item_wifi_name"));
						myDialog.dismiss();
					}
				});
				TextView tv_wifi_list_cur_wifi = (TextView) myDialog
						.getWindow().findViewById(R.id.txt_wifilist_current_wifi);
				tv_wifi_list_cur_wifi.setText(m_etSSID.getText().toString());
			}
		});

		// Registers for WTBroadcast callbacks; onDestroy removes this entry again.
		WTBroadcast.ehList.add(this);
	}

	private boolean WIFICheck() {
		boolean check_ok = false;
		if (m_wiFiAdmin.mWifiManager.isWifiEnabled()) {
			check_ok = true;
		} else
			Toast.makeText(this, "请打开手机WIFI", Toast.LENGTH_SHORT).show();
		return check_ok;
	}

	protected void onResume() {
		super.onResume();
		m_wiFiAdmin.startScan();
		// The reconnect row appears only after a did has been read, so the bind can be retried
		// without redoing the device exchange.
		if (did_to_be_added.length() > 0) {
			ll_reconn.setVisibility(View.VISIBLE);
		}else{
			ll_reconn.setVisibility(View.GONE);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		WTBroadcast.ehList.remove(this);
	}

	public void flashmData() {
		if (m_wiFiAdmin.mWifiManager.isWifiEnabled()) {
			// An empty scan leaves the previous mData and list untouched.
			scan_results = m_wiFiAdmin.mWifiManager.getScanResults();
			if (scan_results.size() == 0)
				Log.d(TAG, "No wifi scaned");
			else {

				mData.clear();
				// Keyed by SSID, so duplicate SSIDs collapse to the level of the last scan result
				// seen; calculateSignalLevel(level, 5) yields 0 to 4.
				Map<String, Integer> unsortedMap = new HashMap<String, Integer>();
				ValueComparator bvc = new ValueComparator(unsortedMap);
				TreeMap<String, Integer> sorted_map = new TreeMap<String, Integer>(
						bvc);
				for (ScanResult wifiinfo : scan_results) {
					unsortedMap
							.put(wifiinfo.SSID, WifiManager.calculateSignalLevel(wifiinfo.level, 5));
				}
				// The value comparator never returns 0, so no SSID is merged away and entries come
				// out strongest first; with A→3 and B→4 the list shows B then A.
				sorted_map.putAll(unsortedMap);
				for (Map.Entry<String, Integer> entry : sorted_map.entrySet()) {
					Integer wifi_level = entry.getValue();
					Map<String, Object> map = new HashMap<String, Object>();
					// Maps each level 0–4 to its wifi0–wifi4 icon resource id, which MyAdapter
					// casts back to Integer.
					switch (wifi_level) {
			/*         0： 没有信号
							1：非常弱的信号
							2：弱信号
							3：信号良好
							4：充分信号*/
					case 0:
						map.put("item_wifi_image", R.drawable.wifi0);
						break;
					case 1:
						map.put("item_wifi_image", R.drawable.wifi1);
						break;
					case 2:
						map.put("item_wifi_image", R.drawable.wifi2);
						break;
					case 3:
						map.put("item_wifi_image", R.drawable.wifi3);
						break;
					case 4:
						map.put("item_wifi_image", R.drawable.wifi4);
						break;
					}
					map.put("item_wifi_name", entry.getKey());
					mData.add(map);
				}
				// mAdapter exists only after the list dialog has been opened once.
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Orders SSIDs by descending signal level from base; both keys must be in base or unboxing the
	 * missing value throws.
	 */
	class ValueComparator implements Comparator<String> {
		Map<String, Integer> base;

		public ValueComparator(Map<String, Integer> base) {
			this.base = base;
		}

		// Note: this comparator imposes orderings that are inconsistent with
		// equals.
		public int compare(String a, String b) {
			// Ties return -1 regardless of argument order, so equal-level SSIDs keep no fixed
			// order among themselves.
			if (base.get(a) >= base.get(b)) {
				return -1;
			} else {
				return 1;
			} // returning 0 would merge keys
		}
	}

	/**
	 * These callbacks only post messages, so all state changes happen on the handler's thread.
	 */
	@Override
	public void scanResultsAvailable() {
		Message msg = handler.obtainMessage(m_nWTScanResult);
		handler.sendMessage(msg);
	}

	@Override
	public void handleConnectChange() {
		Message msg = handler.obtainMessage(m_nWTConnectChange);
		handler.sendMessage(msg);

	}

	@Override
	public void wifiStatusNotification() {
		// Only the enabled state is forwarded; m_nWTOpen currently does nothing in the handler.
		if (m_wiFiAdmin.mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			Message msg = handler.obtainMessage(m_nWTOpen);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created during activity construction, so it runs on the main thread and may touch views and
	 * dialogs.
	 */
	public Handler handler = new Handler() {
		WifiInfo wifiInfo;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case m_nWTScanResult:
				Log.d(TAG, "ScanResult");
				flashmData();
				break;
			case m_nWTOpen:
				break;

			case m_nWTConnectChange:
				int state = m_wiFiAdmin.mWifiManager.getWifiState();// 获取当前wifi状态
				Log.d(TAG, "m_nWTConnectChange: state = " + state);
				if (wifiInfo != null) {
					Log.d(TAG, "Current wifi is： " + wifiInfo.getSSID());
				}
				// wifiInfo keeps the previous snapshot until here, which the log line above uses.
				wifiInfo = m_wiFiAdmin.getWifiInfo();
				if (wifiInfo != null && m_wiFiAdmin.mWIFIStarted) {
					try {
						String ssid = Utils
								.formatSSID(wifiInfo.getSSID());
						if (ssid == null)
						{
							break;
						} else {
							String IP = Utils.intToIp(m_wiFiAdmin
									.getIPAddress());
							Log.d(TAG, "m_nWTConnectChange: 连上 ssid = " + ssid
									+ "; IP = " + IP);
							// Joined the device AP: stop the watchdog and start the socket
							// exchange once, until the task's finally block resets is_esp_conn.
							if (!esp_ssid.equals("")
									&& ssid.equals(esp_ssid)) {
								Log.d(TAG, "连接上lock AP. ssid: " + ssid);
								m_wtSearchProcess.stop();
								if (!is_esp_conn)
									new talkToLockTask().execute("");
								is_esp_conn = true;
							} else if (ssid.equals(m_etSSID.getText()
									.toString()) && did_to_be_added.length() > 0 && act.length()==0) {
								new BindLockTask().execute();
							}
						}
					} catch (java.lang.NullPointerException e) {
						e.printStackTrace();
						Toast.makeText(AddDeviceActivity.this, "网络异常",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case m_nBINDLOCK:
				// Restarts the 30 s window for rejoining the home network and binding.
				m_wtSearchProcess.start();
				int wifi_sec_type = 0;
				// Looks up the home SSID's security type in the latest scan; the last match wins
				// and 0 is kept if none matches.
				for (ScanResult scanResult : scan_results) {
					if (scanResult.SSID.equals(m_etSSID.getText().toString()))
						wifi_sec_type = WifiAdmin.getSecurity(scanResult);
				}
				WifiConfiguration config = m_wiFiAdmin.createWifiInfo(
						m_etSSID.getText().toString(), etxt_wifi_pwd.getText()
								.toString(), wifi_sec_type, "wt");
				m_wiFiAdmin.addNetwork(config);
				break;

			// The progress dialog stays open with the timeout message; nothing is retried.
			case m_nWTSearchTimeOut:
				m_wtSearchProcess.stop();
				mypDialog.setMessage("通讯超时，请确保密码正确，并返回重试");
				break;
			}

		}
	};

	// 连上设备热点后，把WIFI名称和密码发给设备，并读取设备的did
	private class talkToLockTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Log.i(TAG, "talkToLockTask-doInBackground() called");
			Socket socket = null;
			String ssid = m_etSSID.getText().toString();
			String pwd = etxt_wifi_pwd.getText().toString();
			// For SSID "Home" and password "1234" this sends "ssid{Home}pwd{1234}zjok".
			String zj_ap_info = "ssid{" + ssid + "}" + "pwd{" + pwd + "}zjok";

			try {
				socket = new Socket();
				socket.connect(
						new InetSocketAddress(System.getProperty("lock.host", "192.168.4.1"), 6666), 50000);
				socket.setSoTimeout(10000);
				// Only logged; a failed connect already threw an IOException.
				if (!socket.isConnected()) {
					Log.i(TAG, "连接Lock失败");
				} else {
					Log.i(TAG, "连接Lock成功");
				}
				OutputStream outputStream = socket.getOutputStream();
				InputStream inputStream = socket.getInputStream();
				BufferedReader buff = new BufferedReader(
						new InputStreamReader(inputStream));
				String lockRsp;
				// Up to ten rounds of send, read one line and sleep 1 s. A read that times out
				// throws SocketTimeoutException, an IOException, which ends all rounds at the
				// catch below.
				for (int tries = 0; tries < 10; tries++) {
					outputStream.write(zj_ap_info.getBytes());
					outputStream.flush();
					lockRsp = buff.readLine();
					if (lockRsp != null) {
						Log.d(TAG, "Lock said:" + lockRsp);
						// The did runs from after "did{" to the first "}", e.g. "did{ABC123} zj
						// ok" gives "ABC123" and counts as success.
						int start_idx = lockRsp.indexOf("did{");
						int end_idx = lockRsp.indexOf("}");
						if (start_idx >= 0 && end_idx > 0) {
							did_to_be_added = lockRsp.substring(start_idx + 4,
									end_idx);
						}
						Log.d(TAG, "did:" + did_to_be_added);
						if (lockRsp.indexOf("zj ok") > -1
								&& did_to_be_added.length() > 0) {
							result = "done";
							Log.d(TAG, "result:"+result);
							break;
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.d(TAG, "sleep exception");
						break;
					}
					Log.d(TAG, "No rsp from box");
				}
				buff.close();
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (socket != null) {
						socket.close();
						Log.d(TAG, "socket is closed");
						// Cleared here so a later connect to the device AP can start a new
						// exchange.
						is_esp_conn = false;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "talkToLockTask-onPostExecute(Result " + result
					+ ") called");
			// Any failure, including an IOException, leaves result empty and falls to the toast
			// branch with the dialog still showing.
			if (result.equals("done") && did_to_be_added.length() > 0) {
				if(act.length()>0)
				{//修改WIFI名称和密码后，直接连回去
					mypDialog.dismiss();
					Toast.makeText(getApplicationContext(), "WIFI密码设置成功", Toast.LENGTH_SHORT).show();					
					// Defaults to 3 if the home SSID is not in the scan results.
					int wifi_sec_type = 3;
					for (ScanResult scanResult : scan_results) {
						if (scanResult.SSID.equals(m_etSSID.getText().toString()))
							wifi_sec_type = WifiAdmin.getSecurity(scanResult);
					}
					WifiConfiguration tmp_config = m_wiFiAdmin.createWifiInfo(
							m_etSSID.getText().toString(), etxt_wifi_pwd.getText()
									.toString(), wifi_sec_type, "wt");
					m_wiFiAdmin.addNetwork(tmp_config);
					finish();
				}else
				{
					mypDialog.setMessage("WIFI密码设置成功,开始上报服务器...");
					Log.d(TAG, "与设备通讯成功！获取did：" + did_to_be_added);
					// Clearing esp_ssid sends the next connect change to the bind branch, so
					// rejoining home via m_nBINDLOCK ends in BindLockTask.
					esp_ssid = "";
					Message msg = handler
							.obtainMessage(m_nBINDLOCK);
					handler.sendMessage(msg);
				}
			} else {
				Log.d(TAG, "WIFI的名称和密码发布失败");
				Toast.makeText(AddDeviceActivity.this, "设备与手机通讯异常，再试一次", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Reports the did, user id and home SSID to the server; only a trimmed reply of exactly "zjok"
	 * finishes the activity.
	 */
	private class BindLockTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Each value is URI-encoded, so SSIDs with spaces or symbols stay inside their
			// parameter.
			String url = "http://alarm-server.example/pub/binddevice.php?device_id="
					+ Uri.encode(did_to_be_added) + "&user_id=" + Uri.encode(user_id) + "&wifi="
					+ Uri.encode(m_etSSID.getText().toString());
			Log.d(TAG, "Visit: " + url);
			try {
				// Any exception, including from the 500 ms sleep or the request, leaves result as
				// "".
				Thread.sleep(500);
				result = Utils.visitUrl(url);
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
			return result.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "BindLockTask:onPostExecute(result =" + result
					+ ") called");
			// Any other reply does nothing here; the watchdog keeps running and later shows the
			// timeout message.
			if (result.equals("zjok")) {
				m_wtSearchProcess.stop();
				mypDialog.setMessage("设备添加成功!");
				Toast.makeText(getApplicationContext(), "设备添加成功",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("did", did_to_be_added);
				// The caller receives the new did as the "did" extra with RESULT_OK.
				AddDeviceActivity.this.setResult(RESULT_OK, intent);
				if (mypDialog != null)
					mypDialog.dismiss();
				finish();
			}
		}

	}

	/**
	 * Binds mData to the WiFi list dialog; getItem and getItemId carry no data, so callers index
	 * mData themselves.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses recycled rows through the ViewHolder kept in the view's tag, avoiding
			// repeated findViewById calls.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.wifi_list_items, null);

				holder.wifi_image = (ImageView) convertView
						.findViewById(R.id.item_wifi_image);
				holder.wifi_name = (TextView) convertView
						.findViewById(R.id.item_wifi_name);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			holder.wifi_image.setBackgroundResource((Integer) mData
					.get(position).get("item_wifi_image"));
			holder.wifi_name.setText((String) mData.get(position).get(
					"item_wifi_name"));

			return convertView;
		}

		public final class ViewHolder {
			public ImageView wifi_image;
			public TextView wifi_name;
		}
	}

}
