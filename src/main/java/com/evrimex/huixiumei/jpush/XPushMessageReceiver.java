/*
 * Reacts to the user opening a push notification by starting WebViewActivity. The notification's
 * title, content and extras are packed into the intent under the NotificationCommand keys, which
 * are the same three values NotificationCommand.parse takes.
 */
package com.evrimex.huixiumei.jpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.evrimex.huixiumei.WebViewActivity;

public final class XPushMessageReceiver extends JPushMessageReceiver {

    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage data) {
        Log.e(TAG, "[onNotifyMessageOpened] " + data);

        Intent intent = new Intent(context, WebViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString(NotificationCommand.NOTIFICATION_TITLE, data.notificationTitle);
        bundle.putString(NotificationCommand.NOTIFICATION_CONTENT, data.notificationContent);
        bundle.putString(NotificationCommand.NOTIFICATION_EXTRAS, data.notificationExtras);

        intent.putExtras(bundle);
        // NEW_TASK allows starting from a context that is not an activity; CLEAR_TOP reuses an
        // existing WebViewActivity in the task and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

}
