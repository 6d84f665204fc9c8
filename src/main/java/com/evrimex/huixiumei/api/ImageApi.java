/*
 * Uploads an image as a form POST. The file is read whole and turned into a base64 data URI in the
 * data field. Each top-level key of the extra JSON string becomes another form field, and the
 * request is then queued on the shared client.
 */
package com.evrimex.huixiumei.api;

import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图像相关接口
 */
public class ImageApi extends BaseApi {

    /**
     * 上传图片
     * @param postPath POST到服务器上的路径
     * @param filePath 图片路径
     * @param postData 其它数据，形如:{@code {"type":"0","other":"val"}}
     */
    public void upload(String postPath, String filePath, String postData, ApiListener listener) throws JSONException, IOException {
        // A null result covers both an empty path and any read error, and it is raised as
        // IOException before anything is sent.
        String base64 = imageToBase64(filePath);
        if (base64 == null) {
            throw new IOException("Cannot read image: " + filePath);
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("data", base64);
        JSONObject json = new JSONObject(postData);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns numbers and booleans into text, so {"type":0} sends type=0.
            formBuilder.add(key, json.getString(key));
        }
        Request req = new Request.Builder()
                .url(HOST + postPath)
                .post(formBuilder.build())
                .build();
        async(req, listener);
    }

    /**
     * 将图片文件转化为Base64字符串
     */
    @SuppressWarnings("ResultOfMethodCallIgnored") private static String imageToBase64(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // The text after the last dot becomes the MIME subtype, so photo.png gives
        // data:image/png;base64,.
        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
        InputStream input = null;
        byte[] image;
        String type = "data:image/" + ext + ";base64,";
        try {
            input = new FileInputStream(filePath);
            image = new byte[input.available()];
            input.read(image);
            // Base64.DEFAULT inserts line breaks every 76 characters, and the whole image is held
            // in memory twice, as bytes and as text.
            return type + Base64.encodeToString(image, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
