/*
 * Base activity that shows a loading dialog, shows an update dialog when UpdateManager reports a
 * new version, and turns notification extras from the launching or any later intent into
 * notificationCommand. Subclasses read notificationCommand after calling super.onCreate, and
 * onStart acts on it when it is an update command. The update listener is registered in onCreate
 * and removed in onDestroy.
 */
package com.evrimex.huixiumei;

import android.content.Intent;
import android.os.Bundle;

import com.evrimex.huixiumei.core.UpdateManager;
import com.evrimex.huixiumei.jpush.NotificationCommand;
import com.evrimex.huixiumei.model.AppVersionInfo;
import com.evrimex.huixiumei.widget.Loading;
import com.evrimex.huixiumei.widget.UpdateDialog;

public class BaseNormalActivity extends BaseActivity {

    /**
     * Stays null when the intent has no notification title extra; onNewIntent replaces it only
     * when the new intent carries one, otherwise the earlier command is kept.
     */
    protected NotificationCommand notificationCommand;

    private UpdateDialog updateDialog;
    private UpdateManager.OnFoundNewVersionsListener updateListener;
    private Loading mLoading;

    /**
     * The Loading dialog is created on the first call and reused afterwards, so repeated calls
     * show the same instance.
     */
    protected void showLoading() {
        if (mLoading == null) {
            mLoading = new Loading(this);
        }
        mLoading.show();
    }

    protected void hideLoading() {
        if (mLoading != null) {
            mLoading.dismiss();
        }
    }

    /**
     * A null info shows nothing; any dialog already open is dismissed before the new one replaces
     * it, so at most one update dialog from this activity is on screen.
     */
    private void showUpdateDialog(AppVersionInfo info) {
        if (info == null) {
            return;
        }

        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        updateDialog = new UpdateDialog(this, info);
        updateDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is set on a shared singleton, so the most recently created activity
        // replaces any earlier one's listener; onDestroy removes it if it is still this one.
        updateListener = new UpdateManager.OnFoundNewVersionsListener() {
            @Override
            public void onFoundNewVersions(UpdateManager manager, final AppVersionInfo info) {
                // Dialogs must be shown on the UI thread, so the callback is routed through
                // runOnUiThread, which runs it at once if already on that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog(info);
                    }
                });
            }
        };
        UpdateManager.instance.setOnFoundNewVersionsListener(updateListener);

        // Extras are parsed only when the title key is present, so launches without a notification
        // leave notificationCommand null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(NotificationCommand.NOTIFICATION_TITLE)) {
            notificationCommand =
                    NotificationCommand.parse(
                            bundle.getString(NotificationCommand.NOTIFICATION_TITLE),
                            bundle.getString(NotificationCommand.NOTIFICATION_CONTENT),
                            bundle.getString(NotificationCommand.NOTIFICATION_EXTRAS));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(NotificationCommand.NOTIFICATION_TITLE)) {
            notificationCommand =
                    NotificationCommand.parse(
                            bundle.getString(NotificationCommand.NOTIFICATION_TITLE),
                            bundle.getString(NotificationCommand.NOTIFICATION_CONTENT),
                            bundle.getString(NotificationCommand.NOTIFICATION_EXTRAS));
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener before destruction keeps the singleton from calling back into a
        // destroyed activity.
        UpdateManager.instance.removeOnFoundNewVersionsListener(updateListener);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs every time the activity becomes visible, so while notificationCommand holds
        // an update command the update dialog is shown again on each start.
        if (notificationCommand == null) {
            return;
        }

        if (notificationCommand.cmd == NotificationCommand.COMMAND_UPDATE) {
            showUpdateDialog(UpdateManager.parseVersionInfo(notificationCommand.commandBody));
        }
    }
}
