/*
 * Polls the server for a newer app build on a background thread and, once the user accepts one,
 * downloads it through the system DownloadManager and opens the package installer. create builds
 * the shared instance and starts its loop. A screen registers a listener, which is called with the
 * parsed version when the server reports a higher code than the installed one. Polling then stays
 * paused until delay is called, either by that screen or when the download ends. The next allowed
 * check time is kept in SharedPreferences, so the wait outlasts a restart.
 */
package com.evrimex.huixiumei.core;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.evrimex.huixiumei.api.ClientApi;
import com.evrimex.huixiumei.model.AppVersionInfo;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager implements Runnable {
    private static final String SP_KEY_NEXT_REQUEST_TIME = "next_request_time_v2";
    /**
     * Seconds between checks, five minutes, which delay adds to the current time in seconds.
     */
    private static final int REQUEST_INTERVAL = 300;

    public interface OnFoundNewVersionsListener {
        void onFoundNewVersions(UpdateManager manager, AppVersionInfo info);
    }

    public static UpdateManager instance;

    private ClientApi clientApi;
    private int currentVersionsCode;
    private SharedPreferences sharedPreferences;
    private Context context;
    /**
     * volatile because the polling thread reads these while other threads set them.
     */
    private volatile OnFoundNewVersionsListener listener;
    private volatile boolean pause;
    private InnerDownloader downloader;

    public void setOnFoundNewVersionsListener(OnFoundNewVersionsListener listener) {
        this.listener = listener;
    }

    /**
     * Drops listener if it is still the one set, so a destroyed screen is no longer kept or called.
     */
    public void removeOnFoundNewVersionsListener(OnFoundNewVersionsListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * The loop starts at once but makes no request until a listener has been set.
     */
    public static void create(Context context) {
        instance = new UpdateManager(context);
        new Thread(instance).start();
    }

    private UpdateManager(Context context) {
        this.context = context;
        String name = UpdateManager.class.getSimpleName();
        this.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        // Falls back to 1 when the package lookup fails, so any server build above 1 counts as
        // newer.
        int versionCode = 1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        this.currentVersionsCode = versionCode;
        this.clientApi = new ClientApi();
    }

    private long currentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    private boolean canRequest() {
        // 判断是否已有监听器
        if (this.listener == null) {
            return false;
        }
        // 判断是否已暂停请求
        if (pause) {
            return false;
        }
        long now = currentTime();
        // With no stored time the default is now itself, so the very first check is allowed at
        // once.
        long time = this.sharedPreferences.getLong(SP_KEY_NEXT_REQUEST_TIME, now);
        return time <= now;
    }

    /**
     * Lifts the pause and stores now plus seconds as the next allowed check; commit writes the
     * value to disk synchronously on the calling thread.
     */
    public void delay(int seconds) {
        this.pause = false;
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        long time = currentTime() + seconds;
        editor.putLong(SP_KEY_NEXT_REQUEST_TIME, time).commit();
    }

    /**
     * Stops further checks until delay is called, and leaves the stored time as it was.
     */
    public void pause() {
        this.pause = true;
    }

    @Override
    public void run() {
        // Runs for the life of the thread, testing about once a second whether a request is
        // allowed.
        while (true) {
            if (!canRequest()) {
                sleep();
                continue;
            }
            JSONObject json = clientApi.getLast();
            AppVersionInfo info;
            // No answer, unparsable data or a build that is not above the installed one all push
            // the next check five minutes ahead; with installed code 12, a server vision of 12
            // waits, while 13 is offered.
            if (json == null || (info = parseVersionInfo(json)) == null || info.getCode() <= currentVersionsCode) {
                delay(REQUEST_INTERVAL);
                sleep();
                continue;
            }
            OnFoundNewVersionsListener listener = this.listener;
            // The screen may have gone while the request ran; the next one to listen asks again.
            if (listener == null) {
                continue;
            }
            // Pausing before the call keeps the loop from offering the same build again each
            // second while the user decides.
            pause();
            listener.onFoundNewVersions(this, info);
        }
    }

    private void sleep() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * vision is the numeric code compared with the installed one and build_code is the name shown
     * to the user; any missing or wrongly typed field yields null.
     */
    public static AppVersionInfo parseVersionInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            AppVersionInfo info = new AppVersionInfo();
            info.setCode(json.getInt("vision"));
            info.setVersionName(json.getString("build_code"));
            info.setNote(json.getString("note"));
            info.setPath(json.getString("path"));
            info.setSize(json.getLong("packet_size"));
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Cancels a download still in progress before starting the new one, so only one receiver stays
     * registered.
     */
    public void download(AppVersionInfo versionInfo) {
        if (this.downloader != null) {
            this.downloader.cancel();
        }
        this.downloader = new InnerDownloader(context, versionInfo);
        this.downloader.start();
    }

    private static class InnerDownloader {
        public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
        private static final String DOWNLOAD_HOST = "https://m.shop-app.example";

        private DownloadManager downloadManager;
        private long downloadId;
        private Context context;
        private AppVersionInfo versionInfo;
        /**
         * True from start until the completion broadcast, and cancel does nothing while it is
         * false.
         */
        private boolean isWorking;
        private String absoluteApkSavePath;

        public InnerDownloader(Context context, AppVersionInfo versionInfo) {
            this.context = context;
            this.versionInfo = versionInfo;
        }

        public void start() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(DOWNLOAD_HOST + this.versionInfo.getPath()));
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            req.setAllowedOverRoaming(true);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setTitle("会秀美版本更新");
            req.setDescription(String.format("新版v%s下载中...", versionInfo.getVersionName()));
            req.setVisibleInDownloadsUi(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                req.allowScanningByMediaScanner();
            }
            // The path is kept because install needs it after the broadcast arrives.
            File file = getFile();
            absoluteApkSavePath = file.getAbsolutePath();
            req.setDestinationUri(Uri.fromFile(file));
            req.setMimeType(APK_MIME_TYPE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                req.setRequiresDeviceIdle(false);
                req.setRequiresCharging(false);
            }
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = downloadManager.enqueue(req);
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            isWorking = true;
        }

        public void cancel() {
            if (!isWorking) {
                return;
            }
            context.unregisterReceiver(receiver);
            downloadManager.remove(downloadId);
        }

        private final File getFile() {
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // The name carries the numeric version code, so code 13 gives a file ending in
            // _v13.apk in the app's external Downloads folder.
            String filename = String.format("huixiumei_app_v%d.apk", versionInfo.getCode());
            return new File(directory, filename);
        }

        private BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver hears every download completion and queries the status of its own
                // downloadId for each one.
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor == null) {
                    return;
                }
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Pending, running and paused states do nothing; failure shows a short toast
                    // and success opens the installer.
                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                            break;
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            install();
                            break;
                    }
                }
                // Whatever the status, the next check moves five minutes ahead, which also lifts
                // the pause set when the build was offered; unregistering makes the receiver fire
                // once.
                instance.delay(REQUEST_INTERVAL);
                cursor.close();
                context.unregisterReceiver(receiver);
                isWorking = false;
            }
        };

        private void install() {
            setPermission(absoluteApkSavePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(absoluteApkSavePath);
                Uri contentUri = FileProvider.getUriForFile(context, "com.evrimex.huixiumei.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, APK_MIME_TYPE);
            } else {
                intent.setDataAndType(Uri.fromFile(getFile()), APK_MIME_TYPE);
            }
            context.startActivity(intent);
        }

        private static void setPermission(String absolutePath) {
            // The installer may read the apk; only this app may write it.
            String[] command = {"chmod", "644", absolutePath};
            Runtime runtime = Runtime.getRuntime();
            try {
                // chmod runs as a separate process, and its exit status is not awaited.
                runtime.exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
