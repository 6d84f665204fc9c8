/*
 * Stand-in for the JShare SDK: the signed-in user a platform reports.
 */
package cn.jiguang.share.android.model;

/**
 * A platform's reported user: open id, name, image link and gender, fixed at construction.
 */
public class UserInfo extends BaseResponseInfo {

    private final String openid;
    private final String name;
    private final String imageUrl;
    private final int gender;

    public UserInfo(String originData, String openid, String name, String imageUrl, int gender) {
        super(originData);
        this.openid = openid;
        this.name = name;
        this.imageUrl = imageUrl;
        this.gender = gender;
    }

    public String getOpenid() {
        return openid;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getGender() {
        return gender;
    }
}
