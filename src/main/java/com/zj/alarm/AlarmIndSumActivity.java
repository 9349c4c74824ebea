/*
 * Shows two lists fetched over HTTP for one device and one alarm type, where the type is picked
 * from the caller's view id: past alarm records and the alarm settings for that type. onCreate
 * maps the vid extra to alarm_type and a title, then starts GetAlarmRecTask and
 * GetAlarmSettingTask with the same uid/did/atp query. Each task's onPostExecute parses the JSON
 * reply on the UI thread and rebuilds mList or mList_setting through displayAlarmRec or
 * displayAlarmSetting. displayAlarmSetting also fills idx in row order, and the click, long-click
 * and delete paths read idx by list position. Tapping a setting or the plus button opens
 * AlarmDefActivity, and onResume refetches settings so edits made there show on return.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单项警报设置和记录
 * 
 * 发起 AlarmDefActivity
 */
public class AlarmIndSumActivity extends ActionBarActivity 
{
	private String TAG = "AlarmIndSumActivity";
	private TextView tv_alarm_ind_sum;			// 当前警报标题
	private LinearLayout ll_alarm_setting;		// 容(隐)纳警报,根据当前标题设定
	private ListView lv_alarm_recs, lv_alarm_setting;			// 警报记录清单
	private ArrayAdapter<String> adapter, adapter_setting;		// 记录列表
	private ImageButton imgbtn_alarm_setting;	// 加号，设置警报参数的入口
	/**
	 * Setting row ids in the same order as mList_setting; it is replaced wholesale on every
	 * settings load, so a position from lv_alarm_setting indexes straight into it.
	 */
	private String[] idx;						// "alarm_setting" 表的Id 
	/**
	 * Position captured when a delete is confirmed; UpdateAlarmSettingTask.onPostExecute reads it
	 * later to drop that row.
	 */
	private int list_del_pos;					// 待删除的 alarm seting 行对应的 ListView pos
	/**
	 * Alarm type code sent as atp; it stays empty when vid matches no case below.
	 */
	private String alarm_type = "";				
	private String user_id = "";
	private String device_id = "";
	

	private ArrayList<String> mList = new ArrayList<String>();				// 警报记录
	private ArrayList<String> mList_setting = new ArrayList<String>();		// 警报设置

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_alarm_ind_sum);
		
		user_id = getIntent().getStringExtra("user_id");
		device_id = getIntent().getStringExtra("device_id");
		// View id of whichever item the caller tapped; it is 0 when the extra is absent, which
		// falls to the default branch.
		int vid = getIntent().getIntExtra("vid", 0);
		Log.d(TAG, "vid = " + vid);
		
		tv_alarm_ind_sum = (TextView) findViewById(R.id.tv_alarm_ind_sum);
		ll_alarm_setting = (LinearLayout) findViewById(R.id.ll_alarm_setting);
		
		// 根据vid预置当前警报标题
		switch(vid){
			case R.id.txt_picklock_alarm:
			case R.id.txt_picklock_alarm1:
			case R.id.txt_picklock_alarm2:
			case R.id.txt_picklock_alarm3:
			case R.id.txt_picklock_alarm4:
				alarm_type = "4";
				tv_alarm_ind_sum.setText("报警设置 -- 撬锁报警");
				
				break;

			case R.id.txt_keyforget_alarm:
			case R.id.txt_keyforget_alarm1:
			case R.id.txt_keyforget_alarm2:
			case R.id.txt_keyforget_alarm3:
			case R.id.txt_keyforget_alarm4:
				alarm_type = "5";
				tv_alarm_ind_sum.setText("报警设置 -- 忘拔钥匙");
				break;

			case R.id.txt_shake_alarm:
			case R.id.txt_shake_alarm1:
			case R.id.txt_shake_alarm2:
			case R.id.txt_shake_alarm3:
			case R.id.txt_shake_alarm4:
				alarm_type = "1";
				tv_alarm_ind_sum.setText("报警设置 -- 忘记关门");
				break;

			case R.id.txt_opendoor_alarm:
			case R.id.txt_opendoor_alarm1:
			case R.id.txt_opendoor_alarm2:
			case R.id.txt_opendoor_alarm3:
			case R.id.txt_opendoor_alarm4:
				alarm_type = "3";
				tv_alarm_ind_sum.setText("报警设置 -- 开关门");
				break;

			case R.id.txt_oldman_alarm:
			case R.id.txt_oldman_alarm1:
			case R.id.txt_oldman_alarm2:
			case R.id.txt_oldman_alarm3:
			case R.id.txt_oldman_alarm4:
				alarm_type = "7";
				tv_alarm_ind_sum.setText("报警设置 -- 关爱老人");
				break;

			case R.id.txt_backhome_alarm:
			case R.id.txt_backhome_alarm1:
			case R.id.txt_backhome_alarm2:
			case R.id.txt_backhome_alarm3:
			case R.id.txt_backhome_alarm4:
				alarm_type = "8";
				tv_alarm_ind_sum.setText("报警设置 -- 宝贝回家");
				break;

			default:
				break;
		}
		
		// 获取警报记录
		String params = "uid=" + user_id + "&did=" + device_id + "&atp=" + alarm_type;	
		new GetAlarmRecTask().execute(params);
		
		// display in proper list item views
		lv_alarm_recs = (ListView) findViewById(R.id.lv_alarm_rec);
		// The adapter wraps mList itself, so displayAlarmRec changes that list in place and only
		// needs notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(this, R.layout.common_list_item, mList);		
		lv_alarm_recs.setAdapter(adapter);

		// alarm setting
		new GetAlarmSettingTask().execute(params);
    	lv_alarm_setting = (ListView) findViewById(R.id.lv_alarm_setting);
    	adapter_setting = new ArrayAdapter<String>(this, R.layout.common_list_item, mList_setting);		
    	lv_alarm_setting.setAdapter(adapter_setting);
    	
    	// 点击列表Item时：进入编辑页面
		lv_alarm_setting.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Intent intent = new Intent();	
				// Passes the row's server id so AlarmDefActivity gets the setting behind the
				// tapped row.
				intent.putExtra("idx", idx[position]);
				intent.putExtra("atp", alarm_type);
				intent.setClass(AlarmIndSumActivity.this, AlarmDefActivity.class);
				startActivity(intent);
			}});
		
		// 长按选中Item时：删除条目
    	lv_alarm_setting.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) 
			{
				Log.d (TAG, "Item Long Click");
				AlertDialog.Builder builder = new AlertDialog.Builder(AlarmIndSumActivity.this); 
				builder.setMessage("确认删除这条设置吗？");
				builder.setTitle("删除设置");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
				{  
					@Override  
					public void onClick(DialogInterface dialog, int which) 
					{  
						dialog.dismiss();
						
						// 1. remove from alaram_setting table
						list_del_pos = position;
						// act=0 cancels this setting on the server side; the list row is removed
						// only on the success reply.
						String param = "id=" + idx[position] + "&act=0";
						new UpdateAlarmSettingTask().execute(param);
						
						// 2. get from database for new data/idx source
						param = "uid=" + user_id + "&did=" + device_id + "&atp=" + alarm_type;
						// A fresh fetch follows so that idx and the list are rebuilt from the
						// server rather than shifted locally.
						new GetAlarmSettingTask().execute(param);
					}  
				});  
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		            	dialog.dismiss();}  
		            });
				
				builder.create().show();
				// Returning true consumes the long press so the plain item click does not also
				// fire.
				return true;
			}});
    
		// 警报设置编辑
		imgbtn_alarm_setting = (ImageButton)  findViewById(R.id.imgbtn_alarm_setting);
		
		// 针对这几种类型，不可编辑警报设置
		if (alarm_type.equals("4") || alarm_type.equals("5") || alarm_type.equals("1")){
			imgbtn_alarm_setting.setVisibility(View.GONE);
		}
		
		imgbtn_alarm_setting.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();		
				// Unlike the row click, this sends uid, did and atp and no idx.
				intent.putExtra("uid", user_id);
				intent.putExtra("did", device_id);
				intent.putExtra("atp", alarm_type);
				intent.setClass(AlarmIndSumActivity.this, AlarmDefActivity.class);
				
				startActivity(intent);
			}});
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// 重新获取设置信息，更改即时刷新(如果更改了又退回到这里的话)
		String params = "uid=" + user_id + "&did=" + device_id + "&atp=" + alarm_type;	
		new GetAlarmSettingTask().execute(params);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_alarm_rec, menu);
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
	 * Turns the record JSON array into one line per record: the type label, a space, then the date
	 * from Utils.dateToToYesday. For example, type 4 gives "撬锁报警 " followed by the formatted date.
	 */
	private void displayAlarmRec(String jsonStr) throws JSONException
	{
		JSONArray jsonArray = new JSONArray(jsonStr);
	    // An empty array leaves the previous records on screen; only a non-empty reply replaces
	    // them.
	    if(jsonArray.length() > 0)
	    	mList.clear();
	    
	    for(int i=0; i<jsonArray.length(); i++) 
	    {
	        JSONObject jsonObject = jsonArray.getJSONObject(i);
	        String adate = Utils.dateToToYesday(jsonObject.getString("alarm_date"));
	        String alarm_item = "";
	        switch(jsonObject.getInt("alarm_type")){
				case 1:
					alarm_item = "开门";
					break;
				case 2:
					alarm_item = "关门";
					break;
				case 3:
					alarm_item = "开门提醒";
					break;
				case 4:
					alarm_item = "撬锁报警";
					break;
				case 5:
					alarm_item = "忘拔钥匙";
					break;
				case 6:
					alarm_item = "暴力开锁";
					break;
				case 7:
					alarm_item = "关爱老人";
					break;
				case 8:
					alarm_item = "宝贝回家";
					break;
				// Unknown types keep an empty label, so the line starts with a space before the
				// date.
				default: 
			}
	        
	        alarm_item += " " + adate;
	        
	        mList.add(alarm_item);
	    }
	    
	    adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds mList_setting and idx together from the settings JSON, so row i and idx[i] describe
	 * the same setting.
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
	        
	        String alarm_way = "";
	        
	        String stime = jsonObject.getString("start_time");
	        String etime = jsonObject.getString("end_time");
	        
	        // The default text is the raw range, e.g. 08:00 and 18:00 give 08:00--18:00; the way
	        // labels are appended after it with no separator.
	        String alarm_item = stime + "--" + etime + "";
	        
	        // && binds before ||, so either equal start and end or exactly 00:00 to 24:00 shows as
	        // all day.
	        if (stime.equals(etime) || stime.equals("00:00") && etime.equals("24:00"))
	        	alarm_item = "全天 ";
	        
	        // Each check is a substring test on alarm_way, so e.g. "call,sms" yields " 电话 短信".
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
	        alarm_item += (alarm_way.trim().replace(' ', '+'));
	        
	        mList_setting.add(alarm_item);
	    }
	    
	    adapter_setting.notifyDataSetChanged();
	}
	
	// 后台获取警报记录
	private class GetAlarmRecTask extends AsyncTask<String, Integer, String> 
	{
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	// Stays empty if visitUrl throws, so onPostExecute skips parsing on a network failure.
	    	String result = "";
	    	
	    	String urlString = "http://www.alarmhost.example/pub/getalarmrec.php?" + params[0];
	    	Log.d(TAG, "Visit: " + urlString);
	    	
	    	try {
	        	result = Utils.visitUrl(urlString);
	        } catch (Exception e) {
	        	Log.e(TAG, "Exception:" + e.getMessage());
	        }
	    	
	    	// Trimmed so stray whitespace around the body does not upset the empty check or the
	    	// JSON parse.
	    	return result.trim();
	    }

	    // 将返回的 JSON 结果显示到记录列表
	    @Override
	    protected void onPostExecute(String result) 
	    {
	         Log.i(TAG, "GetAlarmRecTask:onPostExecute(result =" + result + ") called");
	         // Parse errors are only printed, and the record list is left as it was.
	         if(!("".equals(result)))
		     {
		    	try{
		    		displayAlarmRec(result);
		         }catch(Exception e) {
		    		System.out.println("Exception catched:" + e.getMessage());
		         }
		     }
	    }
	}
	

	// 更新指定记录是否使用状态
	// 参数为: id=x&act=n;  0-取消设置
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
	         // Only this exact reply counts as success. Any other reply, including an empty one
	         // after a failed request, shows the failure toast and keeps the row.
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
	    	
	    	return result.trim();
	    }

	    // 将返回的 JSON 结果显示到设置列表
	    @Override
	    protected void onPostExecute(String result) 
	    {
	         Log.i(TAG, "GetAlarmSettingTask:onPostExecute(result =" + result + ") called");
	         // An empty reply, e.g. after a failed request, leaves the current list and idx
	         // unchanged.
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
