/*
 * Lets the user choose a daily time window and a beep on/off switch for one device, loading the
 * current values from the server and saving edits back. onCreate reads the "did" extra and wires
 * both time pickers to flashTimer, so the summary label follows every change. It then starts
 * GetDeviceInfoTask, and the OK button starts PutDeviceInfoTask with the query built by genParam.
 * Each task calls Utils.visitUrl in the background, turns an exception into the "zjfailed" marker
 * and handles the reply on the UI thread. After a confirmed save, a dialog asks the user to open
 * and close the door, then the activity closes.
 */
package com.zj.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeepSettingActivity extends ActionBarActivity {
	private String TAG = "BeepSettingActivity";

	private TextView txt_timepicker;
	private TimePicker timePick_start, timePick_end;
	private ToggleButton btn_beep;

	private Button btn_ok,btn_cancel;
	private String device_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beep_setting);
		
		Intent intent = getIntent();
		// Absent extra leaves device_id null, which string concatenation writes into every query
		// as the text "null".
		device_id = intent.getStringExtra("did");
		
		//--------time range text-----------------------//
        txt_timepicker = (TextView) findViewById(R.id.txt_timepicker);
		
		//--------time picker panel---------
		timePick_start = (TimePicker) findViewById(R.id.timePicker_start);
		timePick_start.setIs24HourView(true);
		// Both pickers share one handler, since the label depends on start and end together.
		timePick_start.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				flashTimer();
            }
        });
		timePick_end = (TimePicker) findViewById(R.id.timePicker_end);
		timePick_end.setIs24HourView(true);
		timePick_end.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				flashTimer();
            }
        });
		
		//--------ok button and cancel button-----------------------//
		btn_ok = (Button)findViewById(R.id.btn_adef_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new PutDeviceInfoTask().execute(genParam());
			}
		});
		btn_cancel = (Button)findViewById(R.id.btn_adef_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//--------beep button-----------------------//
		btn_beep = (ToggleButton) findViewById(R.id.tglbtn_beep);
		
		// The fetch is asynchronous; until its reply arrives the pickers keep their default times,
		// and displayBeepSetting later overwrites them.
		new GetDeviceInfoTask().execute("device_id="+device_id);
		
		// Renders the label once for the default picker values, before any change event fires.
		flashTimer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_beep_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds "HH:MM  -  HH:MM" from both pickers, e.g. 08:00 to 17:30. An end earlier than the
	 * start gets the next-day prefix, so 22:00 to 06:30 shows the prefix before 06:30.
	 */
	public void flashTimer(){
		String timer = Utils.formatTime(timePick_start.getCurrentHour())+":"+Utils.formatTime(timePick_start.getCurrentMinute());
		String timer_end = "";
		if(timePick_end.getCurrentHour()<timePick_start.getCurrentHour() ||
				(timePick_end.getCurrentHour()==timePick_start.getCurrentHour() && timePick_end.getCurrentMinute()<timePick_start.getCurrentMinute()))
			timer_end = "次日";
		timer_end += Utils.formatTime(timePick_end.getCurrentHour())+":"+Utils.formatTime(timePick_end.getCurrentMinute());
		// The strings can only match when start and end are identical, because any earlier end
		// carries the prefix; that case shows the all-day text instead of a range.
		if(timer.equals(timer_end))
			timer = "全天";
		else
			timer += "  -  " + timer_end;
		txt_timepicker.setText(timer);					
	}
	
	/**
	 * Encodes the window for the server. An end earlier than the start moves past midnight by
	 * adding 24 hours, e.g. 22:00 to 06:30 becomes stime 22:00, etime 30:30. Identical times mean
	 * all day and are sent as 00:00 to 24:00. The toggle maps to almon or almoff.
	 */
	private String genParam(){
		int shour= timePick_start.getCurrentHour();
		int sminus = timePick_start.getCurrentMinute();
		int ehour= timePick_end.getCurrentHour();
		int eminus = timePick_end.getCurrentMinute();
		if(ehour<shour || (ehour==shour && eminus<sminus))
			ehour+=24;
		else if(ehour==shour && eminus==sminus){
			shour=0;
			sminus=0;
			ehour=24;
			eminus=0;
		}
		String stime = Utils.formatTime(shour)+":"+Utils.formatTime(sminus);
		String etime = Utils.formatTime(ehour)+":"+Utils.formatTime(eminus);
		String beep = "almoff";
		if (btn_beep.isChecked())
			beep = "almon";
		return "device_id="+device_id+"&stime="+stime+"&etime="+etime+"&beep="+beep;
	}

	/**
	 * Loads the stored window and beep state for the device and copies them into the pickers and
	 * toggle.
	 */
	private class GetDeviceInfoTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... param) {
			String status = "";
			String urlString = "http://www.alarm-service.example/pub/getbeepinfo.php?" + param[0];

			Log.d(TAG,"Visit: " + urlString);
			try {
				status = Utils.visitUrl(urlString);
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
				// A fixed marker lets onPostExecute tell a failed request apart from an empty
				// reply.
				status = "zjfailed";
			}
			status = status.trim();
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG,"RegisterTask:onPostExecute(result ="+result+") called" );
			// An empty reply ends silently and leaves the defaults in place.
			if(result.equals(""))
				return;

			// After the failure toast, parsing still runs; the marker is not a JSON array, so the
			// constructor throws and the catch below absorbs it.
			if(result.equals("zjfailed"))
				Toast.makeText(BeepSettingActivity.this, "更新失败", Toast.LENGTH_SHORT).show();

			try{
				displayBeepSetting(result);
			}
			catch (Exception e) {
				System.out.println("Exception catched:"+e.getMessage());
			}
		}

		/**
		 * Expects a JSON array whose first object holds stime and etime as "HH:MM" plus beep; an
		 * empty array only shows the read-failure toast. Hours come from characters 0–2 and
		 * minutes from 3–5. The end hour is taken mod 24, so the 30:30 produced by genParam comes
		 * back as 06:30.
		 */
		private void displayBeepSetting(String jsonStr) throws JSONException {
			JSONArray jsonArray = new JSONArray(jsonStr);
			if(jsonArray.length()==0){
				Toast.makeText(getApplicationContext(), "数据读取失败", Toast.LENGTH_SHORT).show();
			}
			else{
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				String stime =  jsonObject.getString("stime");
				String etime =  jsonObject.getString("etime");
				String beep = jsonObject.getString("beep");
				timePick_start.setCurrentHour(Integer.parseInt(stime.substring(0, 2)));
				timePick_start.setCurrentMinute(Integer.parseInt(stime.substring(3, 5)));
				timePick_end.setCurrentHour(Integer.parseInt(etime.substring(0,2)) % 24);
				timePick_end.setCurrentMinute(Integer.parseInt(etime.substring(3, 5)));
				flashTimer();
				// Only ever switches the toggle on; any other value leaves it as the layout set
				// it.
				if(beep.equals("almon"))
					btn_beep.setChecked(true);
			}
		}
	}

	/**
	 * Sends the query from genParam to the server and reacts to its reply.
	 */
	private class PutDeviceInfoTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... param) {
			String status = "";
			String urlString = "http://www.alarm-service.example/pub/putbeepinfo.php?" + param[0];

			Log.d(TAG,"Visit: " + urlString);
			try {
				status = Utils.visitUrl(urlString);
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
				status = "zjfailed";
			}
			status = status.trim();
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG,"RegisterTask:onPostExecute(result ="+result+") called" );
			if(result.equals(""))
				return;

			if(result.equals("zjfailed"))
				Toast.makeText(BeepSettingActivity.this, "更新失败", Toast.LENGTH_SHORT).show();

			// Only an exact "zjok" counts as saved; the dialog's button dismisses it and finishes
			// the activity, returning to the previous screen.
			if(result.equals("zjok")){
				AlertDialog.Builder builder = new AlertDialog.Builder(BeepSettingActivity.this);
				builder.setMessage("请开门再关上，该设置10秒内生效。\n若不开关门，该设置最长1小时内生效。");
				builder.setTitle("请开关门一次！");
				builder.setPositiveButton("好的", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				builder.create().show();
			}
		}
	}
}
