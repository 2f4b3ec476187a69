package com.youzan.sdk.web.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析 {@link BridgeJsBuilder } 注入的 js 通过 prompt 发来的消息
 */
public class BridgeMessageParser {

    /**
     * 消息前缀，用来区分页面自己的 prompt
     */
    static final String MARK = "yzjsbridge:";

    private String method;
    private String params;

    /**
     * @param message prompt 的消息
     */
    public BridgeMessageParser(String message) {
        // Page prompts without MARK are not bridge messages, so method stays null.
        if (message == null || !message.startsWith(MARK)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message.substring(MARK.length()));
            Object value = json.opt("params");
            // A string is quoted again so params is always JSON text: 'text' becomes "text", an
            // object gives {"title":"Hi"}, and missing params give null.
            params = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
            // Read last, so any failure leaves method null and isValid false.
            method = json.getString("method");
        } catch (JSONException e) {
            // 不是 bridge 消息，method 保持为 null
        }
    }

    /**
     * 是否是 bridge 消息
     *
     * @return boolean
     */
    public boolean isValid() {
        return method != null;
    }

    /**
     * @return 方法名
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return 参数的 JSON 文本
     */
    public String getParams() {
        return params;
    }
}
