package com.tencent.android.tpush;

/*
 * Stand-in for the push SDK, which no package registry serves: just the members the app calls.
 * There is no push service here; a test plays it by calling the receiver with these results.
 */
public class XGPushClickedResult {
    private final long actionType;
    private final String title;
    private final String content;
    private final String customContent;

    public XGPushClickedResult(long actionType, String title, String content, String customContent) {
        this.actionType = actionType;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public long getActionType() {
        return actionType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }
}
