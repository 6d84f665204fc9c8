/*
 * Callback contract for one asynchronous HTTP call: start, completion, then a failure or a
 * response.
 */
package com.evrimex.huixiumei.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public interface ApiListener {
    void onStart(Call call);
    void onCompleted(Call call);
    void onFailure(Call call, IOException e);
    void onResponse(Call call, Response response);
}
