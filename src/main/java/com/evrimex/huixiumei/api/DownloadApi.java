/*
 * Downloads a file from the API host into external storage, resuming from the size of any file
 * already there. download resolves and checks the target path, then sends a GET whose Range header
 * starts at that size. It hands the response to InnerDownloadListener on OkHttp's callback thread.
 * That listener writes the body at the right offset, reports progress for each buffer read, and
 * forwards start, completion, success and failure to the caller's DownloadListener.
 */
package com.evrimex.huixiumei.api;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载
 */
public final class DownloadApi extends BaseApi {

    /**
     * Resolves filename under the external storage root and rejects any name whose canonical path
     * leaves that root, such as one containing '..'. The separator is appended so that a sibling
     * such as /sdcard2 does not pass a /sdcard prefix test.
     */
    private static File getFile(String filename) {
        String path = Environment.getExternalStorageDirectory().getPath();
        File file = new File(path, filename);
        try {
            String basePath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Invalid filename: " + filename);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid filename: " + filename, e);
        }
        return file;
    }

    public void download(String path, String filename, DownloadListener listener) {
        File file = getFile(filename);
        // An existing file counts as a partial download: a 1000-byte file asks for bytes=1000- and
        // writing resumes there.
        long startsPoint = 0;
        if (file.exists()) {
            startsPoint = file.length();
        }
        Request req = new Request.Builder()
                .url(HOST + path)
                .header("RANGE", "bytes=" + startsPoint + "-")
                .build();
        InnerDownloadListener innerListener = new InnerDownloadListener(file, startsPoint, listener);
        async(req, innerListener);
    }

    private static class InnerDownloadListener implements ApiListener {

        private final File file;
        private final long startsPoint;
        private final DownloadListener listener;

        public InnerDownloadListener(File file, long startsPoint, DownloadListener listener) {
            this.file = file;
            this.startsPoint = startsPoint;
            this.listener = listener;
        }

        @Override
        public void onStart(Call call) {
            listener.onStart(call);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            listener.onFailure(call, e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            InputStream inputStream = null;
            BufferedInputStream bufferedInputStream = null;
            RandomAccessFile randomAccessFile = null;
            try {
                ResponseBody body = response.body();
                // Only a 206 answer resumes at startsPoint; a 200 answer carries the whole file.
                long offset = response.code() == 206 ? startsPoint : 0L;
                // Continuing that example, a 206 reply carrying 500 bytes gives total 1500, and
                // counting starts at 1000.
                long total = offset + body.contentLength();
                long current = offset;
                inputStream = body.byteStream();
                // The stream is taken before this check so that the catch block also closes it on
                // an error status.
                if (!response.isSuccessful()) {
                    throw new IOException("Download failed: HTTP " + response.code());
                }
                bufferedInputStream = new BufferedInputStream(inputStream);
                // Mode rwd writes each chunk's content synchronously to the device; on a 200 reply
                // the seek to 0 overwrites the old partial bytes from the start.
                randomAccessFile = new RandomAccessFile(file, "rwd");
                randomAccessFile.seek(offset);
                byte[] buffer = new byte[2048];
                int len;
                while (true) {
                    long beginTime = System.currentTimeMillis();
                    if ((len = bufferedInputStream.read(buffer)) == -1) {
                        break;
                    }
                    randomAccessFile.write(buffer, 0, len);
                    current += len;
                    // 读取可能在同一毫秒内完成，至少按1毫秒计算
                    long elapsed = Math.max(1L, System.currentTimeMillis() - beginTime);
                    // Speed is this buffer's bytes scaled to one second: 2048 bytes read in 4 ms
                    // gives 512000 bytes per second.
                    long speed = len * 1000L / elapsed;
                    listener.onProgress(call, total, current, (float) current / (float) total, speed);
                }
                bufferedInputStream.close();
                randomAccessFile.close();
                listener.onSuccess(call, file);
            } catch (Exception e) {
                try {
                    if (bufferedInputStream != null) {
                        bufferedInputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                } catch (Exception ignore) {
                }
                // This failure arrives after onCompleted was already sent, because InnerCallback
                // reports completion before the body is read.
                listener.onFailure(call, e);
            }
        }

        @Override
        public void onCompleted(Call call) {
            listener.onCompleted(call);
        }

    }

}
