package com.evrimex.huixiumei.api;

import java.io.File;

import okhttp3.Call;

/**
 * Order: onStart, onCompleted, then progress calls ending in onSuccess, or onFailure; HTTP error
 * statuses also arrive as onFailure.
 */
public interface DownloadListener {

    void onStart(Call call);

    /**
     * 保存成功时调用
     * @param savePath 保存位置
     */
    void onSuccess(Call call, File savePath);

    /**
     * 请求结束时调用
     */
    void onCompleted(Call call);

    /**
     * 出现错误时调用
     * @param e 错误信息
     */
    void onFailure(Call call, Exception e);

    /**
     * 正在下载时调用
     * @param total 总量
     * @param current 当前量
     * @param rate 比率
     * @param speedPerSecond 下载速度
     */
    void onProgress(Call call, long total, long current, float rate, long speedPerSecond);

}
