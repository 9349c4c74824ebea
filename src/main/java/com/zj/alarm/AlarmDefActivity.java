package com.zj.alarm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 警报设定：新建 (uid, did, atp 或选择类型) 或修改 (idx, atp) 一条警报设置
 */
public class AlarmDefActivity extends ActionBarActivity {
	private String TAG = "AlarmDefActivity";

	private TextView txt_timepicker;
	private TimePicker timePick_start, timePick_end;
	private RadioGroup rg_alarm_type;
	private CheckBox cb_call, cb_sms, cb_msg;
	private String idx, user_id, device_id, alarm_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_def);

		idx = getIntent().getStringExtra("idx");
		user_id = getIntent().getStringExtra("uid");
		device_id = getIntent().getStringExtra("did");
		alarm_type = getIntent().getStringExtra("atp");

		txt_timepicker = (TextView) findViewById(R.id.txt_timepicker);
		TimePicker.OnTimeChangedListener listener = new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				flashTimer();
			}
		};
		timePick_start = (TimePicker) findViewById(R.id.timePicker_start);
		timePick_start.setIs24HourView(true);
		timePick_start.setOnTimeChangedListener(listener);
		timePick_end = (TimePicker) findViewById(R.id.timePicker_end);
		timePick_end.setIs24HourView(true);
		timePick_end.setOnTimeChangedListener(listener);

		cb_call = (CheckBox) findViewById(R.id.cb_way_call);
		cb_sms = (CheckBox) findViewById(R.id.cb_way_sms);
		cb_msg = (CheckBox) findViewById(R.id.cb_way_msg);

		// 没有指定类型时，从可编辑的类型中选择
		rg_alarm_type = (RadioGroup) findViewById(R.id.rg_alarm_type);
		if (alarm_type == null)
			rg_alarm_type.setVisibility(View.VISIBLE);

		Button btn_ok = (Button) findViewById(R.id.btn_adef_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PutAlarmSettingTask().execute(genParam());
			}
		});
		Button btn_cancel = (Button) findViewById(R.id.btn_adef_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (idx != null)
			new GetAlarmSettingTask().execute("id=" + idx);
		flashTimer();
	}

	public void flashTimer() {
		String timer = Utils.formatTime(timePick_start.getCurrentHour()) + ":" + Utils.formatTime(timePick_start.getCurrentMinute());
		String timer_end = "";
		if (timePick_end.getCurrentHour() < timePick_start.getCurrentHour() ||
				(timePick_end.getCurrentHour() == timePick_start.getCurrentHour() && timePick_end.getCurrentMinute() < timePick_start.getCurrentMinute()))
			timer_end = "次日";
		timer_end += Utils.formatTime(timePick_end.getCurrentHour()) + ":" + Utils.formatTime(timePick_end.getCurrentMinute());
		if (timer.equals(timer_end))
			timer = "全天";
		else
			timer += "  -  " + timer_end;
		txt_timepicker.setText(timer);
	}

	private String getAlarmType() {
		if (alarm_type != null)
			return alarm_type;
		int checked = rg_alarm_type.getCheckedRadioButtonId();
		if (checked == R.id.rb_oldman)
			return "7";
		if (checked == R.id.rb_backhome)
			return "8";
		return "3";
	}

	// 结束早于开始：结束小时 + 24；相同：全天 00:00-24:00
	private String genParam() {
		int shour = timePick_start.getCurrentHour();
		int sminus = timePick_start.getCurrentMinute();
		int ehour = timePick_end.getCurrentHour();
		int eminus = timePick_end.getCurrentMinute();
		if (ehour < shour || (ehour == shour && eminus < sminus))
			ehour += 24;
		else if (ehour == shour && eminus == sminus) {
			shour = 0;
			sminus = 0;
			ehour = 24;
			eminus = 0;
		}
		String stime = Utils.formatTime(shour) + ":" + Utils.formatTime(sminus);
		String etime = Utils.formatTime(ehour) + ":" + Utils.formatTime(eminus);
		String way = "";
		if (cb_call.isChecked())
			way += ",call";
		if (cb_sms.isChecked())
			way += ",sms";
		if (cb_msg.isChecked())
			way += ",msg";
		if (way.length() > 0)
			way = way.substring(1);
		String target = idx != null ? "id=" + idx : "uid=" + user_id + "&did=" + device_id;
		return target + "&atp=" + getAlarmType() + "&stime=" + stime + "&etime=" + etime + "&way=" + way;
	}

	private void displayAlarmSetting(String jsonStr) throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonStr);
		if (jsonArray.length() == 0)
			return;
		JSONObject jsonObject = jsonArray.getJSONObject(0);
		String stime = jsonObject.getString("start_time");
		String etime = jsonObject.getString("end_time");
		timePick_start.setCurrentHour(Integer.parseInt(stime.substring(0, 2)) % 24);
		timePick_start.setCurrentMinute(Integer.parseInt(stime.substring(3, 5)));
		timePick_end.setCurrentHour(Integer.parseInt(etime.substring(0, 2)) % 24);
		timePick_end.setCurrentMinute(Integer.parseInt(etime.substring(3, 5)));
		String way = jsonObject.getString("alarm_way");
		cb_call.setChecked(way.indexOf("call") >= 0);
		cb_sms.setChecked(way.indexOf("sms") >= 0);
		cb_msg.setChecked(way.indexOf("msg") >= 0);
		flashTimer();
	}

	// 后台获取要修改的警报设置
	private class GetAlarmSettingTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String urlString = "http://www.alarmhost.example/pub/getalarmsetting.php?" + params[0];
			Log.d(TAG, "Visit: " + urlString);
			try {
				result = Utils.visitUrl(urlString);
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
			return result.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "GetAlarmSettingTask:onPostExecute(result =" + result + ") called");
			if (result.equals(""))
				return;
			try {
				displayAlarmSetting(result);
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
		}
	}

	// 保存警报设置，成功后返回
	private class PutAlarmSettingTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String urlString = "http://www.alarmhost.example/pub/putalarmsetting.php?" + params[0];
			Log.d(TAG, "Visit: " + urlString);
			try {
				result = Utils.visitUrl(urlString);
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
			return result.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "PutAlarmSettingTask:onPostExecute(result =" + result + ") called");
			if ("zjok".equals(result))
				finish();
			else
				Toast.makeText(getApplicationContext(), "数据库更新失败", Toast.LENGTH_SHORT).show();
		}
	}
}
