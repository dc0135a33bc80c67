/*
 * Runs the app's self-update end to end against the stub server that AppTest starts. A version
 * entry points at an APK, MainActivity offers the update, and each test checks what follows a tap
 * on 一键更新. The first test serves the APK from its own slow HttpServer, so it can watch the
 * download mid-flight (progress, notification pause and resume) and then let it finish after the
 * activity is stopped. The second places the real APK first and expects an immediate install and a
 * forced close. The third points at a missing file and expects a failure toast.
 */
package com.pritatec.myapplication;

import static com.pritatec.myapplication.StartupTest.click;
import static com.pritatec.myapplication.StartupTest.dialogShowing;
import static com.pritatec.myapplication.StartupTest.launch;
import static com.pritatec.myapplication.StartupTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.pritatec.myapplication.public_function.FileDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/** Self-update: 一键更新 downloads the new APK through FileDownloader and hands it to the installer. */
public class SelfUpdateTest extends AppTest {
    /**
     * MIME type of the installer intent; installIntent picks the start by it, and the
     * failed-download test checks that no started intent carries any type at all.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Where the downloaded APK is expected to land: the Mofang folder on the shared storage volume
     * that AppTest adds, named after version 1.1.
     */
    private final File apk = new File(new File(Environment.getExternalStorageDirectory(), "Mofang"), "1.1.Mofang.apk");

    private Intent installIntent() {
        // started drops earlier starts that don't match, so this returns the first APK-typed start
        // after the tap, waiting for it if needed.
        Intent install = started(i -> APK_TYPE.equals(i.getType()));
        // The APK must be handed over through the app's own FileProvider authority (package name
        // plus ".provider"), not as a plain file URI.
        assertEquals(app.getPackageName() + ".provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("/1.1.Mofang.apk"));
        return install;
    }

    private int downloadNotification() {
        // Takes the first active notification; it is only called once the download is under way,
        // when the download notification is the one expected.
        return app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getId();
    }

    /** Taps the pause/resume button of the download notification (its PendingIntent). */
    private void pauseResume(int id) throws Exception {
        // Rebuilds the Intent of the notification's button; PendingIntent lookup ignores extras,
        // so the notification id passed as request code below is what singles out this
        // notification's button.
        Intent tap = new Intent(app, FileDownloader.DownloadReceiver.class).setAction("PAUSE_RESUME").putExtra("notificationId", id);
        // FLAG_NO_CREATE returns the existing PendingIntent or null, so the assertNotNull proves
        // the notification registered this button rather than this line creating one.
        PendingIntent button = PendingIntent.getBroadcast(app, id, tap, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(button);
        button.send();
        // An always-true condition makes waitUntil a single idle of the main looper, running
        // whatever the receiver posted.
        waitUntil(() -> true);
    }

    @Test
    public void updateNowDownloadsWithProgressPauseAndInstallsAfterTheUserLeft() throws Exception {
        // Read whole so the same bytes can be served and later compared with the saved file.
        byte[] bytes = Files.readAllBytes(Paths.get("target/server-apk/myapplication.apk"));
        CountDownLatch rest = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the download URL below is built from the port
        // it got.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            // Sending the full length up front lets the client know the total before most of the
            // bytes arrive.
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream out = ex.getResponseBody();
            try {
                // Sends 100 bytes, then after 1.1 s another 150, then holds the rest until the
                // latch opens; the progress and pause-resume checks run while the transfer is
                // parked at byte 250.
                out.write(bytes, 0, 100);
                out.flush();
                Thread.sleep(1100);
                out.write(bytes, 100, 150);
                out.flush();
                // Blocks this server thread until the test counts down, so the test decides when
                // the download completes.
                rest.await();
                out.write(bytes, 250, bytes.length - 250);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ex.close();
        });
        slow.start();
        try {
            // Any path works here because the handler is registered on "/".
            server.setVersionField("1.1", "download_url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/app.apk");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            MainActivity activity = controller.get();
            // The app creates the Mofang folder itself at start; writing into it before then would
            // fail.
            waitUntil(() -> apk.getParentFile().exists());
            // A 3-byte file under the target name; the final byte comparison shows the download
            // overwrote it instead of installing it as if already downloaded.
            Files.write(apk.toPath(), new byte[]{1, 2, 3});
            click(dialogShowing("有新版本: 1.1"), "一键更新");
            ProgressDialog progress = (ProgressDialog) dialogShowing("正在下载新版本");
            waitUntil(() -> progress.getProgress() > 0);

            // The first pauseResume sets the flag stored under KEY_PAUSED plus the id, and the
            // second clears it; each read defaults to the opposite of the expected value, so a
            // missing key fails both asserts.
            int id = downloadNotification();
            SharedPreferences state = app.getSharedPreferences(FileDownloader.PREFS_NAME, 0);
            pauseResume(id);
            assertTrue(state.getBoolean(FileDownloader.KEY_PAUSED + id, false));
            pauseResume(id);
            assertFalse(state.getBoolean(FileDownloader.KEY_PAUSED + id, true));

            // The activity is stopped before the rest is released, so the install and the closing
            // of the dialog are checked with the app in the background.
            controller.pause().stop(); // the user leaves the app before the download ends
            rest.countDown();
            installIntent();
            waitUntil(() -> !progress.isShowing());
            assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
            // Unlike the forced path below, an optional update leaves the activity running.
            assertFalse(activity.isFinishing());
        } finally {
            // Counting down again does nothing after success but frees a handler thread left
            // blocked if an assertion failed earlier.
            rest.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void forcedUpdateInstallsAnAlreadyDownloadedApkAndCloses() throws Exception {
        // With this field on version 1.0 the 1.1 update is compulsory (see
        // blockedOrUnknownVersionForcesUpdateAndExitCloses), so after the install the activity
        // closes.
        server.setVersionField("1.0", "is_disabled", "0");
        MainActivity activity = launch();
        waitUntil(() -> apk.getParentFile().exists());
        // A file already matching the real APK is installed without downloading, so no download
        // notification is left.
        Files.copy(Paths.get("target/server-apk/myapplication.apk"), apk.toPath());
        click(dialogShowing("有新版本: 1.1"), "一键更新");
        installIntent();
        assertTrue(activity.isFinishing());
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void failedDownloadClosesProgressWithoutCrashing() throws Exception {
        // A path under the stub server that has no file, so the download fails.
        server.setVersionField("1.1", "download_url", server.baseUrl() + "/apk/missing.apk");
        MainActivity activity = launch();
        click(dialogShowing("有新版本: 1.1"), "一键更新");
        // Picks the ProgressDialog by type rather than by text, since it may close before its text
        // could be matched.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        waitUntil(() -> !progress.isShowing());
        waitUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(apk.exists());
        // Drains every started activity; none may carry a MIME type, which shows no installer
        // intent went out.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) assertNull(i.getType());
    }
}
