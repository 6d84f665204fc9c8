/*
 * Reports the outcome of a native task back to page script by calling a global function named
 * callback in a WebView. success, error and cancel each build a call such as
 * callback('id','success','a','b'), escape every argument for a single-quoted string, and evaluate
 * it on the UI thread through the Activity.
 */
package com.evrimex.huixiumei.core;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Java代码调Javascript
 */
public final class JavascriptInvoker {

    private static final String CALLBACK_FUNC_OBJECT = "callback";
    private static final String CALLBACK_FUNC_SUCCESS = "success";
    private static final String CALLBACK_FUNC_CANCEL = "cancel";
    private static final String CALLBACK_FUNC_ERROR = "error";

    public final JSONObject params = new JSONObject();

    private Activity activity;
    private WebView webView;
    private String callbackId;

    public JavascriptInvoker(Activity activity, WebView webView, String callbackId) {
        this.activity = activity;
        this.webView = webView;
        this.callbackId = callbackId;
    }

    public void success(String... msgs) {
        callJavascript(CALLBACK_FUNC_SUCCESS, msgs);
    }

    public void error(Throwable t) {
        callJavascript(CALLBACK_FUNC_ERROR, t.getMessage());
    }

    public void cancel() {
        callJavascript(CALLBACK_FUNC_CANCEL);
    }

    /**
     * 转义为单引号包围的Javascript字符串内容
     */
    private static String escapeJs(String s) {
        // A null argument becomes the text null inside the quotes, so script receives the string
        // 'null' rather than a null value.
        if (s == null) {
            return "null";
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; U+2028 and U+2029 are escaped because older script engines end a
        // string literal at them.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    private void callJavascript(final String funcName, final String... params) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder jsFuncBuilder = new StringBuilder();
                jsFuncBuilder.append(CALLBACK_FUNC_OBJECT).append("('")
                        .append(escapeJs(callbackId)).append("','")
                        .append(funcName).append("',");
                for (String item : params) {
                    jsFuncBuilder.append("'")
                            .append(escapeJs(item)).append("',");
                }
                // Drops the trailing comma after the last argument, or after the function name
                // when there are none, so cancel() yields callback('id','cancel').
                jsFuncBuilder.deleteCharAt(jsFuncBuilder.length() - 1);
                jsFuncBuilder.append(')');
                webView.evaluateJavascript(jsFuncBuilder.toString(), null);
            }
        });
    }
}
