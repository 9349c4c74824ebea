package com.zj.alarm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备的报警服务：剩余报警次数和到期日
 */
public class ServiceActivity extends ActionBarActivity {
	private String TAG = "ServiceActivity";
	private String device_id = "";
	private TextView txt_remains;
	private TextView txt_due_day;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		device_id = getIntent().getStringExtra("device_id");
		txt_remains = (TextView) findViewById(R.id.txt_service_remains);
		txt_due_day = (TextView) findViewById(R.id.txt_service_due_day);
		new GetDeviceInfoTask().execute();
	}

	private void Analysis(String JsonStr) throws JSONException {
		JSONObject jsonDInfo = new JSONObject(JsonStr);
		String due_day = jsonDInfo.getString("due_day");
		// 过了到期日，剩余次数为 0
		if (Utils.betweenDates(due_day, Utils.getCurDate()) < 0) {
			txt_remains.setText("0");
		} else {
			txt_remains.setText(jsonDInfo.getString("remains"));
		}
		txt_due_day.setText(due_day);
	}

	private class GetDeviceInfoTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String strJsonRet = "";
			String urlString = "http://www.alarm-server.example/pub/getdevicedetails.php?device_id=" + device_id;
			Log.d(TAG, "Visit: " + urlString);
			try {
				strJsonRet = Utils.visitUrl(urlString);
			} catch (Exception ex) {
				Log.e(TAG, "Exception:" + ex.getMessage());
			}
			return strJsonRet.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "GetDeviceInfoTask:onPostExecute(result =" + result + ") called");
			if (!result.equals("")) {
				try {
					Analysis(result);
				} catch (Exception ex) {
					Log.e(TAG, "Exception:" + ex.getMessage());
				}
			}
		}
	}
}
