/*
 * Stand-in for the JShare SDK (share and sign-in services), which no registry serves and which is
 * not rebuilt: a share to a known target with a link succeeds, anything else fails; nobody is
 * signed in unless a test signs a user in through signIn.
 */
package cn.jiguang.share.android.api;

import android.text.TextUtils;

import cn.jiguang.share.android.model.UserInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JShareInterface {

    private static final int ACTION_SHARE = 9;
    private static final int ACTION_USER_INFO = 8;
    private static final List<String> PLATFORMS =
            Arrays.asList("Wechat", "WechatMoments", "WechatFavorite", "QQ", "QZone");
    private static final Map<String, UserInfo> signedIn = new HashMap<String, UserInfo>();

    /**
     * The listener is called before this returns, as in getUserInfo; JShare calls it later, after
     * the platform replies.
     */
    public static void share(String name, ShareParams params, PlatActionListener listener) {
        Platform platform = new Platform(name);
        if (!PLATFORMS.contains(name)) {
            listener.onError(platform, ACTION_SHARE, 1, new IllegalArgumentException("Unknown platform: " + name));
        } else if (params == null || TextUtils.isEmpty(params.getUrl())) {
            listener.onError(platform, ACTION_SHARE, 2, new IllegalArgumentException("Nothing to share"));
        } else {
            listener.onComplete(platform, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public static void getUserInfo(String name, AuthListener listener) {
        Platform platform = new Platform(name);
        UserInfo user = signedIn.get(name);
        if (user == null) {
            listener.onError(platform, ACTION_USER_INFO, 1, new IllegalStateException("Not signed in: " + name));
        } else {
            listener.onComplete(platform, ACTION_USER_INFO, user);
        }
    }

    /** For tests only: signs user in on the named platform; null signs it out. */
    public static void signIn(String name, UserInfo user) {
        signedIn.put(name, user);
    }
}
