/*
 * Shows one alarm device's details fetched from an HTTP server and lets the user rename it, add or
 * remove users, and unbind it. onCreate reads device_id from the launching Intent, wires the views
 * and dialogs and starts GetDeviceInfoTask, which runs again on every onResume. Each server call
 * is an AsyncTask whose doInBackground builds a query URL around device_id and calls
 * Utils.visitUrl, and whose onPostExecute acts on the trimmed reply on the UI thread. Analysis
 * fills the text views, is_admin and mList from the JSON reply. mList is the list behind adapter,
 * so changes to it reach lv_users only after notifyDataSetChanged.
 */
package com.zj.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends ActionBarActivity {

	private String  TAG = "DeviceInfo";
	/**
	 * Set from the "device_id" Intent extra and appended unencoded to every request URL built
	 * below.
	 */
	private String  device_id = "";
	/**
	 * Becomes true only in Analysis, when the signed-in user appears in the users array with role
	 * "1"; nothing here sets it back to false.
	 */
	private boolean is_admin = false;
	private TextView    txt_device_name;
	private TextView    txt_device_wifi;
	private TextView    txt_device_refresh_time;
	private TextView    txt_voltage;
	private TextView    txt_alarms_remained;
	private Button      btn_unbind_device;
	private LinearLayout ll_users;
	private ImageButton btn_device_name, btn_wifi, btn_calls_info, btn_users;
	private EditText    et_device_name, et_user;
	private AlertDialog.Builder ad;
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * User ids shown in lv_users; adapter wraps this same list object, so it is changed in place
	 * rather than replaced.
	 */
	private ArrayList<String> mList = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView lv_users;
	private ImageView   iv_voltage;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info);
		
		Intent intent = getIntent();
		device_id = intent.getStringExtra("device_id");
        ll_users = (LinearLayout) findViewById(R.id.ll_dinfo_users);
        
		txt_device_name = (TextView) this.findViewById(R.id.txt_device_name);
		txt_device_wifi = (TextView) this.findViewById(R.id.txt_device_wifi);
		txt_device_refresh_time = (TextView) this.findViewById(R.id.txt_device_refresh_time);
		txt_voltage = (TextView) this.findViewById(R.id.txt_voltage);
		iv_voltage = (ImageView) this.findViewById(R.id.iv_voltage);
		txt_alarms_remained = (TextView) this.findViewById(R.id.txt_alarms_remained);
		
		btn_device_name = (ImageButton) findViewById(R.id.imgbtn_device_name);
		btn_device_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
           	    // A fresh EditText for each dialog, because a view that already has a parent
           	    // cannot be set as the view of another dialog.
           	    et_device_name = new EditText(DeviceInfoActivity.this);
				new AlertDialog.Builder(DeviceInfoActivity.this).setTitle("请输入设备新名称")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(et_device_name)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
				           String name =  et_device_name.getText().toString();
				           // Empty input is ignored. The label is updated before the server
				           // answers, and a failed update only shows a toast; the label is not
				           // changed back.
				           if (!name.equals("") && !name.equals(txt_device_name.getText())) {
				        	   txt_device_name.setText(name);
				        	   try {
				        		   // The name is URL-encoded as UTF-8 and passed as a ready query
				        		   // fragment that PutDeviceInfoTask appends after device_id, e.g.
				        		   // "Living room" becomes "&name=Living+room".
				        		   new PutDeviceInfoTask().execute("&name=" + URLEncoder.encode(name, "UTF-8"));
				               } catch (Exception ex) {
				                   Log.e("DeviceInfoActivity", "Exception:+" + ex.getMessage());
				               }
							   dialog.dismiss(); 
				           }
					}
				}).show();
			}
		});
        // First fetch of the device details; onResume, which follows onCreate, starts another.
        new GetDeviceInfoTask().execute();
        
        lv_users = (ListView) findViewById(R.id.lv_users);
        
        adapter = new ArrayAdapter<String>(this, R.layout.common_list_item, mList);
        lv_users.setAdapter(adapter);
        
        // Tapping a row and long-pressing it both confirm and then remove that user through
        // Unbind; the row position is captured and read from mList only when the user confirms.
        lv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
    	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfoActivity.this);
			builder.setMessage("确认删除这条设置吗？");
			builder.setTitle("删除设置");
			
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog,	int which) {
							dialog.dismiss();
							String user = mList.get(position);
							// For an id other than the signed-in user's, Unbind sends act=1, and a
							// "zjok1" reply triggers a refetch.
							new Unbind().execute(user);
						}
					});
	
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			
			builder.create().show();
        }
    });

    lv_users.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,	final int position, long id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfoActivity.this);
    	builder.setMessage("确认删除该用户吗？");
    	builder.setTitle("删除设置");
    	
    	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog,	int which) {
    				dialog.dismiss();
    				String user = mList.get(position);
    				new Unbind().execute(user);
    				}
    			});

    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog,	int which) {
    				dialog.dismiss();
    					}
    		});
    	
    	builder.create().show();
    	
        // Returning true consumes the long press, so the tap listener does not also open a dialog.
        return true;
        }
    });        
        btn_wifi = (ImageButton) findViewById(R.id.imgbtn_conf_wifi);
        btn_wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(DeviceInfoActivity.this, AddDeviceActivity.class);
				// device_id is not passed here; only the "act" extra goes to AddDeviceActivity.
				intent.putExtra("act", "reconfWIFI");
				startActivity(intent);
			}
		});   
        
        btn_calls_info = (ImageButton) findViewById(R.id.imgbtn_calls_info);
        btn_calls_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(DeviceInfoActivity.this, ServiceActivity.class);
				intent.putExtra("device_id", device_id);
				startActivity(intent);
			}
		});
        
        btn_users = (ImageButton) findViewById(R.id.imgbtn_users);
        btn_users.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
           	    et_user = new EditText(DeviceInfoActivity.this);
				new AlertDialog.Builder(DeviceInfoActivity.this).setTitle("请输入新用户手机号码")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(et_user)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        String user =  et_user.getText().toString().trim();
				        // Invalid numbers only show a toast; the dialog is dismissed in both
				        // branches.
				        if (!Utils.isMobileNum(user)) { 
							Toast.makeText(DeviceInfoActivity.this, "手机号码格式错误", Toast.LENGTH_SHORT).show(); 
				        } else {					           
				           try {
				        	   new Bind().execute(user);
				           } catch (Exception ex) {
				        	   Log.e("DeviceInfoActivity", "Exception:+" + ex.getMessage());
				           }					   				           
				        }
				        dialog.dismiss(); 
					}
				}).show();
			}
		});		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Refetches on every return to this screen, e.g. after ServiceActivity or
	    // AddDeviceActivity closes.
	    new GetDeviceInfoTask().execute();  
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_device_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();

		if (id == R.id.action_unbind) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The stronger warning appears only when the signed-in user is admin and other users
			// are listed, since unbinding then affects them too.
			if (is_admin && mList.size() > 0) {
				builder.setMessage("解绑该设备后，所有人都不能查看该设备信息！");
			} else {
				builder.setMessage("解绑该设备后，您将查看不到该设备信息！");
			}
			builder.setTitle("解绑设备").setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("取消", null)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        try {
			        		 //启用解绑线程
			        		 new Unbind().execute(Utils.queryData(getApplicationContext(), "user_id"));
			        } catch (Exception ex) {
			             Log.e("DeviceInfoActivity", "Exception:+" + ex.getMessage());
			        }
				   dialog.dismiss();
				}
			}).show();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
	
	/**
	 * Expects the keys device_name, wifi, due_day, remains, voltage, refresh_time and a users
	 * array of objects with user_id and role. A missing key throws JSONException and a non-numeric
	 * remains or voltage throws NumberFormatException; either stops the method partway, leaving
	 * views already set, and is logged by the caller.
	 */
	private void Analysis(String JsonStr) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonobject, jsonDInfo = new JSONObject(JsonStr);
		int i = 0;
		//解析返回JSON内容
		txt_device_name.setText(jsonDInfo.getString("device_name"));
		txt_device_wifi.setText(jsonDInfo.getString("wifi"));
		// A negative result from Utils.betweenDates for due_day against today makes the remaining
		// count show 0.
		int datediff = Utils.betweenDates(jsonDInfo.getString("due_day"), Utils.getCurDate());
		if (datediff < 0) {	
			txt_alarms_remained.setText("0");
		} else {
			txt_alarms_remained.setText(jsonDInfo.getString("remains"));
		}
		int remains = Integer.parseInt(jsonDInfo.getString("remains"));
		// Orange marks an expired plan or 10 or fewer remaining alarms; the colour is never set
		// back, so it stays for the life of the activity.
		if ((datediff < 0) || (remains <= 10)) { 	
			txt_alarms_remained.setTextColor(Color.argb(255,255,140,0));
		}
		i = Integer.parseInt(jsonDInfo.getString("voltage"));
		// The raw value is clamped to 3500..4000 before the percentage is worked out, so
		// out-of-range readings show 0% or 100%.
		if (i > 4000) i = 4000;
		if (i < 3500) i = 3500;
		if (i < 3650) {	
			txt_voltage.setTextColor(Color.argb(255,255,140,0));
		}
		// Linear map of 3500..4000 to 0..100 with integer division, e.g. 3800 gives 300*100/500 =
		// 60%, and 3749 gives 24900/500 = 49%.
		i = (i - 3500) * 100 / 500;  //100%
		txt_voltage.setText(Integer.toString(i) + "%");
		String refresh_time = Utils.dateToToYesday(jsonDInfo.getString("refresh_time"));
		txt_device_refresh_time.setText(refresh_time);
		JSONArray jsonArray = jsonDInfo.getJSONArray("users");
		// The list is replaced only when the reply has at least one user; an empty array leaves
		// the current entries in place.
		if (jsonArray.length() > 0) mList.clear();
		for(i=0; i < jsonArray.length(); i++){
		    jsonobject = jsonArray.getJSONObject(i);
		    String user = Utils.queryData(getApplicationContext(), "user_id");
		    // The signed-in user with role "1" is left out of the list and reveals the users
		    // panel; every other entry, including the signed-in user with another role, is listed.
		    if ((jsonobject.getString("user_id").equals(user)) && jsonobject.getString("role").equals("1")) {
		    	is_admin = true;
		    	ll_users.setVisibility(View.VISIBLE);
		    }
		    else {
		    	mList.add(jsonobject.getString("user_id"));
		    }
		}
		adapter.notifyDataSetChanged();
	}

	private class GetDeviceInfoTask extends AsyncTask<String, Integer, String> {		
		@Override
		protected String doInBackground(String... params) {
			// Network failures become "", which onPostExecute skips, so the screen keeps its
			// previous values.
			String strJsonRet = "";
			String urlString = "http://www.alarm-server.example/pub/getdevicedetails.php?device_id=" + device_id;
			Log.d(TAG, "Visit: " + urlString);
			try {
				strJsonRet = Utils.visitUrl(urlString);
			} catch (Exception ex) {
				Log.e(TAG, "Exception:" + ex.getMessage());
				strJsonRet = "";
			}					
			return strJsonRet.trim();
		}	
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "GetDeviceInfoTask:onPostExecute(result =" + result + ") called");
			if (!result.equals("")) {
				try {
					Analysis(result);
				} catch(Exception ex) {
					Log.e(TAG, "Exception:" + ex.getMessage());
				}
			}
		}
	}

	private class PutDeviceInfoTask extends AsyncTask<String, Integer, String> {	
		
		@Override
		protected String doInBackground(String... params) {
			String strJsonRet = "";
			// params[0] must already be an encoded "&key=value" fragment; it is appended as is.
			String urlString = "http://www.alarm-server.example/pub/putdeviceinfo.php?device_id=" 
	        + device_id + params[0];
			Log.d(TAG, "Visit: " + urlString);
			try {
				strJsonRet = Utils.visitUrl(urlString);
			} catch (Exception ex) {
				Log.e(TAG, "Exception:" + ex.getMessage());
				// "zjfailed" is a local marker for a failed request, not a server reply.
				strJsonRet = "zjfailed";
			}					
			return strJsonRet.trim();
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "RegisterTask:onPostExecute(result =" + result + ") called");
			if (!result.equals("")) {
				// Only the local failure marker is reported; any server reply, including an error
				// text, produces no message.
				if (result.equals("zjfailed")){
					Toast.makeText(DeviceInfoActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}	
	
	private class Unbind extends AsyncTask<String, Integer, String> {
		private String user = "";
		@Override
		protected String doInBackground(String... params) {
			String strJsonRet = "";
			user = params[0];
			// act=0 when the id is the signed-in user's (unbind the whole device for them), act=1
			// when removing another user.
			String urlString = "http://www.alarm-server.example/pub/unbinddevice.php?device_id=" 
	        + device_id + "&user_id=" + params[0];
			if (user.equals(Utils.queryData(getApplicationContext(), "user_id"))) {
				urlString += "&act=0";
			} else {
				urlString += "&act=1";
			}
			Log.d(TAG, "Visit: " + urlString);
			try {
				strJsonRet = Utils.visitUrl(urlString);
			} catch (Exception ex) {
				Log.e(TAG, "Exception:" + ex.getMessage());
				strJsonRet = "zjfailed";
			}					
			return strJsonRet.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "RegisterTask:onPostExecute(result =" + result + ") called");
			// "zjok0" ends this screen because the device is no longer bound; "zjok1" refetches so
			// the list drops the removed user; any other reply shows a generic failure toast.
			if (result.equals("zjfailed")){
					Toast.makeText(DeviceInfoActivity.this, "设备解绑失败，请稍后重新尝试", Toast.LENGTH_SHORT).show();
			} else if (result.equals("zjok0")) {
				Toast.makeText(DeviceInfoActivity.this, "设备解绑成功", Toast.LENGTH_SHORT).show();
				finish();
			} else if (result.equals("zjok1")) {
				Toast.makeText(DeviceInfoActivity.this, "用户删除成功", Toast.LENGTH_SHORT).show();
				new GetDeviceInfoTask().execute();
			} else{
				Toast.makeText(DeviceInfoActivity.this, "数据更新失败，请稍后重新尝试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class Bind extends AsyncTask<String, Integer, String> {
		/**
		 * Saved in doInBackground and read in onPostExecute; AsyncTask makes the value written in
		 * the background visible on the UI thread.
		 */
		private String user = "";
		@Override
		protected String doInBackground(String... params) {
			String strJsonRet = "";
			user = params[0];
			String urlString = "http://www.alarm-server.example/pub/adduser.php?device_id=" 
	        + device_id + "&user_id=" + params[0];
			Log.d(TAG, "Visit: " + urlString);
			try {
				strJsonRet = Utils.visitUrl(urlString);
			} catch (Exception ex) {
				Log.e(TAG, "Exception:" + ex.getMessage());
				strJsonRet = "zjfailed";
			}					
			return strJsonRet.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "RegisterTask:onPostExecute(result =" + result + ") called");
			if (result.equals("zjfailed")){
					Toast.makeText(DeviceInfoActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
			} else if (result.equals("zjok")) {
				// On "zjok" the new id is appended locally without a refetch; any other reply,
				// including an empty one, shows the failure toast.
				mList.add(user);
				adapter.notifyDataSetChanged();
			} else{
				Toast.makeText(DeviceInfoActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
