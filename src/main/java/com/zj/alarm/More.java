/*
 * A settings-style screen whose rows either show fixed info dialogs, log the user out, or check
 * for an app update. Logging out confirms, sends the stored user_id and auth_key to an unregister
 * endpoint, and on a "zjok" reply clears the stored user_id and closes. The update check runs
 * EnvInfoService on a worker thread and stores the service and its UpdateInfo in fields. It then
 * posts to the main-thread handler, which decides whether to show the upgrade dialog; downFile
 * reuses both fields.
 */
package com.zj.alarm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class More extends ActionBarActivity {

	private LinearLayout ll_swupdate;
	private LinearLayout ll_feedback;
	private LinearLayout ll_unlock;
	private LinearLayout ll_coop;
	private LinearLayout ll_user;
	private TextView tv_user;
	private String TAG = "MoreActivity";
	private ProgressDialog progressDialog;
	private UpdateInfo info;
	/**
	 * Assigned only inside checkUpdate's thread, then read by the handler and downFile, which
	 * therefore depend on a check having run first.
	 */
	EnvInfoService updateInfoService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

		tv_user = (TextView) findViewById(R.id.txt_user);
		tv_user.setText(getIntent().getStringExtra("user_id"));
		ll_user = (LinearLayout) findViewById(R.id.ll_more_uer);
		ll_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logging out is offered only when the intent carried a non-empty user_id.
				if (!getIntent().getStringExtra("user_id").equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(More.this);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setTitle("退出当前用户");
					builder.setMessage("退出当前用户后，该用户的数据不会删除，该手机号依然能收到绑定设备的各种报警信息。下次登录后依然能看见该用户绑定的设备。");
					builder.setCancelable(false);
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The credentials come from stored data, not from the intent
									// extra shown on screen.
									String param = "user_id="
											+ Utils.queryData(getApplication(),
													"user_id")
											+ "&auth_key="
											+ Utils.queryData(getApplication(),
													"auth_key");
									new UnRegisterTask().execute(param);
								}
							}).show();
				}
			}
		});
		ll_swupdate = (LinearLayout) findViewById(R.id.ll_more_swupdate);
		ll_swupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(More.this, "正在获取最新版本信息....",
						Toast.LENGTH_SHORT).show();
				checkUpdate();
			}
		});
		ll_feedback = (LinearLayout) findViewById(R.id.ll_more_feedback);
		ll_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(More.this)
						.setTitle("用户反馈")
						.setMessage("程序猿正在拼命开发中...")
						.setPositiveButton("确定",
								null).show();
			}
		});
		ll_unlock = (LinearLayout) findViewById(R.id.ll_more_unlock);
		ll_unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(More.this)
						.setTitle("公司微信")
						.setMessage("        添加微信公众号\"示例科技\"，在那里可以话费充值、购物、了解公司最新信息！")
						.setPositiveButton("确定",
								null).show();
			}
		});
		ll_coop = (LinearLayout) findViewById(R.id.ll_more_coop);
		ll_coop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(More.this)
						.setTitle("加盟合作")
						.setMessage("程序猿正在拼命开发中...")
						.setPositiveButton("确定",
								null).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_more, menu);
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

	private class UnRegisterTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			String result = "";
			String baseUrl = "http://www.alarm-service.example/pub/unregister_private.php?";
			String url = baseUrl + params[0];
			// the query holds auth_key, so only the base address is logged
			Log.d(TAG, "Visit: " + baseUrl);
			try {
				result = Utils.visitUrl(url);
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
			// On a request failure this stays empty, which onPostExecute treats as a failed
			// logout.
			return result.trim();
		}

		protected void onPostExecute(String result) {
			Log.i(TAG, "RegisterTask:onPostExecute(result =" + result
					+ ") called");
			// Only an exact "zjok" after trimming counts as success; anything else shows a retry
			// toast and keeps the user here.
			if (result.equals("zjok")) {
				Utils.storeData(getApplicationContext(), "user_id", "");
				finish();// 添加返回动作
			} else {
				Toast.makeText(More.this, "删除失败，请重新尝试一次",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * 从服务器获取版本信息
	 */
	private void checkUpdate() {
		// The network call runs off the main thread, and both fields are set before the message is
		// sent, so the handler can read them.
		new Thread() {

			public void run() {
				try {
					updateInfoService = new EnvInfoService(More.this);
					info = updateInfoService.getUpDateInfo();

					if (info != null) {
						// If info is null or an exception is thrown, no message is sent and the
						// user gets no dialog or toast.
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage can show
	 * dialogs. It ignores msg.what, so any message it receives runs the update decision.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (updateInfoService.isNeedUpdate()) {
				showUpdateDialog();
			} else {
				Toast.makeText(More.this, "恭喜您，当前已经是最新版本！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("请升级APP至版本" + info.getVersion());
		builder.setMessage(info.getDescription());
		builder.setCancelable(false);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The download starts only when external storage is mounted; otherwise the user is
				// asked to insert an SD card.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					downFile(info.getUrl());

				} else {
					Toast.makeText(More.this, "必须要有SD卡才能升级，请插入SD卡",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	void downFile(String url) {
		// The progress dialog starts at 0 and, with the handler, is passed to the service that
		// performs the download.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("请稍候...");
		progressDialog.setProgress(0);
		progressDialog.show();
		updateInfoService.downLoadFile(url, progressDialog, handler);
	}

}
