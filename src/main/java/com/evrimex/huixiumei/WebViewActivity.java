/*
 * Hosts one WebView on the app's web site and bridges its page script to native features. onCreate
 * takes a start path from a view notification, configures and loads the page, keeps links on the
 * site's host inside the WebView and hands other links to external apps; a mask image covers the
 * view until the first page finishes. Page script reaches native code through the object
 * registered as "android": upload opens an image picker whose result returns in onActivityResult
 * and is sent through ImageApi, with the pending JavascriptInvoker kept in uploadInvoker between
 * those two calls. share and oauth answer through their own dialog or invoker, and callJavascript
 * and the loading dialog go through the handler so their work reaches the UI thread.
 */
package com.evrimex.huixiumei;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.android.model.UserInfo;

import com.evrimex.huixiumei.api.ApiListener;
import com.evrimex.huixiumei.api.ImageApi;
import com.evrimex.huixiumei.core.JavascriptInvoker;
import com.evrimex.huixiumei.jpush.NotificationCommand;
import com.evrimex.huixiumei.widget.ShareDialog;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewActivity extends BaseNormalActivity {
    /**
     * Base address of the site; relative paths from notifications are appended to it, and isAppUrl
     * compares links against its host.
     */
    private static String HOST = "https://m.webapp.example";

    /**
     * Path appended to HOST for the first page; left empty it loads HOST itself.
     */
    private String url = "";
    private JavascriptInvoker uploadInvoker;
    private WebView webView;
    private AppCompatImageView imageView;
    /**
     * Set once the first page finishes so the mask is hidden only once.
     */
    private boolean isMaskRemove = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // notificationCommand was filled by super.onCreate, so it must run before this check; only
        // a view command supplies the start path, taken from its "goto" value.
        if (notificationCommand != null) {
            if (notificationCommand.cmd == NotificationCommand.COMMAND_VIEW) {
                url = notificationCommand.getCommandBodyString("goto", "");
            }
        }

        setContentView(R.layout.activity_web_view);

        imageView = (AppCompatImageView) findViewById(R.id.image_mask);
        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // Appends a client marker to the default user agent so pages can tell they are running
        // inside this app.
        settings.setUserAgentString(settings.getUserAgentString() + ";HXM-CLIENT-ANDROID/V1");
        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true); // 设置允许访问文件数据
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        settings.setDefaultTextEncodingName("utf-8");// 设置编码格式
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        // 设置持久存储引擎
        settings.setDatabaseEnabled(true);
        // 设置应用缓存
        settings.setAppCacheEnabled(true);
        // 支持https加载http图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from Lollipop onward, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Page script calls the JavascriptInterface methods below as window.android.*; only
        // methods carrying the @JavascriptInterface annotation are reachable.
        webView.addJavascriptInterface(new JavascriptInterface(), "android");
        webView.setWebChromeClient(new WebChromeClient() {
            public void onSelectionStart(WebView webView) {

            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the site's host stay in the WebView; any other link is offered to an
                // external app and silently dropped if none can open it. Both branches return
                // true, so the WebView never handles navigation on its own.
                if (isAppUrl(url)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    WebViewActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // no application can open this link
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isMaskRemove) return;
                isMaskRemove = true;
                imageView.setVisibility(View.GONE);
            }
        });
        // If the notification path changes the parsed host, for example one starting with a dot,
        // target fails the host check and HOST is loaded instead.
        String target = HOST + url;
        webView.loadUrl(isAppUrl(target) ? target : HOST);
    }

    /**
     * Accepts only non-null http or https URLs whose host matches HOST's host, ignoring case;
     * scheme-less strings, other hosts and null all return false.
     */
    private static boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return host != null
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host.equalsIgnoreCase(Uri.parse(HOST).getHost());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // super.onNewIntent has already reparsed notificationCommand from the new intent when it
        // carried a notification.
        if (notificationCommand == null) {
            return;
        }

        String urlTo = notificationCommand.getCommandBodyString("goto", "");

        if (urlTo == null) {
            return;
        }

        // The same host check as onCreate applies, but a failing target is ignored here and the
        // current page stays.
        String target = HOST + urlTo;
        if (!isAppUrl(target)) {
            return;
        }

        webView.loadUrl(target);
    }

    /**
     * Builds a call such as callJavascript("done", "a", "b") into done("a","b") and runs it on the
     * UI thread via the handler; with no params the trailing-comma removal is skipped and it
     * becomes done().
     */
    public void callJavascript(final String func, final String... params) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                builder.append(func).append('(');
                for (String param: params) {
                    // quote as a JS string literal so the value cannot break out of it
                    builder.append(JSONObject.quote(param)).append(",");
                }

                // Drops the comma left after the last quoted argument.
                if (params.length > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                builder.append(')');
                webView.evaluateJavascript(builder.toString(), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        }, 1);
    }

    /**
     * Back always consumes the key: it steps back through WebView history when possible and
     * otherwise does nothing, so back never closes the activity here; other keys return false
     * without reaching the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // This request code is the one used by upload(), whose invoker and stored path and
            // extraParamsJson are read back here.
            case PictureConfig.CHOOSE_REQUEST:
                if (resultCode == RESULT_OK) {
                    List<LocalMedia> matches = PictureSelector.obtainMultipleResult(data);

                    // Only the first selection is used, since the picker was opened in single mode
                    // with exactly one image required; the compressed file is sent because the
                    // picker was asked to compress.
                    String compressPath = matches.get(0).getCompressPath();

                    ImageApi api = new ImageApi();
                    // A missing "path" or "extraParamsJson" makes getString throw, which the catch
                    // below reports to the page and uses to hide the loading dialog.
                    try {
                        showLoading();
                        api.upload(uploadInvoker.params.getString("path"), compressPath, uploadInvoker.params.getString("extraParamsJson"), new ApiListener() {
                            @Override
                            public void onStart(Call call) {

                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                uploadInvoker.error(e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                try {
                                    String s = response.body().string();
                                    uploadInvoker.success("", s);
                                } catch (IOException e) {
                                    uploadInvoker.error(e);
                                }
                            }

                            @Override
                            public void onCompleted(Call call) {
                                // hideLoading is posted to the handler so the dialog is dismissed
                                // on the UI thread whichever thread runs this callback.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                    }
                                });                              }
                        });
                    } catch (Exception e) {
                        uploadInvoker.error(e);
                        hideLoading();
                    }
                } else {
                    // Any result other than OK, such as the user backing out of the picker, is
                    // reported to the page as a cancel.
                    uploadInvoker.cancel();
                }
                break;
        }
    }

    /**
     * Its methods are called by the WebView on its own background thread, not on the UI thread.
     */
    class JavascriptInterface {

        @android.webkit.JavascriptInterface
        public void upload(String callback, String path, String extraParamsJson) throws JSONException {
            // The invoker is stored in a field because the picker result arrives later in
            // onActivityResult; a second upload call before that result replaces it.
            uploadInvoker = new JavascriptInvoker(WebViewActivity.this, webView, callback);
            uploadInvoker.params.put("path", path);
            uploadInvoker.params.put("extraParamsJson", extraParamsJson);

            PictureSelector.create(WebViewActivity.this)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)
                    .minSelectNum(1)
                    .imageSpanCount(4)
                    .selectionMode(PictureConfig.SINGLE)
                    .previewImage(true)
                    .compress(true)
                    .isCamera(false)
                    .isZoomAnim(true)
                    .enableCrop(false)
                    .glideOverride(160, 160)
                    .withAspectRatio(1, 1)
                    .cropCompressQuality(80)
                    .rotateEnabled(false) // 裁剪是否可旋转图片
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }

        @android.webkit.JavascriptInterface
        public String getClientId() {
            // Returns the registrationID held by the application object.
            return ((MyApplication) getApplicationContext()).registrationID;
        }

        @android.webkit.JavascriptInterface
        public void share(String callback, String params) {
            try {
                new ShareDialog(WebViewActivity.this, callback, params).show();
            } catch (JSONException e) {
                // ShareDialog has reported the bad params to the page; there is nothing to show.
            }
        }

        @android.webkit.JavascriptInterface
        public void oauth(String callback, String platformName) {
            // Each oauth call gets its own invoker, so concurrent logins answer their own
            // callbacks.
            final JavascriptInvoker oauthInvoker = new JavascriptInvoker(WebViewActivity.this, webView, callback);

            JShareInterface.getUserInfo(platformName, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int action, BaseResponseInfo baseResponseInfo) {
                    try {
                        // The cast, the JSON parse of the raw data and a missing "unionid" for
                        // Wechat all throw into the catch below, which reports the error instead
                        // of a partial result.
                        UserInfo userInfo = (UserInfo) baseResponseInfo;
                        JSONObject obj = new JSONObject();

                        JSONObject originJson = new JSONObject(baseResponseInfo.getOriginData());

                        obj.put("origin", originJson);
                        obj.put("openId", userInfo.getOpenid());
                        obj.put("nickname", userInfo.getName());
                        obj.put("figure", userInfo.getImageUrl());
                        obj.put("gender", userInfo.getGender());

                        // QQ gets platform code 2 and reuses the openid as unionId, Wechat gets
                        // code 1 with unionId from the raw "unionid" field; any other platform
                        // name gets neither key.
                        switch (platform.getName()) {
                            case "QQ":
                                {
                                    obj.put("platform", 2);
                                    obj.put("unionId", userInfo.getOpenid());
                                }
                                break;
                            case "Wechat":
                                {
                                    obj.put("platform", 1);
                                    obj.put("unionId", originJson.getString("unionid"));
                                }
                                break;
                        }

                        oauthInvoker.success(obj.toString());
                    } catch (Exception ex) {
                        oauthInvoker.error(ex);
                    }
                }

                @Override
                public void onError(Platform platform, int action, int errorCode, Throwable throwable) {
                    oauthInvoker.error(throwable);
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    oauthInvoker.cancel();
                }
            });
        }
    }
}
