package com.youzan.sdk;

import android.util.Log;

/**
 * YouzanSDK 的日志工具，所有日志使用同一个 tag
 */
public class YouzanLog {

    /**
     * Tests read warnings back by this exact tag, so keep it unchanged.
     */
    private static final String TAG = "YouzanSDK";

    /**
     * 输出警告日志
     *
     * @param msg param
     */
    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
