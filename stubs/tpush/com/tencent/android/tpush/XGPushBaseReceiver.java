package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Stand-in for the push SDK, which no package registry serves: just the members the app calls.
 * There is no push service here: onReceive hands XGPushManager's register result to onRegisterResult;
 * the other callbacks have no sender here, and a test plays the service by calling them.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (XGPushManager.ACTION_REGISTER_RESULT.equals(intent.getAction()))
            onRegisterResult(context, 0,
                    new XGPushRegisterResult(intent.getStringExtra(XGPushManager.EXTRA_TOKEN)));
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
