/*
 * Turns a push notification's title, content and JSON extras into an immutable command. parse
 * reads an integer "cmd" and a "body" object from extras, and getCommandBodyString then pulls
 * string fields out of that body, with a fallback. The NOTIFICATION_* constants are the bundle
 * keys under which these three strings travel.
 */
package com.evrimex.huixiumei.jpush;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: 通知命令
 */

public class NotificationCommand {

    /**
     * Named values that cmd can be compared with; parse itself accepts any integer.
     */
    public static final int COMMAND_SILENCE = 0x00;
    public static final int COMMAND_VIEW = 0x01;
    public static final int COMMAND_UPDATE = 0x02;

    public static final String NOTIFICATION_TITLE = "x_notification_title";
    public static final String NOTIFICATION_CONTENT = "x_notification_content";
    public static final String NOTIFICATION_EXTRAS = "x_notification_extras";

    public final String title;
    public final String content;
    public final int cmd;
    public final JSONObject commandBody;


    public static NotificationCommand parse(String title, String content, String extras) {
        // A null or non-JSON extras string gives null; callers must check for it.
        if (extras == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(extras);
            int cmd = object.getInt("cmd");
            JSONObject body = object.getJSONObject("body");
            return new NotificationCommand(title, content, cmd, body);
        } catch (JSONException e) {
            return null;
        }
    }

    private NotificationCommand(String title, String content, int cmd, JSONObject commandBody) {
        this.title = title;
        this.content = content;
        this.cmd = cmd;
        this.commandBody = commandBody;
    }

    /**
     * body is never null here, because parse returns null rather than build a command without one;
     * a missing key yields defaultValue instead of an exception.
     */
    public String getCommandBodyString(String key, String defaultValue) {
        try {
            return commandBody.getString(key);
        } catch (JSONException e) {
            // fall back to the default value.
        }
        return defaultValue;
    }

}
