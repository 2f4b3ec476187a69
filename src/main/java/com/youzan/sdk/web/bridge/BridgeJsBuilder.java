package com.youzan.sdk.web.bridge;

/**
 * 生成注入页面的 js：定义 {@code window.YouZanJSBridge.call(method, params) }，
 * 通过 {@code window.prompt } 把消息发给 App
 */
public class BridgeJsBuilder {

    /**
     * 生成 js
     *
     * @return 可交给 {@code WebView#loadUrl } 的 javascript: 地址
     */
    public String build() {
        // The guard makes a repeat injection on the same page do nothing; the value prompt returns
        // becomes the result of call.
        return "javascript:(function(){if(window.YouZanJSBridge)return;"
                + "window.YouZanJSBridge={call:function(method,params){"
                + "return window.prompt('" + BridgeMessageParser.MARK
                + "'+JSON.stringify({method:method,params:params}));}};})();";
    }
}
