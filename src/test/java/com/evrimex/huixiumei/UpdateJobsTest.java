/*
 * Covers the update flow from check to install, plus the resumable DownloadApi. UpdateManager
 * polls the LAST path through Backend and records its next check time in the "UpdateManager"
 * preferences, which nextCheckIn reads back. An update notice or a newer version shows an
 * UpdateDialog. Its update button starts a DownloadManager request, and the completion broadcast
 * either starts the installer or shows a toast. Both paths push the next check 300 seconds out,
 * while closing the dialog pushes it 43200 seconds out.
 */
package com.evrimex.huixiumei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.evrimex.huixiumei.api.DownloadApi;
import com.evrimex.huixiumei.api.DownloadListener;
import com.evrimex.huixiumei.core.UpdateManager;
import com.evrimex.huixiumei.widget.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The update check, the update dialog, and DownloadApi. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    /**
     * Path the update check requests; Backend keys its answer on this.
     */
    private static final String LAST = "/__open__/client/last";
    /**
     * Version 5, named 1.2.0, at /apk/5.apk. Its size prints as "12.00M".
     */
    private static final String VERSION_5 =
            "{\"vision\":5,\"build_code\":\"1.2.0\",\"note\":\"n\",\"path\":\"/apk/5.apk\",\"packet_size\":12582912}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Seconds until UpdateManager asks again. */
    private long nextCheckIn() {
        // The stored value is a time in epoch seconds, with 0 when absent, so the difference is
        // seconds from now and a cleared store gives a large negative number.
        long next = app.getSharedPreferences("UpdateManager", Context.MODE_PRIVATE).getLong("next_request_time_v2", 0);
        return next - System.currentTimeMillis() / 1000L;
    }

    private WebViewActivity start() {
        return Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    /**
     * Shown dialogs from earlier activities stay in the list. A dialog's context may wrap the
     * activity, so the wrapper chain is unwrapped to find which activity each dialog belongs to.
     */
    private UpdateDialog updateDialogOf(WebViewActivity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context != activity && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog instanceof UpdateDialog && context == activity && dialog.isShowing()) {
                return (UpdateDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        try (Backend backend = new Backend()) {
            // code 0 with a vision above the installed one counts as a newer version.
            backend.responses.put(LAST, new MockResponse().setBody("{\"code\":0,\"data\":" + VERSION_5 + "}"));
            WebViewActivity activity = start();
            // The check runs on another thread and posts the dialog, so the looper is pumped until
            // it shows.
            Backend.await(() -> updateDialogOf(activity) != null);
            UpdateDialog dialog = updateDialogOf(activity);
            assertEquals("发现新版本v1.2.0可以下载啦!", ((TextView) dialog.findViewById(R.id.update_text_title)).getText().toString());
            assertEquals("新版本大小: 12.00M", ((TextView) dialog.findViewById(R.id.update_text_size)).getText().toString());
            assertEquals("n", ((TextView) dialog.findViewById(R.id.update_text_note)).getText().toString());
        }
    }

    @Test
    public void destroyedScreenIsLetGoUnlessANewerOneListens() {
        ActivityController<WebViewActivity> first = Robolectric.buildActivity(WebViewActivity.class).setup();
        ActivityController<WebViewActivity> second = Robolectric.buildActivity(WebViewActivity.class).setup();
        // The second activity, built last, holds the listener, so destroying the first must leave
        // it in place.
        Object listener = ReflectionHelpers.getField(UpdateManager.instance, "listener");
        first.pause().stop().destroy();
        assertSame(listener, ReflectionHelpers.getField(UpdateManager.instance, "listener"));
        second.pause().stop().destroy();
        // Destroying the activity that holds the listener clears it to null.
        assertNull(ReflectionHelpers.getField(UpdateManager.instance, "listener"));
    }

    @Test
    public void sameVersionOrRefusalAsksAgainIn300s() throws Exception {
        try (Backend backend = new Backend()) {
            // The first body reports version 1, not newer, and the second refuses with code 1.
            // Neither may show a dialog, and both set the next check 300 seconds out.
            String[] bodies = {"{\"code\":0,\"data\":" + VERSION_5.replace("\"vision\":5", "\"vision\":1") + "}",
                    "{\"code\":1,\"data\":" + VERSION_5 + "}"};
            backend.responses.put(LAST, new MockResponse().setBody(bodies[0]));
            WebViewActivity activity = start();
            for (String body : bodies) {
                backend.responses.put(LAST, new MockResponse().setBody(body));
                // Clearing the preferences drops the stored next time, so the following poll is
                // due at once.
                app.getSharedPreferences("UpdateManager", Context.MODE_PRIVATE).edit().clear().commit();
                backend.take(LAST);
                // The new time is written after the request, so the test waits for it, then checks
                // it lies between 299 and 300 seconds ahead.
                Backend.await(() -> nextCheckIn() >= 299);
                assertTrue(nextCheckIn() <= 300);
                assertNull(updateDialogOf(activity));
            }
        }
    }

    /** Starts the app as an update notification does; returns the dialog it shows. */
    private UpdateDialog startWithUpdateNotice() {
        // Builds the intent directly with cmd 2 extras, the same extras a push opens with, and
        // skips the broadcast.
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra("x_notification_title", "T")
                .putExtra("x_notification_extras", "{\"cmd\":2,\"body\":" + VERSION_5 + "}");
        return updateDialogOf(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get());
    }

    /** Presses 立即更新; returns the download's id. */
    private long update() {
        UpdateDialog dialog = startWithUpdateNotice();
        dialog.findViewById(R.id.update_button_update).performClick();
        // Pressing update closes the dialog and queues exactly one download.
        assertFalse(dialog.isShowing());

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        assertEquals(1, shadow.getRequestCount());
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadow.getRequest(id);
        // The download URL joins the version's path to the download host.
        assertEquals("https://m.shop-app.example/apk/5.apk", shadowOf(request).getUri().toString());
        // The file name carries the version code, 5, and lands in the app's external Downloads
        // folder.
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "huixiumei_app_v5.apk");
        assertEquals(Uri.fromFile(saved), shadowOf(request).getDestination());
        return id;
    }

    private void complete(long id, int status) {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Sets the request's status before the completion broadcast, since the receiver reads the
        // result from DownloadManager.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateDownloadsThenInstallsThroughFileProvider() throws Exception {
        long id = update();
        Path apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "huixiumei_app_v5.apk").toPath();
        Files.write(apk, new byte[]{1});
        // Starts the file as owner-only so the test can see the app widen it for reading.
        Files.setPosixFilePermissions(apk, PosixFilePermissions.fromString("rw-------"));
        complete(id, DownloadManager.STATUS_SUCCESSFUL);

        // Success starts the installer with a content URI from the app's FileProvider and the
        // package-archive type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.evrimex.huixiumei.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/huixiumei_app_v5.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(nextCheckIn() >= 299);
        // the installer may read the apk, but no other app may change it
        Backend.await(() -> permissions(apk).contains(PosixFilePermission.OTHERS_READ));
        assertFalse(permissions(apk).contains(PosixFilePermission.OTHERS_WRITE));
    }

    private static Set<PosixFilePermission> permissions(Path path) {
        try {
            return Files.getPosixFilePermissions(path);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failedDownloadSaysSo() {
        long id = update();
        complete(id, DownloadManager.STATUS_FAILED);
        // A failed download shows this toast, starts no installer and still moves the next check
        // about 300 seconds out.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(nextCheckIn() >= 299);
    }

    @Test
    public void closeDelaysNextCheckBy43200s() {
        UpdateDialog dialog = startWithUpdateNotice();
        dialog.findViewById(R.id.update_button_close).performClick();
        assertFalse(dialog.isShowing());
        // The close button defers the next check by 43200 seconds, 12 hours.
        assertTrue(nextCheckIn() >= 43199);
    }

    /** Collects what DownloadApi reports; done once it succeeds or fails. */
    private static final class Recorder implements DownloadListener {
        /**
         * Released by exactly one of onSuccess or onFailure, which is what download waits on.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Holds each reported current byte count in call order.
         */
        final List<Long> progress = new ArrayList<>();
        File saved;
        Exception failure;

        @Override public void onStart(Call call) { }
        @Override public void onCompleted(Call call) { }
        @Override public void onSuccess(Call call, File savePath) { saved = savePath; done.countDown(); }
        @Override public void onFailure(Call call, Exception e) { failure = e; done.countDown(); }
        @Override public void onProgress(Call call, long total, long current, float rate, long speed) { progress.add(current); }
    }

    /**
     * Starts a download of /files/a.bin into the given name and waits up to 10 seconds for it to
     * succeed or fail.
     */
    private Recorder download(String filename) throws InterruptedException {
        Recorder recorder = new Recorder();
        new DownloadApi().download("/files/a.bin", filename, recorder);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        return recorder;
    }

    /** Whether this process still holds file open (Linux). */
    private static boolean isOpen(File file) throws Exception {
        // Each entry under /proc/self/fd is a link to a file this process has open, so a match
        // means the download left its file unclosed.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                if (Files.isSymbolicLink(fd) && Files.readSymbolicLink(fd).toString().equals(file.getCanonicalPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void downloadResumesFromSavedLength() throws Exception {
        // 10000 non-repeating bytes, so any misplaced or duplicated range shows up in the
        // comparison.
        byte[] whole = new byte[10000];
        for (int i = 0; i < whole.length; i++) {
            whole[i] = (byte) (i * 31);
        }
        File file = new File(Environment.getExternalStorageDirectory(), "a.bin");
        file.getParentFile().mkdirs();
        // With no file present, the first download must ask for the range from byte 0.
        file.delete();

        try (Backend backend = new Backend()) {
            backend.responses.put("/files/a.bin", new MockResponse().setBody(new okio.Buffer().write(whole)));
            Recorder first = download("a.bin");
            assertEquals("bytes=0-", backend.take("/files/a.bin").getHeader("Range"));
            assertEquals(file, first.saved);
            assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
            // The last progress value is the full 10000 bytes, and the values never repeat or go
            // back.
            assertEquals(Long.valueOf(whole.length), first.progress.get(first.progress.size() - 1));
            assertFalse(isOpen(file));
            for (int i = 1; i < first.progress.size(); i++) {
                assertTrue(first.progress.get(i) > first.progress.get(i - 1));
            }

            // part of the file already saved: only the rest is asked for and appended
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(whole, 0, 4000);
            }
            backend.responses.put("/files/a.bin", new MockResponse().setResponseCode(206)
                    .setBody(new okio.Buffer().write(whole, 4000, whole.length - 4000)));
            Recorder resumed = download("a.bin");
            assertEquals("bytes=4000-", backend.take("/files/a.bin").getHeader("Range"));
            assertNull(resumed.failure);
            assertArrayEquals(whole, Files.readAllBytes(file.toPath()));

            // the server ignores the range and sends the whole file: it is saved from the start
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(whole, 0, 4000);
            }
            // A plain 200 with the whole body means the range was ignored, so the file is
            // rewritten from its start rather than appended to.
            backend.responses.put("/files/a.bin", new MockResponse().setBody(new okio.Buffer().write(whole)));
            assertNull(download("a.bin").failure);
            assertArrayEquals(whole, Files.readAllBytes(file.toPath()));

            // an error answer is a failure, and the saved file stays as it was
            backend.responses.put("/files/a.bin", new MockResponse().setResponseCode(404).setBody("missing"));
            assertNotNull(download("a.bin").failure);
            assertArrayEquals(whole, Files.readAllBytes(file.toPath()));

            // A dropped connection is reported through onFailure rather than thrown.
            backend.responses.put("/files/a.bin", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
            assertTrue(download("a.bin").failure != null);
        }

        try {
            // A name that leaves the download folder is refused at once with
            // IllegalArgumentException, before any request.
            new DownloadApi().download("/files/a.bin", "../x", new Recorder());
            throw new AssertionError("a name outside the folder was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
