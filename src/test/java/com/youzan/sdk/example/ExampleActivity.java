/*
 * Builds a JavaScript-enabled WebView whose chrome client is a YouzanChromeClient bound to this
 * activity, an image-pick request code and a dispatcher that logs each bridge call, then loads a
 * small page with a file input and a share button. The picker's result comes back through
 * onActivityResult and reaches the client only when its request code matches.
 */
package com.youzan.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.youzan.sdk.web.plugin.YouzanChromeClient;

/**
 * 示例：App 如何把 {@link YouzanChromeClient } 接到自己的 WebView 和 Activity 上
 */
public class ExampleActivity extends Activity {

    public static final int REQUEST_CHOOSE_IMAGE = 0x100;

    private YouzanChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        chromeClient = new YouzanChromeClient();
        chromeClient.setActivity(this);
        // This code must match the check in onActivityResult, or the picked image never reaches
        // the client.
        chromeClient.setAutoRequestId(REQUEST_CHOOSE_IMAGE);
        chromeClient.setDispatcher((method, params) -> Log.i("Example", method + " " + params));
        webView.setWebChromeClient(chromeClient);
        setContentView(webView);
        // The button's YouZanJSBridge.call works only after the client has injected the bridge
        // script; the file input opens the client's file chooser.
        webView.loadDataWithBaseURL("https://example.com/", "<input type=\"file\" accept=\"image/*\">"
                + "<button onclick=\"YouZanJSBridge.call('share', {title: document.title})\">Share</button>",
                "text/html", "UTF-8", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if (requestCode == REQUEST_CHOOSE_IMAGE) {
            chromeClient.receiveImage(data);
        }
    }
}
