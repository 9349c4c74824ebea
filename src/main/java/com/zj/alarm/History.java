/*
 * Shows a device's alarm history as a timeline list. On creation, and again on each
 * pull-to-refresh or window focus gain, a GetItemsTask fetches a JSON array of records from a web
 * endpoint built from the device_id extra. On the main thread, Analysis turns each record into a
 * row map in mData, with a day label, a time, a type icon and connector lines. MyAdapter renders
 * those maps straight from mData. The view must be set up before the first fetch, because Analysis
 * notifies mAdapter.
 */
package com.zj.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj.alarm.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own XListView listener, so pull gestures on the list call onRefresh and
 * onLoadMore below.
 */
public class History extends Activity implements XListView.IXListViewListener {
	public static final String TAG = History.class.getSimpleName();
	private String url;
	private String device_id;
	/**
	 * Each row map holds date, time and img_rec, plus img_up and img_down except at the ends.
	 * Analysis and onRefresh change it on the main thread, so every change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private MyAdapter mAdapter;
	private XListView mListView;
	private Handler mHandler;
	private TextView txt_dname;

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Reuses a recycled row: the holder stored in its tag spares repeated findViewById
			// calls.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_items, null);
				holder.img_rec = (ImageView) convertView
						.findViewById(R.id.item_rec_image);
				holder.date = (TextView) convertView
						.findViewById(R.id.txt_rec_date);
				holder.time = (TextView) convertView
						.findViewById(R.id.txt_rec_time);
				holder.img_down = (ImageView) convertView
						.findViewById(R.id.item_iv_line_down);
				holder.img_up = (ImageView) convertView
						.findViewById(R.id.item_iv_line_up);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.img_rec.setBackgroundResource((Integer) mData.get(position)
					.get("img_rec"));
			holder.date.setText((String) mData.get(position).get("date"));
			holder.time.setText((String) mData.get(position).get("time"));

			// These position checks mirror Analysis, which omits img_up for the first record and
			// img_down for the last. With three rows, row 0 gets only a down line, row 1 both and
			// row 2 only an up line. Setting 0 clears a line left on a recycled view.
			if (position > 0) {
				holder.img_up.setBackgroundResource((Integer) mData
						.get(position).get("img_up"));
			} else {
				holder.img_up.setBackgroundResource(0);
			}

			if (position < getCount() - 1) {

				holder.img_down.setBackgroundResource((Integer) mData.get(position).get("img_down"));
			} else {
				holder.img_down.setBackgroundResource(0);
			}
			
			return convertView;
		}

	}

	public final class ViewHolder {

		public ImageView img_rec;
		public TextView date;
		public TextView time;
		public ImageView img_up;
		public ImageView img_down;
	}

	private class GetItemsTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// A failed request leaves this empty, and onPostExecute then skips parsing, so the
			// current rows stay.
			String jsonStr = "";
			Log.d(TAG, "Visit: " + url);
			try {
				jsonStr = Utils.visitUrl(url);
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
			return jsonStr.trim();
		}

		@Override
		protected void onPostExecute(String result) {

			Log.i(TAG, "GetItemsTask:onPostExecute(Result =" + result
					+ ") called");

			if (!result.equals("")) {

				try {
					// This runs on the main thread, so Analysis may change mData and the adapter
					// directly. JSON errors and a date without a space are caught and logged here.
					Analysis(result);
				} catch (Exception e) {
					Log.e(TAG, "Exception:" + e.getMessage());
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		device_id = getIntent().getStringExtra("device_id");
		// The address is built once per creation from the device_id extra, and every later fetch
		// reuses it.
		url = "http://www.alarm-service.example/pub/getrecords.php?device_id=" + device_id;
		initView();
		// initView must come first, because Analysis calls mAdapter.notifyDataSetChanged.
		geneItems();
	}

	private void initView() {

		mHandler = new Handler();
		mListView = (XListView) findViewById(R.id.list_view);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setAutoLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setRefreshTime(getTime());
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);

		txt_dname = (TextView) findViewById(R.id.txt_dname);
		txt_dname.setText(getIntent().getStringExtra("device_name"));
		String pop_title = getIntent().getStringExtra("title");
		String pop_desc = getIntent().getStringExtra("desc");
		// The notice dialog appears only when both the title and desc extras are present.
		if (pop_title != null && pop_desc != null) {
			new AlertDialog.Builder(this).setTitle(pop_title)
					.setMessage(pop_desc)
					.setPositiveButton("我知道了", null).show();
		}
	}

	@Override
	public void onBackPressed() {

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainActivity.class);
		super.onBackPressed();
		// The activity is started from the application context rather than an Activity, which
		// Android requires FLAG_ACTIVITY_NEW_TASK for.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(intent);

	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This fires on every focus gain, not only the first display.
		if (hasFocus) {
			mListView.autoRefresh();
		}
	}

	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The list empties at once, and onLoad stops the indicator right away rather than
				// when the new records arrive.
				mData.clear();
				geneItems();
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 500);
	}

	public void onLoadMore() {
		// Loading more fetches nothing: it only stops the indicators after the same 500 ms delay.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 500);
	}

	private String getTime() {
		// Two-digit month and day followed by 24-hour time, shown as the list's last refresh time.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm",
				Locale.CHINA);
		return format.format(new Date());
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getTime());
	}

	private List<Map<String, Object>> Analysis(String jsonStr)
			throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonStr);
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonObject;
		String pre_date = "";
		// A non-empty reply replaces the rows, while an empty array leaves them as they are.
		if(jsonArray.length()>0){
			mData.clear();
		}
		for (int i = 0; i < jsonArray.length(); ++i) {

			jsonObject = jsonArray.getJSONObject(i);
			map = new HashMap<String, Object>();

			// Date、Time
			String cur_date = jsonObject.getString("alarm_date").split(" ")[0];
			// Only the first record of each day gets a label. If the first two records share a day
			// and the third differs, the rows get a label, an empty string and a label.
			if (!pre_date.equals(cur_date)) {
				pre_date = cur_date;
				// Day distances 0, 1 and 2 give relative labels; any other value shows the date
				// part itself.
				switch (Utils.betweenDates(Utils.getCurDate(), cur_date)) {
				case 0:
					map.put("date", "今天");
					break;
				case 1:
					map.put("date", "昨天");
					break;
				case 2:
					map.put("date", "前天");
					break;
				default:
					map.put("date", pre_date);
				}
			} else {
				map.put("date", "");
			}
			// time
			map.put("time", jsonObject.getString("alarm_date").split(" ")[1]);

			// alarm img
			String alarm_type = jsonObject.getString("alarm_type");
			int img_id;
			// Each known alarm_type code picks its own icon, and any other code falls back to the
			// generic alarm icon.
			if (alarm_type.equals("1")) {
				img_id = R.drawable.open;
			} else if (alarm_type.equals("2")) {
				img_id = R.drawable.close;
			} else if (alarm_type.equals("3")) {
				img_id = R.drawable.openclose;
			} else if (alarm_type.equals("13")) {
				img_id = R.drawable.openclosewkey;
			} else if (alarm_type.equals("4")) {
				img_id = R.drawable.alarm_picklock;
			} else if (alarm_type.equals("5")) {
				img_id = R.drawable.alarm_key;
			} else if (alarm_type.equals("17")) {
				img_id = R.drawable.oldman;
			} else if (alarm_type.equals("18")) {
				img_id = R.drawable.backhome;
			} else if (alarm_type.equals("7")) {
				img_id = R.drawable.alarm_oldman;
			} else if (alarm_type.equals("8")) {
				img_id = R.drawable.alarm_backhome;
			} else {
				img_id = R.drawable.alarm;
			}

			map.put("img_rec", img_id);

			// Connector lines are left out above the first record and below the last, matching
			// getView's checks.
			if (i > 0) {
				map.put("img_up", R.drawable.line);
			}

			if (i < jsonArray.length() - 1) {
				map.put("img_down", R.drawable.line);
			}

			mData.add(map);
		}
		mAdapter.notifyDataSetChanged();
		return mData;
	}

	private void geneItems() {

		GetItemsTask getItemsTask = new GetItemsTask();
		getItemsTask.execute();
	}
}
