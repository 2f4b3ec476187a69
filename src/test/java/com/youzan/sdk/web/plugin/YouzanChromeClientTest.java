/*
 * Robolectric tests that build ExampleActivity, take the YouzanChromeClient its onCreate
 * configured, and call the client directly. A WebView subclass stands in for the page and records
 * every loadUrl in order, and bridge calls run in Rhino with window.prompt routed into onJsPrompt.
 * The tests cover progress-based injection, custom or disabled injection, dispatch and prompt
 * fallthrough, the database quota, and image picking in both file-chooser forms.
 */
package com.youzan.sdk.web.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.youzan.sdk.example.ExampleActivity;
import com.youzan.sdk.web.bridge.BridgeJsBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 通过示例 Activity 的 client 测试注入、js 消息、数据库配额和选图；测试扮演 WebView 和页面
 */
@RunWith(RobolectricTestRunner.class)
public class YouzanChromeClientTest {

    /**
     * Expected as the second load after each injected script.
     */
    private static final String READY = "javascript:var isReadyForYouZanJSBridge=true;";

    private final List<String> loaded = new ArrayList<>();
    private ExampleActivity activity;
    private YouzanChromeClient client;
    private WebView page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Taken from the activity's own WebView, so it keeps the activity, request code and
        // dispatcher set in onCreate.
        client = (YouzanChromeClient) shadowOf((WebView) content.getChildAt(0)).getWebChromeClient();
        // Overriding loadUrl records injected scripts instead of running them.
        page = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
    }

    @Test
    public void injectsBridgeOncePerPage() {
        // Progress at or below 35 injects nothing.
        client.onProgressChanged(page, 10);
        client.onProgressChanged(page, 35);
        assertEquals(List.of(), loaded);
        // The first progress above 35 loads the bridge then READY; reaching 100 adds nothing, so
        // injection happens once per page.
        client.onProgressChanged(page, 36);
        client.onProgressChanged(page, 100);
        assertEquals(List.of(new BridgeJsBuilder().build(), READY), loaded);
        // Progress dropping back counts as a new page, so 90 injects again: 2 + 2 = 4 loads.
        client.onProgressChanged(page, 5);
        client.onProgressChanged(page, 90);
        assertEquals(4, loaded.size());
    }

    @Test
    public void injectsSetStringAndNothingWhenDisabled() {
        // The custom string replaces the bridge script; READY still follows it.
        client.setInjectString("javascript:custom();");
        client.onProgressChanged(page, 50);
        assertEquals(List.of("javascript:custom();", READY), loaded);
        // Once disabled, even a full 0 to 100 cycle loads nothing.
        client.enableInjected(false);
        client.onProgressChanged(page, 0);
        client.onProgressChanged(page, 100);
        assertEquals(2, loaded.size());
    }

    @Test
    public void bridgeCallReachesDispatcher() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        client.setDispatcher((method, params) -> got.add(method + " " + params));
        // The prompt is answered at once with a fixed JSON reply, while dispatch runs on another
        // thread, hence the timed poll.
        assertEquals("{\"code\": 200, \"result\":\"\"}", runPage("YouZanJSBridge.call('share', {title: 'Hi'})"));
        assertEquals("share {\"title\":\"Hi\"}", got.poll(5, TimeUnit.SECONDS));
        runPage("YouZanJSBridge.call('log', 'text')");
        // A string param is quoted by BridgeMessageParser, so 'text' arrives as "text" with its
        // quotes.
        assertEquals("log \"text\"", got.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void otherPromptsReachWebViewDialog() {
        // A plain prompt, a marked but unparsable message and a call with no dispatcher all leave
        // the prompt to the WebView, giving null.
        assertNull(runPage("window.prompt('Your name?')"));
        assertNull(runPage("window.prompt('yzjsbridge:{')"));
        client.setDispatcher(null);
        assertNull(runPage("YouZanJSBridge.call('share', {})"));
        assertEquals("Dispatcher is Null", ShadowLog.getLogsForTag("YouzanSDK").get(0).msg);
    }

    @Test
    public void raisesDatabaseQuotaTo5MB() {
        long[] quota = {0};
        // The quota becomes 5 * 1024 * 1024 = 5242880 whatever size was asked for.
        client.onExceededDatabaseQuota("https://example.com", "db", 0, 1, 0, q -> quota[0] = q);
        assertEquals(5242880, quota[0]);
    }

    @Test
    public void picksImageForFileChooser() {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // Without a resolver for this pick intent the client starts nothing, as
        // noGalleryLogsWarning shows.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        List<Uri[]> got = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/media/7");

        assertTrue(client.onShowFileChooser(page, got::add, null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(pick.filterEquals(started.intent));
        assertEquals(ExampleActivity.REQUEST_CHOOSE_IMAGE, started.requestCode);
        // The result passes through ExampleActivity.onActivityResult into receiveImage, which
        // delivers a one-element array.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got.get(0));

        client.onShowFileChooser(page, got::add, null);
        // Both a cancel and an OK result without data deliver null.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(got.get(1));
        client.onShowFileChooser(page, got::add, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertNull(got.get(2));

        List<Uri> single = new ArrayList<>();
        // The single-Uri callback gets the Uri itself rather than an array.
        client.openFileChooser(single::add, "image/*", "");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(List.of(picked), single);
    }

    @Test
    public void noGalleryLogsWarning() {
        // Starts non-null so a null afterwards proves the callback ran.
        Uri[][] got = {new Uri[0]};
        client.onShowFileChooser(page, uris -> got[0] = uris, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(got[0]);
        assertEquals("open image pick failed", ShadowLog.getLogsForTag("YouzanSDK").get(0).msg);
    }

    /**
     * 在页面里运行注入的 js 和 script，window.prompt 交给 client 的 onJsPrompt
     *
     * @return script 的结果；prompt 没被 client 处理时为 null（WebView 会自己弹框）
     */
    private Object runPage(String script) {
        Context cx = Context.enter();
        try {
            Scriptable window = cx.initStandardObjects();
            window.put("window", window, window);
            // Defined on the same object as window, so both prompt and window.prompt reach it.
            window.put("prompt", window, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // The no-op listener is enough; only the string the client confirms is read
                    // back.
                    JsPromptResult result = new JsPromptResult(r -> { });
                    boolean dealt = client.onJsPrompt(page, "https://example.com/", Context.toString(args[0]), "", result);
                    return dealt ? result.getStringResult() : null;
                }
            });
            // The bridge script is prepended so YouZanJSBridge exists; the result is the value of
            // the script's last expression.
            return cx.evaluateString(window, new BridgeJsBuilder().build() + script, "page", 1, null);
        } finally {
            // Pairs with Context.enter even when evaluation throws.
            Context.exit();
        }
    }
}
