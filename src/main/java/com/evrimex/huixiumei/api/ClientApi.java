/*
 * Fetches the latest client version information with a blocking GET and returns its data object,
 * or null when anything fails.
 */
package com.evrimex.huixiumei.api;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ClientApi extends BaseApi {
    private static final String URL_GET_LAST = "/__open__/client/last";

    /**
     * 获取手机客户端最新版本信息
     */
    public JSONObject getLast() {
        Request req = new Request.Builder()
                .url(HOST + URL_GET_LAST)
                .build();
        try {
            Response rsp = sync(req);
            String body = rsp.body().string();
            JSONObject json = new JSONObject(body);
            // A nonzero code means the server refused; a missing code field or an unparsable body
            // throws and also ends in null.
            if (json.getInt("code") != 0) {
                return null;
            }
            return json.getJSONObject("data");
        } catch (Exception e) {
            return null;
        }
    }
}
