package com.zj.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 公共工具：本地存储、网络访问、日期和格式检查
 */
public class Utils {
	public static volatile boolean is_db_binded = false;		// 百度推送已绑定
	public static volatile boolean is_xg_binded = false;		// 信鸽推送已绑定
	public static String logStringCache = "";

	private static final String PREFS_NAME = "zj_alarm";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	// 读取本地保存的值，未保存时为 ""
	public static String queryData(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void storeData(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	// Android 给 SSID 加了双引号，去掉；没有 SSID 时为 null
	public static String formatSSID(String ssid) {
		if (ssid == null || ssid.length() == 0 || ssid.equals("<unknown ssid>"))
			return null;
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			return ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	public static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	// HTTP GET，返回内容文本
	public static String visitUrl(String urlString) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public static String getCurDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	// 从 date2 到 date1 的天数 (yyyy-MM-dd)
	public static int betweenDates(String date1, String date2) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		try {
			long diff = format.parse(date1).getTime() - format.parse(date2).getTime();
			return (int) Math.round((double) diff / DAY_MILLIS);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// "yyyy-MM-dd HH:mm:ss"：今天、昨天的日期换成 今天 / 昨天
	public static String dateToToYesday(String datetime) {
		String[] parts = datetime.split(" ");
		int days = betweenDates(getCurDate(), parts[0]);
		if (parts.length < 2 || days > 1 || days < 0)
			return datetime;
		return (days == 0 ? "今天 " : "昨天 ") + parts[1];
	}

	// 两位数字
	public static String formatTime(int value) {
		return String.format(Locale.CHINA, "%02d", value);
	}

	// 11 位手机号码
	public static boolean isMobileNum(String mobiles) {
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}
}
