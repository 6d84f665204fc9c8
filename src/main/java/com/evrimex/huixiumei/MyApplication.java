package com.evrimex.huixiumei;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.evrimex.huixiumei.core.UpdateManager;

/**
 * Starts the push service and the update checker; keeps the push registration id that pages read
 * through getClientId.
 */
public class MyApplication extends Application {

    /**
     * Written once here and read by pages through getClientId; the start test expects it
     * non-empty.
     */
    public String registrationID;

    @Override
    public void onCreate() {
        super.onCreate();

        JPushInterface.init(this);
        // Read only after init has run on the line above.
        registrationID = JPushInterface.getRegistrationID(this);

        UpdateManager.create(this);
    }
}
