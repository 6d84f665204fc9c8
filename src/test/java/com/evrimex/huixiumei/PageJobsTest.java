/*
 * Drives WebViewActivity under Robolectric and checks what a page gets from it: link routing, the
 * back key, image upload, the client id, the share dialog and OAuth sign-in. Each test builds a
 * fresh activity and calls the "android" JavaScript interface object directly. The page's answer
 * is read back as the last JavaScript the WebView evaluated. Answers produced on other threads are
 * waited for with Backend.await before that script is compared.
 */
package com.evrimex.huixiumei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.model.UserInfo;

import com.evrimex.huixiumei.widget.Loading;
import com.evrimex.huixiumei.widget.ShareDialog;
import com.luck.picture.lib.config.PictureConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What pages get from WebViewActivity and its "android" object. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    private WebViewActivity activity;
    private WebView webView;
    private WebViewActivity.JavascriptInterface android;

    @Before
    public void start() {
        // setup runs create, start and resume, so the WebView, its client and its JavaScript
        // interface exist before any test runs.
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.web_view);
        // Robolectric's shadow keeps the object registered under the name "android", the same name
        // a page script would call.
        android = (WebViewActivity.JavascriptInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    /**
     * Each answer to the page is a callback(...) call evaluated in the WebView, so the last
     * evaluated script is the last answer.
     */
    private String evaluated() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void maskHidesWhenFirstPageFinishes() {
        // The first finished page load hides the mask image that covers the WebView at start.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.webapp.example");
        assertEquals(View.GONE, activity.findViewById(R.id.image_mask).getVisibility());
    }

    @Test
    public void appLinksStayInWebViewOthersGoToViewers() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link on the app's own host is loaded in the same WebView and reported as handled, and
        // no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.webapp.example/goods/1"));
        assertEquals("https://m.webapp.example/goods/1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // Another host and a tel: link are both handed out as ACTION_VIEW intents carrying the
        // exact URL, and the WebView keeps its last loaded page.
        for (String url : new String[]{"https://other.example/x", "tel:123"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(url, viewer.getDataString());
        }
        assertEquals("https://m.webapp.example/goods/1", shadowOf(webView).getLastLoadedUrl());

        // nothing handles the link: it is dropped, and the activity goes on
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses to start an intent nothing resolves. The
        // handler must still return true and not crash.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
    }

    @Test
    public void backStepsBackInHistoryAndNeverCloses() {
        // Only key-up is sent. The first press goes back one step in history; the second, with no
        // history left, changes nothing and does not finish the activity.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    /**
     * Calls upload with callback id "cb1", an upload path and a params JSON, then returns the
     * picker it starts, which must be an image picker using CHOOSE_REQUEST.
     */
    private ShadowActivity.IntentForResult pick() throws Exception {
        android.upload("cb1", "/upload/avatar", "{\"type\":\"2\"}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PictureConfig.CHOOSE_REQUEST, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());
        return picker;
    }

    /**
     * Parses a URL-encoded form body. Each pair is split at the first '=', so a value may itself
     * contain '='. A pair with no '=' would throw.
     */
    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    @Test
    public void uploadPostsPickedImageAndAnswersPage() throws Exception {
        // Non-text bytes (i * 7 wraps past 255) make the base64 round trip check every byte value.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File file = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }

        try (Backend backend = new Backend()) {
            // The apostrophe and the trailing newline in this body test escaping, since the body
            // is placed inside a single-quoted JavaScript string.
            backend.responses.put("/upload/avatar", new MockResponse().setBody("{\"id\":\"it's\"}\n"));
            ShadowActivity.IntentForResult picker = pick();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // A Loading dialog shows while the upload runs and is gone by the time the answer is
            // evaluated.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof Loading);
            assertTrue(loading.isShowing());

            Map<String, String> fields = form(backend.take("/upload/avatar"));
            String prefix = "data:image/png;base64,";
            assertTrue(fields.get("data").startsWith(prefix));
            // The image is sent as a data URL, a data:image/png;base64 prefix followed by base64
            // of the file bytes. The type field is copied from the params passed to upload.
            assertArrayEquals(image, Base64.decode(fields.get("data").substring(prefix.length()), Base64.DEFAULT));
            assertEquals("2", fields.get("type"));

            // The HTTP answer arrives on another thread and is posted to the main looper, so the
            // test pumps the looper until the script appears and the dialog closes.
            Backend.await(() -> evaluated() != null && !loading.isShowing());
            // Traces the escaping: the body {"id":"it's"} plus a newline becomes
            // '{"id":"it\'s"}\n', so the quote is backslash-escaped and the newline is written as
            // backslash-n. The empty third argument is the message slot.
            assertEquals("callback('cb1','success','','{\"id\":\"it\\'s\"}\\n')", evaluated());

            // the server drops the connection
            backend.responses.put("/upload/avatar", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
            picker = pick();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // A dropped connection is reported as 'error', followed by a message this test does
            // not pin down.
            Backend.await(() -> evaluated().startsWith("callback('cb1','error','"));
        }

        // the picked image cannot be read
        File missing = new File(activity.getCacheDir(), "gone.png");
        // Backend is already closed here. An unreadable file fails before any request and is
        // answered at once, with no await, naming the file path.
        shadowOf(activity).receiveResult(pick().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        assertEquals("callback('cb1','error','Cannot read image: " + missing.getPath() + "')", evaluated());
    }

    @Test
    public void cancelledPickerAnswersCancel() throws Exception {
        ShadowActivity.IntentForResult picker = pick();
        // A cancelled picker answers 'cancel' with no further arguments, synchronously.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("callback('cb1','cancel')", evaluated());
    }

    @Test
    public void clientIdIsTheRegistrationId() {
        // MyApplication fills registrationID at start, and getClientId must return that same
        // value.
        String id = ((MyApplication) RuntimeEnvironment.getApplication()).registrationID;
        assertFalse(id.isEmpty());
        assertEquals(id, android.getClientId());
    }

    /**
     * Opens the share dialog for the given callback id and params and returns it, already showing.
     */
    private ShareDialog share(String callbackId, String params) {
        android.share(callbackId, params);
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Builds the item view at the position and performs a click on it, as a tap on that grid cell
     * would.
     */
    private static void click(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void shareDialogSharesCopiesAndCloses() throws Exception {
        // Params need all four keys title, desc, link and imgUrl; a missing one is an error, as
        // cb6 below shows.
        String params = "{\"title\":\"T\",\"desc\":\"D\",\"link\":\"https://m.webapp.example/g/1\",\"imgUrl\":\"https://m.webapp.example/i.png\"}";
        ShareDialog dialog = share("cb2", params);
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        GridView grid = (GridView) dialog.findViewById(R.id.share_list);
        // Six targets in this fixed order, so positions 0 to 5 map to these labels. Position 5
        // copies the link and position 3 is the fifth-from-left QQ friend entry.
        String[] texts = {"微信好友", "微信朋友圈", "微信收藏", "QQ好友", "QQ空间", "复制链接"};
        assertEquals(texts.length, grid.getAdapter().getCount());
        for (int i = 0; i < texts.length; i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            assertEquals(texts[i], ((TextView) item.findViewById(R.id.text)).getText().toString());
            assertNotNull(((ImageView) item.findViewById(R.id.image)).getDrawable());
        }

        // Copy link puts the link on the clipboard, closes the dialog and answers success. Share
        // answers use double quotes, unlike the single-quoted upload and oauth answers.
        click(grid, 5);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://m.webapp.example/g/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(dialog.isShowing());
        Backend.await(() -> "callback(\"cb2\",\"success\")".equals(evaluated()));

        dialog = share("cb3", params);
        // A share to a platform (position 3) also closes the dialog at once, and success arrives
        // later from another thread.
        click((GridView) dialog.findViewById(R.id.share_list), 3);
        assertFalse(dialog.isShowing());
        Backend.await(() -> "callback(\"cb3\",\"success\")".equals(evaluated()));

        // with an empty link the share service refuses
        dialog = share("cb4", "{\"title\":\"T\",\"desc\":\"D\",\"link\":\"\",\"imgUrl\":\"\"}");
        // Position 0 with an empty link and image is refused by the share service, and its message
        // is passed through as the error text.
        click((GridView) dialog.findViewById(R.id.share_list), 0);
        Backend.await(() -> "callback(\"cb4\",\"error\",\"Nothing to share\")".equals(evaluated()));

        // params missing a key are an error, and no dialog opens
        android.share("cb6", "{\"title\":\"T\"}");
        // Bad params are answered with the JSON parser's message. The latest dialog is still the
        // cb4 one, so none was created.
        Backend.await(() -> "callback(\"cb6\",\"error\",\"No value for desc\")".equals(evaluated()));
        assertSame(dialog, ShadowDialog.getLatestDialog());

        dialog = share("cb5", params);
        // The dismiss button closes the dialog without a share.
        dialog.findViewById(R.id.share_dismiss_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Cuts the leading callback('id','success',' and the trailing two characters ') to leave the
     * user JSON, then parses it.
     */
    private JSONObject signedIn(String callbackId) throws Exception {
        String prefix = "callback('" + callbackId + "','success','";
        assertTrue(evaluated(), evaluated().startsWith(prefix));
        return new JSONObject(evaluated().substring(prefix.length(), evaluated().length() - 2));
    }

    @Test
    public void oauthAnswersUserOfPlatform() throws Exception {
        try {
            // Before any sign-in, oauth answers an error whose message starts with "Not signed
            // in".
            android.oauth("cb3", "Wechat");
            assertTrue(evaluated().startsWith("callback('cb3','error','Not signed in"));

            String origin = "{\"openid\":\"o1\",\"nickname\":\"N\",\"headimgurl\":\"h\",\"sex\":1,\"unionid\":\"u1\"}";
            // signIn sets the user that oauth then reports for that platform.
            JShareInterface.signIn("Wechat", new UserInfo(origin, "o1", "N", "h", 1));
            android.oauth("cb3", "Wechat");
            // The user JSON keeps the raw origin object and maps its fields to openId, nickname,
            // figure and gender. Platform is 1 for Wechat, and unionId comes from origin's
            // unionid.
            JSONObject user = signedIn("cb3");
            assertEquals("u1", user.getJSONObject("origin").getString("unionid"));
            assertEquals("o1", user.getString("openId"));
            assertEquals("N", user.getString("nickname"));
            assertEquals("h", user.getString("figure"));
            assertEquals(1, user.getInt("gender"));
            assertEquals(1, user.getInt("platform"));
            assertEquals("u1", user.getString("unionId"));

            // For QQ the platform is 2, and with no unionid in origin the unionId falls back to
            // the openId, q1.
            JShareInterface.signIn("QQ", new UserInfo("{\"nickname\":\"Q\"}", "q1", "Q", "h", 2));
            android.oauth("cb4", "QQ");
            user = signedIn("cb4");
            assertEquals(2, user.getInt("platform"));
            assertEquals("q1", user.getString("unionId"));

            // A Wechat user whose origin has no unionid is answered with an error, unlike QQ.
            JShareInterface.signIn("Wechat", new UserInfo("{\"openid\":\"o1\"}", "o1", "N", "h", 1));
            android.oauth("cb5", "Wechat");
            assertTrue(evaluated().startsWith("callback('cb5','error','"));
        } finally {
            // Clears both sign-ins so later tests start signed out.
            JShareInterface.signIn("Wechat", null);
            JShareInterface.signIn("QQ", null);
        }
    }
}
