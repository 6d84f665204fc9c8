/*
 * Stand-in for the JShare SDK: a share or sign-in target, known by its name.
 */
package cn.jiguang.share.android.api;

public class Platform {

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
