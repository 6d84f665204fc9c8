/*
 * Checks what a cold start leaves behind: MyApplication has a push registration id and an
 * UpdateManager instance, and the launcher activity is WebViewActivity. That activity starts with
 * the mask shown, a tagged user agent, the "android" interface and the home page loaded.
 */
package com.evrimex.huixiumei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.evrimex.huixiumei.core.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host creates MyApplication, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsMaskedWebViewOnHome() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Robolectric creates MyApplication before the test body, so onCreate has already run
        // here.
        assertFalse(TextUtils.isEmpty(app.registrationID));
        assertNotNull(UpdateManager.instance);

        // The manifest's launch intent must name WebViewActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WebViewActivity.class.getName(), launch.getComponent().getClassName());

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, launch).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The mask stays visible until a page finishes loading, and no load finishes in this test.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_mask).getVisibility());
        // The user agent ends with a fixed client tag that pages can test for.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(";HXM-CLIENT-ANDROID/V1"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("android"));
        // With no notification extras, the home page is loaded.
        assertEquals("https://m.webapp.example", shadowOf(webView).getLastLoadedUrl());
    }
}
