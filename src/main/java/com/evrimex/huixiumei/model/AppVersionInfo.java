/*
 * Holds one client version record, made of an int code, a version name, a note, a download path
 * and a long size. Each field is read and written through a plain getter and setter with no
 * checks, so any value, including null, is kept as given.
 */
package com.evrimex.huixiumei.model;

/**
 * 客户端版本信息
 */
public class AppVersionInfo {

    private int code;
    private String versionName;
    private String note;
    private String path;
    private long size;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
