package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/*
 * Stand-in for the push SDK, which no package registry serves: just the members the app calls.
 * There is no push service here: registerPush answers as the service would, with a register result
 * (error 0, a token made here) broadcast to the app's own package; XGPushBaseReceiver hands it on.
 */
public class XGPushManager {
    /** The action of the register result's broadcast; the app's receiver declares it. */
    public static final String ACTION_REGISTER_RESULT = "com.tencent.android.tpush.action.REGISTER_RESULT";
    static final String EXTRA_TOKEN = "token";

    public static void registerPush(Context context) {
        context.sendBroadcast(new Intent(ACTION_REGISTER_RESULT).setPackage(context.getPackageName())
                .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString()));
    }
}
