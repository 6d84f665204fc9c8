/*
 * Follows a notification opened through the push service, from the broadcast to the page the
 * activity loads. open sends the "notification opened" broadcast the push receiver handles and
 * returns the intent the app starts. start builds WebViewActivity from that intent so the loaded
 * URL and any dialog can be checked. Command 1 steers the page, and command 2 shows the update
 * dialog.
 */
package com.evrimex.huixiumei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jpush.android.service.JPushMessageReceiver;

import com.evrimex.huixiumei.widget.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A notification opened through the push service. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Field names are the ones the update body uses: vision is the version code, build_code the
     * version name. packet_size 12582912 is 12 × 1024 × 1024, which shows as "12.00M".
     */
    private static final String UPDATE_BODY =
            "{\"vision\":5,\"build_code\":\"1.2.0\",\"note\":\"n\",\"path\":\"/apk/5.apk\",\"packet_size\":12582912}";

    /** The push service's "notification opened" broadcast; returns the intent the app started. */
    private static Intent open(String extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package and carries title, content and the raw
        // extras string.
        app.sendBroadcast(new Intent(JPushMessageReceiver.ACTION_NOTIFICATION_OPENED)
                .setPackage(app.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_TITLE, "T")
                .putExtra(JPushMessageReceiver.EXTRA_CONTENT, "C")
                .putExtra(JPushMessageReceiver.EXTRA_EXTRAS, extras));
        // Idling the main looper lets the receiver run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static ActivityController<WebViewActivity> start(String extras) {
        return Robolectric.buildActivity(WebViewActivity.class, open(extras)).setup();
    }

    private static String loaded(ActivityController<WebViewActivity> controller) {
        return shadowOf((WebView) controller.get().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void openedNotificationStartsActivityOnItsPage() {
        String extras = "{\"cmd\":1,\"body\":{\"goto\":\"/goods/9\"}}";
        Intent intent = open(extras);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("T", intent.getStringExtra("x_notification_title"));
        assertEquals("C", intent.getStringExtra("x_notification_content"));
        assertEquals(extras, intent.getStringExtra("x_notification_extras"));
        // The started intent carries exactly NEW_TASK plus CLEAR_TOP and no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());

        // The goto path "/goods/9" is appended to the home URL.
        assertEquals("https://m.webapp.example/goods/9", loaded(start(extras)));
    }

    @Test
    public void gotoOffHostOrBadExtrasLoadHome() {
        // "@other.example/x" appended to the home URL would make the home host a user-info part
        // and other.example the host, so it must be refused. A null extras value and non-JSON
        // extras also fall back to home.
        for (String extras : new String[]{"{\"cmd\":1,\"body\":{\"goto\":\"@other.example/x\"}}",
                null, "not json"}) {
            // The extras value is the assertion message, so a failure shows which case broke,
            // printing null for the null case.
            assertEquals(extras, "https://m.webapp.example", loaded(start(extras)));
        }
    }

    @Test
    public void runningActivityFollowsNewNotification() throws Exception {
        ActivityController<WebViewActivity> controller = start("{}");
        // the launch mode hands a running activity the new intent instead of stacking another
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                controller.get().getPackageManager().getActivityInfo(controller.get().getComponentName(), 0).launchMode);
        // newIntent hands the running activity a fresh notification, and it loads the new page
        // without being rebuilt.
        controller.newIntent(open("{\"cmd\":1,\"body\":{\"goto\":\"/cart\"}}"));
        assertEquals("https://m.webapp.example/cart", loaded(controller));
    }

    @Test
    public void updateNotificationShowsUpdateDialogOnStart() {
        // cmd 2 with a version body shows the update dialog while the activity starts.
        start("{\"cmd\":2,\"body\":" + UPDATE_BODY + "}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog);
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本v1.2.0可以下载啦!", ((TextView) dialog.findViewById(R.id.update_text_title)).getText().toString());
        assertEquals("新版本大小: 12.00M", ((TextView) dialog.findViewById(R.id.update_text_size)).getText().toString());
        assertEquals("n", ((TextView) dialog.findViewById(R.id.update_text_note)).getText().toString());
    }

    @Test
    public void updateNotificationMissingAFieldShowsNoDialog() {
        // Removing only the note field makes the body unusable, so no dialog is shown at all.
        start("{\"cmd\":2,\"body\":" + UPDATE_BODY.replace("\"note\":\"n\",", "") + "}");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
