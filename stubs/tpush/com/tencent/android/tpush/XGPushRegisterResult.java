package com.tencent.android.tpush;

/*
 * Stand-in for the push SDK, which no package registry serves: just the members the app calls.
 * There is no push service here; a test plays it by calling the receiver with these results.
 */
public class XGPushRegisterResult {
    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
