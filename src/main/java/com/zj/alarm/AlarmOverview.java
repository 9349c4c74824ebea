/*
 * Lists the alarm settings of one device, requested with atp=0 instead of a single type, each time
 * the screen resumes. GetAlarmSettingTask downloads the JSON on a background thread, and its
 * onPostExecute hands it to displayAlarmSetting. displayAlarmSetting rebuilds mList_setting and
 * idx in the same order before notifying the adapter. The plus button opens AlarmDefActivity with
 * the user and device ids, and the onResume refetch shows any changes on return.
 * UpdateAlarmSettingTask sends an update query and, on the exact success reply, removes the row at
 * list_del_pos.
 */
package com.zj.alarm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 总览警报设置
 *
 * 发起：
 * AlarmDefActivity(警报设定页面)
 */
public class AlarmOverview extends ActionBarActivity 
{
	private ImageButton imgbtn_add_setting;		// 警报设置，点击发起：AlarmDefActivity
	private ListView lv_setting;
	private ArrayAdapter<String> adapter_setting;
	private ArrayList<String> mList_setting = new ArrayList<String>();
	private String TAG = "AlarmOverview";
	private String[] idx;								// "alarm_setting" 表的Id 
	private int list_del_pos;							// 待删除的 alarm seting 行对应的 ListView pos
	private String user_id, device_id;					// 用户名，设备名
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_alarm_setting);
		lv_setting = (ListView) findViewById(R.id.lv_setting);
		adapter_setting = new ArrayAdapter<String>(this, R.layout.common_list_item, mList_setting);		
		lv_setting.setAdapter(adapter_setting);
		
		// 获取设备号信息
		device_id = getIntent().getStringExtra("device_id");
		// 获取用户名
		user_id = getIntent().getStringExtra("user_id");
		
		String params = "uid=" + user_id + "&did=" + device_id + "&atp=0";	
		
		// 警报设置编辑
		imgbtn_add_setting = (ImageButton)  findViewById(R.id.imgbtn_add_setting);
		imgbtn_add_setting.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();	
				intent.putExtra("uid", user_id);
				intent.putExtra("did", device_id);
				intent.setClass(AlarmOverview.this, AlarmDefActivity.class);
				startActivity(intent);
			}});
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// 重新获取设置信息
    	String param = "uid=" + user_id + "&did=" + device_id + "&atp=0";
    	// This also runs after onCreate, so it is the first load as well; each reply fully
    	// replaces the list.
    	new GetAlarmSettingTask().execute(param);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_alarm_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds one line per setting: a padded type label, the time range or 全天, a space, then the
	 * alarm ways joined by '+'.
	 */
	private void displayAlarmSetting(String jsonStr) throws JSONException
	{
		JSONArray jsonArray = new JSONArray(jsonStr);
	    mList_setting.clear();
	
	    // 所属该 idx 是为了控制删除／修改时的选择而设置的
	    idx = new String[jsonArray.length()];
	    
	    for(int i=0; i<jsonArray.length(); i++) 
	    {
	        JSONObject jsonObject = jsonArray.getJSONObject(i);
	        
	        idx[i] = jsonObject.getString("id");
	        
	        String alarm_item = "";
	        
	        // Types outside this switch get no label, so the line begins with the time range.
	        switch(jsonObject.getInt("alarm_type")){
				case 1:
					alarm_item = "忘记关门  ";
					break;
				case 3:
					alarm_item = "开门提醒    ";
					break;
				case 4:
					alarm_item = "撬锁报警  ";
					break;
				case 5:
					alarm_item = "忘拔钥匙  ";
					break;
				case 7:
					alarm_item = "关爱老人  ";
					break;
				case 8:
					alarm_item = "宝贝回家  ";
					break;
				default: 
			}
	        
	        // time-hhmm
	        String stime = jsonObject.getString("start_time");
	        String etime = jsonObject.getString("end_time");
	        
	        // Hour part of end_time as an int, e.g. 26 from 26:30. A value without a numeric hour
	        // before ':' throws, and the caller's catch then drops the whole reply.
	        int int_et = Integer.parseInt(jsonObject.getString("end_time").split(":")[0]);
	        
	        // 结束小时达到 24 表示次日（全天 00:00--24:00 除外）
	        if(int_et > 24 || int_et == 24 && !stime.equals("00:00"))
	        	etime = "次日" + Utils.formatTime(int_et - 24) + jsonObject.getString("end_time").substring(2);
	        
	        String alarm_date = stime + "--" + etime + "";
	        
	        // Compares against the possibly rewritten etime, so a range such as 22:00 to 24:00
	        // already has a next-day end and is not shown as all day.
	        if (stime.equals(etime) || stime.equals("00:00") && etime.equals("24:00")){
	        	alarm_date = "全天 ";
	        }	
	        
	        String alarm_way = "";
	        
	        if(jsonObject.getString("alarm_way").indexOf("call") >= 0){
	        	alarm_way += " 电话";
	        }
	        if(jsonObject.getString("alarm_way").indexOf("sms") >= 0){
	        	alarm_way += " 短信";
	        }
	        if(jsonObject.getString("alarm_way").indexOf("msg") >= 0){
	        	alarm_way += " 消息";
	        }
	        
	        // 多种报警方式以 '+' 连接
	        alarm_item += (alarm_date + " " + alarm_way.trim().replace(' ', '+'));
	        
	        mList_setting.add(alarm_item);
	    }
	    
	    adapter_setting.notifyDataSetChanged();
	}
	
	// 更新指定记录是否使用状态
	// 参数为: id=x&act=n
	private class UpdateAlarmSettingTask extends AsyncTask<String, Integer, String> 
	{
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	String result = "";
	    	
	    	String urlString = "http://www.alarmhost.example/pub/updatealarmsetting.php?" + params[0];
	    	Log.d(TAG, "Visit: " + urlString);
	    	
	    	try {
	        	result = Utils.visitUrl(urlString);
	        } catch (Exception e) {
	        	Log.e(TAG, "Exception:" + e.getMessage());
	        }
	    	
	    	return result.trim();
	    }

	    // 成功时从列表中删除对应行
	    @Override
	    protected void onPostExecute(String result) 
	    {
	         Log.i(TAG, "UpdateAlarmSettingTask:onPostExecute(result =" + result + ") called");
	         // Only this exact reply removes row list_del_pos; any other reply, including an empty
	         // one after a failed request, shows the toast.
	         if("zjok".equals(result))
		     {
	    		mList_setting.remove(list_del_pos);					
                adapter_setting.notifyDataSetChanged();
		     }
	         else
	        	Toast.makeText(getApplicationContext(), "数据库更新失败", Toast.LENGTH_SHORT).show();
	    }
	}
	
	// 后台获取警报设置
	private class GetAlarmSettingTask extends AsyncTask<String, Integer, String> 
	{
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	String result = "";
	    	
	    	String urlString = "http://www.alarmhost.example/pub/getalarmsetting.php?" + params[0];
	    	Log.d(TAG, "Visit: " + urlString);
	    	
	    	try {
	        	result = Utils.visitUrl(urlString);
	        } catch (Exception e) {
	        	Log.e(TAG, "Exception:" + e.getMessage());
	        }
	    	
	    	// Trimmed, and empty if visitUrl threw; onPostExecute treats an empty result as
	    	// nothing to show.
	    	return result.trim();
	    }

	    // 将返回的 JSON 结果显示到设置列表
	    @Override
	    protected void onPostExecute(String result) 
	    {
	         Log.i(TAG, "GetAlarmSettingTask:onPostExecute(result =" + result + ") called");
	         if(!("".equals(result)))
		     {
			    	try{
			    		displayAlarmSetting(result);
			         }
			    	catch(Exception e)
			    	{
			    		System.out.println("Exception catched:" + e.getMessage());
			    	}
		     }
	    }
	}
	
}
