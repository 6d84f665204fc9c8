/*
 * Stand-in for the JShare SDK: a platform's answer, with the JSON it sent.
 */
package cn.jiguang.share.android.model;

public class BaseResponseInfo {

    private final String originData;

    public BaseResponseInfo(String originData) {
        this.originData = originData;
    }

    public String getOriginData() {
        return originData;
    }
}
