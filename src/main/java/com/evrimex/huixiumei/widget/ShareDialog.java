/*
 * Bottom sheet that lets a web page share a link. The constructor reads title, desc, link and
 * imgUrl from a JSON string into ShareParams and fills a grid from the platforms list. A tap then
 * either copies the link or hands the params to JShareInterface. Each outcome dismisses the dialog
 * and reports to the page through callJavascript with "callback", the given callbackId and a
 * status of success, error or cancel.
 */
package com.evrimex.huixiumei.widget;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;

import com.evrimex.huixiumei.R;
import com.evrimex.huixiumei.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareDialog extends Dialog {

    private View mView;

    private ShareParams shareParams;

    /**
     * Grid entries in display order; the clicked position indexes this list. "image" and "text"
     * feed the item views, and "name" is the platform name passed to JShareInterface.share, except
     * "Copy", which is handled locally.
     */
    private final ArrayList<Map<String, Object>> platforms = new ArrayList<Map<String, Object>>() {{
        add(new HashMap<String, Object>() {{
            put("image", R.drawable.share_wechat);
            put("text", "微信好友");
            put("name", "Wechat");
        }});
        add(new HashMap<String, Object>() {{
            put("image", R.drawable.share_wxcircle);
            put("text", "微信朋友圈");
            put("name", "WechatMoments");
        }});
        add(new HashMap<String, Object>() {{
            put("image", R.drawable.share_wxfavorite);
            put("text", "微信收藏");
            put("name", "WechatFavorite");
        }});
        add(new HashMap<String, Object>() {{
            put("image", R.drawable.share_qq);
            put("text", "QQ好友");
            put("name", "QQ");
        }});
        add(new HashMap<String, Object>() {{
            put("image", R.drawable.share_qzone);
            put("text", "QQ空间");
            put("name", "QZone");
        }});
        add(new HashMap<String, Object>() {{
            put("image", R.drawable.share_copy);
            put("text", "复制链接");
            put("name", "Copy");
        }});
    }};

    public ShareDialog(final WebViewActivity webViewActivity, final String callbackId, String params) throws JSONException {
        super(webViewActivity, R.style.ShareDialogStyle);

        // mView is the root of dialog_share; the dismiss button and the grid are looked up in it
        // before it becomes the content view.
        mView = View.inflate(webViewActivity, R.layout.dialog_share, null);

        Button mButtonDismiss = (Button) mView.findViewById(R.id.share_dismiss_btn);
        // Closing with this button, or by touching outside, sends no callback from this class.
        mButtonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Every field is required; if params is invalid or a key is missing, the error is reported
        // to the page under callbackId and thrown on, so no dialog is made.
        try {
            JSONObject parameters = new JSONObject(params);
            shareParams = new ShareParams();
            shareParams.setShareType(3);
            shareParams.setTitle(parameters.getString("title"));
            shareParams.setText(parameters.getString("desc"));
            shareParams.setUrl(parameters.getString("link"));
            shareParams.setImageUrl(parameters.getString("imgUrl"));
        } catch (Exception e) {
            webViewActivity.callJavascript("callback", callbackId, "error", e.getMessage());
            // Rethrowing after the report means the caller gets the exception instead of a
            // half-built dialog.
            throw e;
        }

        GridView shareListView = (GridView) mView.findViewById(R.id.share_list);
        // SimpleAdapter binds each map's "image" to R.id.image and "text" to R.id.text in
        // widget_share_item; "name" is not shown.
        shareListView.setAdapter(new SimpleAdapter(webViewActivity, platforms, R.layout.widget_share_item, new String[]{"image", "text"}, new int[]{R.id.image, R.id.text}));


        // One listener serves every platform; each callback closes the dialog first, then tells
        // the page the result, passing the error message on failure.
        final PlatActionListener listener = new PlatActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
                dismiss();
                webViewActivity.callJavascript("callback", callbackId, "success");
            }

            @Override
            public void onError(Platform platform, int action, int errorCode, Throwable throwable) {
                dismiss();
                webViewActivity.callJavascript("callback", callbackId, "error", throwable.getMessage());
            }

            @Override
            public void onCancel(Platform platform, int action) {
                dismiss();
                webViewActivity.callJavascript("callback", callbackId, "cancel");
            }
        };

        shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is valid here because the adapter is backed by this same list, and
                // toString on the stored name gives the platform key.
                String name = platforms.get(position).get("name").toString();
                if (name.equals("Copy")) {
                    // Copies only the link, not the title or description, and reports success
                    // right away since no share library call is made.
                    ClipData clipData = ClipData.newPlainText("text", shareParams.getUrl());
                    ClipboardManager clipboardManager = (ClipboardManager) webViewActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(clipData);
                    dismiss();
                    webViewActivity.callJavascript("callback", callbackId, "success");
                } else {
                    // The result arrives later through listener, which also dismisses the dialog.
                    JShareInterface.share(name, shareParams, listener);
                }
            }

        });

        setContentView(mView);
        setCanceledOnTouchOutside(true);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // Full width, height fitting the content, anchored to the bottom of the screen.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;

        dialogWindow.setAttributes(layoutParams);
    }

}
