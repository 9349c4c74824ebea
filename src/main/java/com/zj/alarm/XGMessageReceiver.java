/*
 * Receives callbacks from the push SDK. A registration result stores the token and sets
 * Utils.is_xg_binded, which EnvInfoService waits on and compares against the server's id. Tag,
 * unregister and message results only build a text and log it, since show has an empty body. A
 * notification that is clicked rather than cleared opens History, with device fields from its
 * custom JSON and the title and content saved in title_trans and desc_trans just before
 * updateContent reads them.
 */
package com.zj.alarm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class XGMessageReceiver extends XGPushBaseReceiver {
    public static final String LogTag = "TPushReceiver";
    public static final String TAG = XGMessageReceiver.class.getSimpleName();

    private Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");

    /**
     * Set in onNotifactionClickedResult right before updateContent copies them into the History
     * intent.
     */
    public String title_trans = null;
    public String desc_trans = null;

    // 通知展示
    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult notifiShowedRlt) {
    }

    // 反注册
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        // Each callback returns early without a context, as do those that need a message when it
        // is null.
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d(LogTag, text);

        show(context, text);
    }

    // 设置tag
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d(LogTag, text);

        show(context, text);
    }

    // 删除tag
    @Override
    public void onDeleteTagResult(Context context, int errorCode,
                                  String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d(LogTag, text);

        show(context, text);
    }

    // 通知点击回调 actionType=2为该消息被清除，actionType=0为该消息被点击
    @Override
    public void onNotifactionClickedResult(Context context,
                                           XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";
        // Action types other than opened or cleared leave text empty but still open History.
        if (message.getActionType() == 0L) {
            // 通知在通知栏被点击
            text = "通知被打开 :" + message;
        } else if (message.getActionType() == 2L) {
            // 通知被清除
            text = "通知被清除 :" + message;
        }
        title_trans = message.getTitle();
        desc_trans = message.getContent();
        // 获取自定义key-value
        String customContent = message.getCustomContent();
        // The custom JSON is parsed here only to log its "key" entry; malformed JSON is printed
        // and skipped.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // APP自主处理的过程。。。（被清除的通知不打开页面）
        if (message.getActionType() != 2L)
            updateContent(context, message.getCustomContent());

        Log.d(LogTag, text);

        show(context, text);
    }

    // 注册结果
    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        // Success stores the token and marks the channel bound. Failure clears the stored token
        // and the flag, so EnvInfoService's wait and re-register checks treat this channel as
        // unbound.
        if (errorCode == 0) {
            String token = message.getToken();
            Log.d("TPush", "注册成功，设备xg_token为：" + token);
            Utils.storeData(context, "xg_token", token);
            Utils.is_xg_binded = true;
        } else {
            Log.d("TPush", "注册失败，错误码：" + errorCode + ",错误信息：" + message);
            Utils.storeData(context, "xg_token", "");
            Utils.is_xg_binded = false;
        }
    }

    // 消息透传
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String text = "收到消息:" + message.toString();
        // 获取自定义key-value
        String customContent = message.getCustomContent();

        // Same handling as for notification clicks: only the "key" entry is logged, and a parse
        // error is printed.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(LogTag, text);

        show(context, text);
    }

    /**
     * Empty body, so each text passed here appears only in the log written before the call.
     */
    private void show(Context context, String text) {
    }

    /**
     * Reads device_id and device_name from the custom JSON. If the content is absent, malformed or
     * missing a key, that field stays null and is still put as an extra. Then History is started
     * from the application context.
     */
    private void updateContent(Context context, String content) {
        Log.d(TAG, "updateContent");
        String text = Utils.logStringCache + "";

        // 获取自定义key-value
        String did = null;
        String dname = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject customJson = new JSONObject(content);
                if (!customJson.isNull("device_id")) {
                    did = customJson.getString("device_id");
                }
                if (!customJson.isNull("device_name")) {
                    dname = customJson.getString("device_name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("device_id", did);
        intent.putExtra("device_name", dname);
        intent.putExtra("title", title_trans);
        intent.putExtra("desc", desc_trans);
        intent.setClass(context.getApplicationContext(), History.class);
        // Starting an activity from a non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

}
