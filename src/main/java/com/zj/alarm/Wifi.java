/*
 * Walks the user through handing Wi-Fi credentials to a device. The typed SSID and password are
 * saved to the "zj_wifi" preferences, and the phone joins that network to check the password. It
 * then joins a configured device network whose SSID is shaped like ESP_ plus six characters and
 * sends the credentials to it over TCP. WTBroadcast callbacks post message codes to handler, which
 * runs on the main thread and picks each next step from the SSID the phone is connected to.
 * WTSearchProcess posts a timeout 30 seconds after each connect step starts, and talkToBoxTask
 * does the socket exchange and sets wifi_state, which the final button reads.
 */
package com.zj.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zj.alarm.wifi.WTBroadcast;
import com.zj.alarm.wifi.WifiAdmin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * Adds itself to WTBroadcast.ehList at the end of initView and removes itself in onDestroy; its
 * EventHandler callbacks do no UI work themselves and only post to handler.
 */
public class Wifi extends Activity implements WTBroadcast.EventHandler {
    public static final String PACKAGE_NAME = "com.way.wifi";

    public static final String FIRST_OPEN_KEY = "version";

    /**
     * Message codes for handler; m_nWTSearchTimeOut, m_nPasswordSend and m_nPasswordSendFailed are
     * also stored in wifi_state to record how the last attempt ended.
     */
    public static final int m_nWTSearchTimeOut = 0;

    public static final int m_nWTScanResult = 1;

    public static final int m_nWTOpen = 2;

    public static final int m_nWTConnectResult = 3;

    public static final int m_nCreateAP = 4;

    public static final int m_nCreateAPResult = 5;

    public static final int m_nWTConnected = 6;

    public static final int m_nPasswordSend = 7;

    public static final int m_nPasswordSendFailed = 8;

    private SharedPreferences.Editor sharedata;

    private WTSearchProcess m_wtSearchProcess;

    private WifiAdmin m_wiFiAdmin;

    private EditText m_etSSID;

    private EditText m_etPass;

    private TextView m_textVPrompt;

    private ProgressBar m_progBarWifi;

    private Button m_btnOK;

    private Button m_btnCancle;

    private LinearLayout m_LinearLSendWifiInfo;

    private LinearLayout m_LinearLGetWifiInfo;

    private Button m_btnFinal;

    private ServerSocket serverSocket = null;

    private Socket sessionSocket = null;

    private String TAG = Wifi.class.getSimpleName();

    private int dbgcnt = 0;
    
    /**
     * Stays -1 until a timeout or the socket task records an outcome; the final button finishes
     * setup only when this equals m_nPasswordSend.
     */
    private int wifi_state = -1;

    private View textEntryView;

    /**
     * Returns the current Wi-Fi IP address as its raw integer value.
     */
    public String GetIpAddress() {
        // The result is the decimal text of the int, not dotted notation, so it can be negative
        // when the highest bit is set.
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return String.valueOf(ipAddress);
    }

    public boolean getWifiApState() {
        boolean bRet = false;
        try {
            WifiManager wifi = (WifiManager) this.getSystemService(WIFI_SERVICE);
            // getWifiApState is looked up by reflection; if the method is missing or the call
            // fails, the empty catch leaves bRet false.
            Method method = wifi.getClass().getMethod("getWifiApState");
            int tmp = (Integer) method.invoke(wifi);
            // True only when the reported value is 3 or 13; any other value gives false.
            bRet = (3 == tmp || 13 == tmp);
        } catch (Exception e) {
        }
        return bRet;
    }

    public boolean isWifiConnect() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only the Wi-Fi network type, so a mobile-data connection alone returns false.
        if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi);

        // initiative m_wtSearchProcess
        m_wtSearchProcess = new WTSearchProcess();

        // initiative WIFI manager
        m_wiFiAdmin = WifiAdmin.getInstance(this);

        // The editor is kept for the OK button, which writes the same "zj_wifi" keys that initView
        // reads back.
        sharedata = getSharedPreferences("zj_wifi", MODE_PRIVATE).edit();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WTBroadcast.ehList.remove(this);
        try {
            if (sessionSocket != null) {
                sessionSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException happened when close socket");
            e.printStackTrace();
        }
    }

    private void initView() {

        m_etSSID = (EditText) findViewById(R.id.etSsid);
        m_etPass = (EditText) findViewById(R.id.etPass);

        SharedPreferences sharedp = getSharedPreferences("zj_wifi", MODE_PRIVATE);
        // getString with a null default is called twice so a missing key becomes an empty field
        // instead of null text.
        m_etSSID.setText(sharedp.getString("ssid", null) == null ? "" : sharedp
                .getString("ssid", null));
        m_etPass.setText(sharedp.getString("password", null) == null ? "" : sharedp
                .getString("password", null));

        m_progBarWifi = (ProgressBar) findViewById(R.id.pbWifi);
        m_textVPrompt = (TextView) findViewById(R.id.tvWifiPromote);
        m_LinearLSendWifiInfo = (LinearLayout) findViewById(R.id.linearLSendWifiInfo);
        m_LinearLGetWifiInfo = (LinearLayout) findViewById(R.id.linearLGetWifiInfo);

        m_btnOK = (Button) findViewById(R.id.btnWIFIOK);
        m_btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "OK");
                String ssid = m_etSSID.getText().toString();
                String password = m_etPass.getText().toString();
                // Both fields must be non-empty, so the flow cannot start for a network without a
                // password.
                if (ssid.equals("") || password.equals("")) return;

                sharedata.putString("ssid", ssid);
                sharedata.putString("password", password);
                // commit writes synchronously, so the values are stored before the connect attempt
                // begins.
                sharedata.commit();

                /* Hide soft keyboard*/
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                m_LinearLSendWifiInfo.setVisibility(View.VISIBLE);
                m_LinearLGetWifiInfo.setVisibility(View.GONE);
                m_textVPrompt.setText("正在搜索wifi");
                // Wi-Fi is switched on and the 30-second watcher started before the network is
                // added, so the timeout also covers the time spent joining.
                m_wiFiAdmin.OpenWifi();
                m_wtSearchProcess.start();
                WifiConfiguration wcg = m_wiFiAdmin
                        .createWifiInfo(ssid, password, 3, "wt");
                // No result is checked here; progress is reported later through
                // handleConnectChange, which posts m_nWTConnectResult.
                m_wiFiAdmin.addNetwork(wcg);
            }
        });

        m_btnCancle = (Button) findViewById(R.id.btnWifiCancle);
        m_btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Cancle");
                // Starts MainActivity without finishing this activity, so it stays on the back
                // stack.
                startActivity(new Intent(Wifi.this, MainActivity.class));
            }
        });

        m_btnFinal = (Button) findViewById(R.id.btnFinal);
        m_btnFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Only after a successful send does it call createWiFiAP with the same typed
            	// credentials, switch Wi-Fi on and leave; otherwise it swaps back to the input
            	// panel.
            	if (wifi_state == m_nPasswordSend) {
                m_wiFiAdmin.createWiFiAP(
                        m_wiFiAdmin.createWifiInfo(m_etSSID.getText().toString(), m_etPass.getText().toString(),
                                3, "wt"), false);

                m_wiFiAdmin.OpenWifi();
                startActivity(new Intent(Wifi.this, MainActivity.class));
              }
              else {
	                m_LinearLGetWifiInfo.setVisibility(View.VISIBLE);
	                m_LinearLSendWifiInfo.setVisibility(View.INVISIBLE);
              }
              // Runs on both branches, so the watcher thread is joined before leaving or retrying.
              m_wtSearchProcess.stop();
            }
        });

        // Registered last so the callbacks only arrive once every view field has been assigned.
        WTBroadcast.ehList.add(this);
    }

    public String getLocalHostName() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Prefixes the brand only when the upper-cased model does not already contain it: brand
        // "ABC", model "X1" gives "ABC_X1", while model "abc X1" stays unchanged.
        if (-1 == model.toUpperCase().indexOf(brand.toUpperCase()))
            model = brand + "_" + model;
        return model;
    }

    @Override
    public void handleConnectChange() {
        Message msg = handler.obtainMessage(m_nWTConnectResult);
        handler.sendMessage(msg);
    }

    @Override
    public void scanResultsAvailable() {
        // m_nWTScanResult and m_nWTOpen posts reach the default case in handler and cause no
        // action.
        Message msg = handler.obtainMessage(m_nWTScanResult);
        handler.sendMessage(msg);
    }

    @Override
    public void wifiStatusNotification() {
        // check if Wi-Fi is open or close
        int wifiState = m_wiFiAdmin.mWifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            Message msg = handler.obtainMessage(m_nWTOpen);
            handler.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor during field initialization, so it is bound to the
     * main thread's looper and every view update below runs there.
     */
    public Handler handler = new Handler() {
        WifiInfo localWifiInfo;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case m_nWTSearchTimeOut:
                    // Once 30 seconds pass, the watcher posts this code every 10 ms until running
                    // turns false, so stop here ends the loop; codes already queued repeat the
                    // same prompt and state.
                    m_wtSearchProcess.stop();
                    m_textVPrompt.setVisibility(View.VISIBLE);
                    m_textVPrompt.setText("连接超时啦！请重新尝试");
                    m_progBarWifi.setProgress(80);
                    // wifi_state records the timeout, so the final button shows the input panel
                    // again.
                    wifi_state = m_nWTSearchTimeOut;
                    break;
                case m_nWTConnectResult:
                    Log.d(TAG, "in m_nWTConnectChange");
                    localWifiInfo = m_wiFiAdmin.getWifiInfo();// 当前连接的WIFI的信息
                    if (localWifiInfo != null) {
                        try {
                            if (localWifiInfo.getSSID() != null) {
                                String l_ssid = Utils.formatSSID(localWifiInfo.getSSID());
                                // A match with the typed SSID means the password worked; the phone
                                // then leaves that network and goes to look for the device.
                                if (l_ssid.equals(m_etSSID.getText().toString())) {

                                    m_textVPrompt.setText("WIFI密码验证成功,正在联系宝箱");
                                    Log.d(TAG, "连接上ssid: " + l_ssid);
                                    m_wtSearchProcess.stop();
                                    m_wiFiAdmin.disconnectWifi(localWifiInfo.getNetworkId());
                                    List<WifiConfiguration> scanResults = m_wiFiAdmin.mWifiManager.getConfiguredNetworks();
                                    // Walks the saved configurations, not scan results, and adds
                                    // only the first device-style SSID, with an empty password,
                                    // under a fresh 30-second window.
                                    for(WifiConfiguration scanResult:scanResults){
                                        String scanResult_SSID = Utils.formatSSID(scanResult.SSID);
                                        /*
                                         * ESP-link 的SSID 形式如ESP_123456 此处检查长度和我们定义的一致
                                         */
                                        if(scanResult_SSID.split("_").length > 1 &&
                                                scanResult_SSID.split("_")[1].length()==6 &&
                                                (scanResult_SSID.indexOf("AI-THINKER_")==0 ||
                                                scanResult_SSID.indexOf("ESP_")==0)){
                                            m_wtSearchProcess.start();
                                            WifiConfiguration wcg = m_wiFiAdmin.createWifiInfo(scanResult_SSID, "", 3, "wt");
                                            m_wiFiAdmin.addNetwork(wcg);
                                            break;
                                        }
                                    }
                                } else
                                    if(l_ssid.split("_").length > 1 &&
                                            l_ssid.split("_")[1].length()==6 &&
                                            (l_ssid.indexOf("AI-THINKER_")==0 ||
                                            l_ssid.indexOf("ESP_")==0)){
                                        m_textVPrompt.setText("联系上宝箱啦，正在告诉他WIFI信息");
                                        Log.d(TAG, "连接上ssid: " + l_ssid);
                                        m_wtSearchProcess.stop();
                                        new talkToBoxTask().execute("");
                                }
                            }
                        } catch (NullPointerException ex) {
                            // Any NullPointerException in this case is caught and only shown as a
                            // network-error prompt, leaving wifi_state unchanged.
                            ex.printStackTrace();
                            m_textVPrompt.setText("网络异常");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private class talkToBoxTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "talkToBoxTask-doInBackground(Params... params) called");
            Socket client = null;
            String ssid = m_etSSID.getText().toString();
            String password = m_etPass.getText().toString();
            // Example: SSID "home" and password "abc123" give "ssid{home}pwd{abc123}zjok".
            String ap_info = "ssid{" + ssid + "}pwd{" + password + "}zjok";
            String result="";
            try {//尝试连接到服务器端
                client = new Socket();
                // The host comes from the system property "lock.host" when set; connect waits up
                // to 50 s and throws on failure, so the isConnected check below only logs.
                client.connect(new InetSocketAddress(System.getProperty("lock.host", "192.168.4.1"), 6666), 50000);
                // Each readLine waits at most 10 s; a read timeout throws an IOException that ends
                // every remaining try with result still empty.
                client.setSoTimeout(10000);
                if (!client.isConnected()) {
                    Log.i(TAG, "连接失败");
                } else {
                    Log.i(TAG, "连接成功");
                }
                OutputStream ou = client.getOutputStream(); //向服务器端发送数据流
                InputStream in = client.getInputStream();   //读取服务器端数据
                BufferedReader buff = new BufferedReader(new InputStreamReader(in));
                // Up to 10 rounds: each resends the full message and reads one line, succeeding
                // when that line contains "box ok"; otherwise it sleeps 1 s and tries again.
                for (int tries = 0; tries < 10; tries++) {
                    ou.write(ap_info.getBytes());
                    ou.flush();
                    String tmpLineStr=null;
                    if((tmpLineStr=buff.readLine())!=null){
                        Log.d(TAG, "Box said:" + tmpLineStr + "idx is "
                                + tmpLineStr.indexOf("box ok"));
                        if(tmpLineStr.indexOf("box ok")>-1){
                            result="done";
                            Log.d(TAG, "result:" + result);
                            break;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "sleep exception");
                        // An interrupt during the pause abandons the remaining tries.
                        break;
                    }
                    Log.d(TAG, "No rsp from box");
                }
                buff.close(); //关闭连接
                ou.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on every path, so the socket is closed even when a read timeout skipped
                    // the stream closes above.
                    if (client != null) {
                        client.close();
                        Log.d(TAG, "socket is closed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "talkToBoxTask-onPostExecute(Result " + result + ") called");
            // result is never null because it starts as an empty string, so any failure path lands
            // in the else branch.
            if(result.equals("done")){
                m_textVPrompt.setText("耶！WIFI的名称和密码已经告诉宝箱啦！");
                m_btnFinal.setText("返回");
                // Switches the final button to its finish path, which builds the access point from
                // the typed credentials.
                wifi_state = m_nPasswordSend;
                m_progBarWifi.setProgress(100);
            }else{
                m_textVPrompt.setText("与宝箱感应失败，返回重试一次，并请先按下宝箱设置键。");
                m_btnFinal.setText("返回");
                wifi_state = m_nPasswordSendFailed;
            }
        }
    }

    class WTSearchProcess implements Runnable {
        /**
         * volatile because the main thread writes it in stop while the watcher thread reads it in
         * its loop.
         */
        public volatile boolean running = false;

        private long startTime = 0L;

        private Thread thread = null;

        @Override
        public void run() {
            while (running)
            {
                // Posts nothing for the first 30 s after start, then posts a timeout every 10 ms
                // pass until running becomes false.
                if (System.currentTimeMillis() - startTime >= 30000L)
                {
                    Message msg = handler.obtainMessage(m_nWTSearchTimeOut);
                    handler.sendMessage(msg);
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {

                }
            }
        }

        public void start() {
            // Stopping first ensures at most one watcher thread, and each start begins a new
            // 30-second window.
            stop();
            thread = new Thread(this);
            running = true;
            startTime = System.currentTimeMillis();
            thread.start();
        }

        public void stop() {
            try {
                // running is cleared before join so the loop exits within one 10 ms sleep; if the
                // join is interrupted, thread and startTime keep their old values.
                running = false;
                if (thread != null)
                    thread.join();
                thread = null;
                startTime = 0L;
            } catch (InterruptedException e) {
            }
        }
    }

}
