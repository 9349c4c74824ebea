/*
 * Fetches the logged-in user's update information and server-side push ids, re-registers push ids
 * that differ from the locally stored ones, and downloads and launches an APK installer.
 * getUpDateInfo starts getEnvInfoTask and then polls until the flag set by that task and the
 * binding flags in Utils are all true, giving up after ten seconds. The task fills the static
 * updateInfo plus channel_id and xg_token, and isNeedUpdate reads that same updateInfo.
 * downLoadFile streams the file on its own thread and reports back through the given Handler via
 * down or failed; down then calls update to start the installer.
 */
package com.zj.alarm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class EnvInfoService {
	private String TAG = "EnvInfoService";
	/**
	 * Written by getEnvInfoTask.onPostExecute and read by the wait loop in getUpDateInfo; volatile
	 * makes the write visible to the loop's thread.
	 */
	private volatile boolean setted = false;
	private String channel_id;
	private String xg_token;
	public EnvInfoService(Context context){
		this.context = context;
		// Read once at construction; a null or empty id makes getUpDateInfo return null without
		// any request.
		this.user_id = Utils.queryData(context, "user_id");
	}
	private static UpdateInfo updateInfo;
	Context context;	
	private String user_id;
	
	public UpdateInfo getUpDateInfo() throws Exception{
		// A fresh object per call; the task fills this same static instance, which isNeedUpdate
		// later reads.
		updateInfo = new UpdateInfo();

		if(user_id != null && !user_id.isEmpty() && !user_id.equals("")){
			new getEnvInfoTask().execute();

            long startTime = System.currentTimeMillis();
            // Spins until the reply is parsed and both push channels are bound, or 10000 ms pass.
            // After a timeout setted may still be false, and the method then returns null.
            while(!(setted && Utils.is_db_binded && Utils.is_xg_binded)){
                if(System.currentTimeMillis()-startTime > 10000)
                    break;
            }

			Log.d(TAG,"msg_push_id="+channel_id);
			Log.d(TAG,"channel_id="+Utils.queryData(context, "channel_id"));
			Log.d(TAG,"xg_a_token="+xg_token);
			Log.d(TAG,"xg_token="+Utils.queryData(context, "xg_token"));

			//changed, start re-register
			if(setted && ((!channel_id.equals(Utils.queryData(context, "channel_id")) && Utils.is_db_binded) ||
					(!xg_token.equals(Utils.queryData(context, "xg_token")) && Utils.is_xg_binded))){
				String param = "user_id="+user_id;
				if(!Utils.is_db_binded && !Utils.is_xg_binded)
					return null;
				if(Utils.is_db_binded)
			    	param += "&channel_id="+Utils.queryData(context, "channel_id");
				if(Utils.is_xg_binded)
					param += "&xg_a_token="+Utils.queryData(context, "xg_token");
				new RegisterTask().execute(param);
			}
			// Returns the info only when the server reply was parsed, whether or not
			// re-registration ran.
			if(setted)
				return updateInfo;
		}
		return null;
	}
	
	/**
	 * Checks inequality of versionName strings, not order, so any difference, even an older server
	 * version, reports an update. If the package lookup fails, now_version stays empty.
	 */
	public boolean isNeedUpdate()
	{
		String new_version =  updateInfo.getVersion();
                String now_version="";
                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
                    now_version=packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
		if(!new_version.equals(now_version))
			  return true;
		else
			  return false;
	}

	ProgressDialog progressDialog;
	Handler handler ;
	/**
	 * Keeps the dialog and handler in fields so down and failed can reach them from the worker
	 * thread. The file is written to Test.apk at the external storage root, and progress counts
	 * the bytes written.
	 */
	public void downLoadFile(final String url,ProgressDialog pDialog, Handler h) 
	{
		 progressDialog = pDialog;
		 handler = h;
	     new Thread(){
	    	 public void run(){
	    		 
	    		 HttpClient client = new DefaultHttpClient();
	    		 HttpGet get = new HttpGet(url);
	    		 HttpResponse response;
	    		 try {
	    			 response = client.execute(get);
	    			 HttpEntity entity = response.getEntity();
	    			 int length = (int) entity.getContentLength();
	    			 // A reported length under 300000 bytes cancels the dialog with no download
	    			 // and no failure toast; an unknown length (-1) also lands here.
	    			 if(length<300000){
	    				 progressDialog.cancel();
	    				 return;
	    			 }
	    			 progressDialog.setMax(length);
	    			 InputStream is = entity.getContent();
	    			 FileOutputStream fileOutputStream = null;
	    			 if (is != null) {
	    				 File file = new File(
	    						 Environment.getExternalStorageDirectory(),
	    						 "Test.apk");
	    				 Log.d(TAG,file.getAbsolutePath());
	    				 fileOutputStream = new FileOutputStream(file);
	    				 byte[] buf = new byte[1024];
	    				 int ch = -1;
	    				 int process = 0;
	    				 while ((ch = is.read(buf)) != -1) {
	    					 fileOutputStream.write(buf, 0, ch);
	    					 process += ch;
	    					 progressDialog.setProgress(process);
	    				 }
	    			 }
	    			 fileOutputStream.flush();
	    			 if (fileOutputStream != null) {
	    				 fileOutputStream.close();
	    			 }
	    			 down();
	    		 } catch (ClientProtocolException e) {
	    				e.printStackTrace();
	    				failed();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				failed();
	    			}
	    	 }

	     }.start();
	}

	/**
	 * Posts to the handler so the dialog is cancelled and the installer started on the handler's
	 * thread.
	 */
	void down() {
		handler.post(new Runnable() {
			public void run() {
				progressDialog.cancel();
				update();
			}
		});
	}

	void failed() {
		handler.post(new Runnable() {
			public void run() {
				progressDialog.cancel();
				Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Opens the same Test.apk path the download wrote, with the package-archive MIME type, so the
	 * system installer handles it.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						"Test.apk")),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

	}

	/**
	 * Sends user_id and the bound push ids to the server. A reply longer than 10 characters that
	 * starts with "zjok" has the rest stored as auth_key, so the key is at least 7 characters.
	 */
	private class RegisterTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... param){
			String status = "";

			String urlString = "http://www.alarm-service.example/pub/regupdate.php?"+param[0];

			Log.d(TAG,"Visit: " + urlString);
			try{
				status = Utils.visitUrl(urlString);
			}
			catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
			// A failed request leaves status empty, which onPostExecute ignores.
			return status.trim();
		}

		@Override
		protected void onPostExecute(String result){
			Log.i(TAG,"RegisterTask:onPostExecute(result ="+result+") called" );

			if(result.length()>10 && result.substring(0,4).equals("zjok")){
				String auth_key = result.substring(4);
				Utils.storeData(context, "auth_key", auth_key);
				Log.d(TAG,"phone: "+user_id+" auth_key stored");
			}
		}
	}
	
	/**
	 * Expects a JSON object with version, description, url, msg_push_id and xg_a_token. A missing
	 * key throws and is caught, leaving setted false, so the wait loop runs until its timeout.
	 */
	private class getEnvInfoTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... param){
			String status = "";
			
			String urlString = "http://www.alarm-service.example/pub/getenvinfo.php?user_id="+user_id;
			
			Log.d(TAG,"Visit: " + urlString);
			try{
				status = Utils.visitUrl(urlString);
			}
			catch (Exception e){
				Log.e(TAG, "Exception:" + e.getMessage());
			}
			return status.trim();
		}
		
		@Override
		protected void onPostExecute(String result){
			Log.i(TAG,"getEnvInfoTask:onPostExecute(result ="+result+") called" );
			if(result.equals(""))
				return;
			
			try {
				JSONObject jsonDInfo = new JSONObject(result);
				updateInfo.setVersion(jsonDInfo.getString("version"));
				updateInfo.setDescription(jsonDInfo.getString("description"));
				updateInfo.setUrl(jsonDInfo.getString("url"));
				channel_id = jsonDInfo.getString("msg_push_id") == null ? "" : jsonDInfo.getString("msg_push_id");
				xg_token = jsonDInfo.getString("xg_a_token") == null ? "" : jsonDInfo.getString("xg_a_token");
				// Set last, after every field is assigned, so the wait loop never sees partial
				// data.
				setted = true;
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
		}
	}
}
