/*
 * Extends WebChromeClient to do three things: inject a JS bridge script as a page loads, route
 * bridge messages sent through window.prompt to an IBridgeDispatcher, and answer page file-upload
 * requests with the system image picker. Injection runs from onProgressChanged and is gated by
 * injectEnabled; the injected flag makes it happen once per load. For file upload, webChoosePic or
 * webChoosePics stores the WebView callback and then starts the picker with autoRequestId as the
 * request code. The host Activity must pass the picker result to receiveImage, which answers and
 * clears the pending callback.
 */
package com.youzan.sdk.web.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.youzan.sdk.YouzanLog;
import com.youzan.sdk.web.bridge.IBridgeDispatcher;
import com.youzan.sdk.web.bridge.BridgeJsBuilder;
import com.youzan.sdk.web.bridge.BridgeMessageParser;

import java.lang.ref.WeakReference;

/**
 * YouzanSDK 提供的WebChromeClient 实现类， 把这个类设置给WebView 的<br>
 * {@code WebView#setWebChromeClient }方法，即可实现js和android的数据交互
 */
public class YouzanChromeClient extends WebChromeClient {

    /**
     * True once startInject has run for the current load. It is cleared when progress falls back
     * to 35 or below, so the next page gets the script again.
     */
    private boolean injected = false;     //  是否已注入
    private boolean injectEnabled = true; //  是否可以注入

    /**
     * Held weakly so the client does not keep the Activity alive. Once it is collected, the picker
     * cannot open and any pending upload callback receives null.
     */
    private WeakReference<Activity> activityRef = null; //  Activity弱引用
    /**
     * 结果分发器
     */
    private IBridgeDispatcher dispatcher;               //  分发js消息

    /**
     * 注入的js描述
     */
    private String injectString;                        //  注入的js描述
    /**< ========= File choose =========**/
    private ValueCallback<Uri> uploadMessage = null;     // 上传结果消息更新回调
    /**
     * Only one of uploadMessage and uploadMessages is answered per receiveImage call, and
     * uploadMessage is checked first.
     */
    private ValueCallback<Uri[]> uploadMessages = null; //   onShowFileChooser 的回调
    /**
     * Request code for startActivityForResult. It stays 0 until setAutoRequestId is called, and
     * the host must match it in its result handling before calling receiveImage.
     */
    private int autoRequestId;
    /**
     * 获取结果分发器
     *
     * @return {@link IBridgeDispatcher }
     */
    public IBridgeDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * 设置结果分发器
     *
     * @param dispatcher param
     */
    public void setDispatcher(IBridgeDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * 获取注入的js描述
     *
     * @return string
     */
    public String getInjectString() {
        return injectString;
    }

    /**
     * 设置要注入的js描述
     *
     * @param inject param
     */
    public void setInjectString(String inject) {
        this.injectString = inject;
    }

    /**
     * 是否允许注入
     *
     * @param enable param
     */
    public void enableInjected(boolean enable) {
        this.injectEnabled = enable;
    }

    /**
     * 是否可以注入
     *
     * @return boolean
     */
    public boolean isEnableInjected() {
        return injectEnabled;
    }

    /**
     * 数据库超出配额时，把配额设为5M
     *
     * @param origin           param
     * @param databaseIdentify param
     * @param currentQuota     param
     * @param estimatedSize    param
     * @param totalUsedQuota   param
     * @param quotaUpdater     param
     */
    @Override
    public void onExceededDatabaseQuota(String origin, String databaseIdentify,
                                        long currentQuota, long estimatedSize, long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
        // 配额固定设为5M
        quotaUpdater.updateQuota(1024 * 1024 * 5);
    }

    @Override
    public void onProgressChanged(WebView webview, int newProgress) {
        // Trace for one load: progress 10 clears the flag, 50 injects and sets the flag, and 90
        // finds the flag set and does nothing. A first report above 80 is already handled by the
        // branch before it.
        if (isEnableInjected()) {
            if (newProgress <= 35) {
                injected = false;
            } else if (!injected) {
                startInject(webview);
            }
            if (newProgress > 80) {
                if (!injected) {
                    startInject(webview);
                }
            }
        }
        super.onProgressChanged(webview, newProgress);
    }

    /**
     * 开始注入 js
     *
     * @param web WebView 实例
     */
    private void startInject(WebView web) {
        // The flag is set before the null check. A null WebView therefore still counts as
        // injected, and there is no retry until progress drops to 35 or below.
        injected = true;
        if (web == null) {
            return;
        }
        String injectedJs = getInjectString();
        // A null or empty custom string falls back to the default script from BridgeJsBuilder.
        if (TextUtils.isEmpty(injectedJs)) {
            injectedJs = new BridgeJsBuilder().build();
        }
        web.loadUrl(injectedJs);
        // Runs after the bridge script so the page sees the readiness global only once the script
        // has been loaded.
        web.loadUrl("javascript:var isReadyForYouZanJSBridge=true;");
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {

        // For a bridge message the prompt is confirmed with a fixed code-200 JSON and true is
        // returned, so no dialog appears. The dispatcher's own result is not part of this reply
        // because it runs later.
        if (dealJsPromptMessage(message)) {
            /*
             * message contains a bridge message:
			 * 1. create a js communication channel by prompt this message.
			 * 2. no window.prompt popup.
			 *
			 * the 200 response is the default response for bridge message.
			 */
            result.confirm("{\"code\": 200, \"result\":\"\"}");
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * js 分发actual message
     *
     * @param message param
     * @return 是否分发成功
     */
    private boolean dealJsPromptMessage(String message) {
        if (null != getDispatcher()) {
            final BridgeMessageParser parser = new BridgeMessageParser(message);
            // A message that does not parse as a bridge message returns false and falls back to
            // the default prompt handling.
            if (!parser.isValid()) {
                return false;
            }
            // 开启线程，分发消息
            new Thread() {
                @Override
                public void run() {
                    getDispatcher().dispatch(parser.getMethod(), parser.getParams());
                }
            }.start();
            return true;
        } else {
            // With no dispatcher set, every prompt goes to the default handling.
            YouzanLog.w("Dispatcher is Null");
        }
        return false;
    }

    /**
     * 从弱引用中获取Activity
     *
     * @return Activity
     */
    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * 设置Activity 引用
     *
     * @param activity param
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * 根据调用源获取请求码
     *
     * @return int
     */
    private int getAutoRequestId() {
        return autoRequestId;
    }

    /**
     * 根据调用源设置请求码
     *
     * @param autoRequestId param
     */
    public void setAutoRequestId(int autoRequestId) {
        this.autoRequestId = autoRequestId;
    }

    /**
     * 旧版 WebView 的文件选择回调
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Both openFileChooser overloads ignore the accept type and capture hints and always open
        // the image picker.
        webChoosePic(uploadMsg);
    }

    /**
     * 旧版 WebView 的文件选择回调
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        webChoosePic(uploadMsg);
    }

    /**
     * 文件选择回调
     */
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true claims the request, so the callback must later be answered through
        // receiveImage.
        webChoosePics(filePathCallback); //  通过选照片的方式获取图片路径
        return true;
    }

    /**
     * intent 选择照片
     */
    private void startActivityForChoosePic() {
        Activity activity = getActivity();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Each failure path calls receiveImage(null), so the pending callback is released with
        // null instead of being left waiting.
        if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(intent, getAutoRequestId());
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "系统没有相册", Toast.LENGTH_SHORT).show();
                receiveImage(null);
            } catch (Exception e) {
                e.printStackTrace();
                receiveImage(null);
            }
        } else {
            YouzanLog.w("open image pick failed");
            receiveImage(null);
        }
    }

    /**
     * 保存回调并打开相册选择图片
     */
    protected void webChoosePic(ValueCallback<Uri> msg) {
        // Replaces any earlier callback that is still pending, and that earlier callback is never
        // answered.
        this.uploadMessage = msg;
        startActivityForChoosePic();
    }

    /**
     * 保存回调并打开相册选择图片
     */
    protected void webChoosePics(ValueCallback<Uri[]> msg) {
        this.uploadMessages = msg;
        startActivityForChoosePic();
    }

    /**
     * 当选择完数据后的,回调处理方法
     *
     * @param data param
     */
    public void receiveImage(Intent data) {
        // Example: a cancelled pick passes null data, so either callback receives null. A
        // successful pick gives the old callback the Uri itself and the new one a one-element
        // array parsed from the data string. Each callback is cleared after use, so a second call
        // does nothing.
        if (uploadMessage != null) {
            Uri uri = data == null ? null : data.getData();
            uploadMessage.onReceiveValue(uri);
            uploadMessage = null;
        } else if (uploadMessages != null) {
            Uri[] uris = data == null || data.getData() == null ? null : new Uri[]{
                    Uri.parse(data.getDataString())
            };
            uploadMessages.onReceiveValue(uris);
            uploadMessages = null;
        }
    }
}
