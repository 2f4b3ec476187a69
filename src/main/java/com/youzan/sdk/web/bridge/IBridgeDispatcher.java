package com.youzan.sdk.web.bridge;

/**
 * js 消息分发器，由 App 实现并通过 {@code YouzanChromeClient#setDispatcher } 设置
 */
public interface IBridgeDispatcher {

    /**
     * 分发 js 消息，在后台线程调用
     *
     * @param method js 调用的方法名
     * @param params 参数的 JSON 文本
     */
    void dispatch(String method, String params);
}
