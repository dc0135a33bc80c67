/*
 * Drives the app-details screen under Robolectric against the stub server that the base class
 * supplies. It checks how the details are shown, and the download flow into the Mofang folder with
 * its notification and installer hand-off. It also covers an APK that is already present, pausing
 * and cancelling, servers that ignore a range or cannot be reached, third-party sources and
 * copying the link. The static helpers login, open, shown, text, menu and serverApp are also used
 * by the other store tests. A test that needs a user must call login before it opens a screen,
 * because the app reads the token from PrefsStorage. Edits to the server's state are made while
 * holding the server's monitor.
 */
package com.pritatec.myapplication.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.FileDownloader;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressDrawable;
import com.pritatec.myapplication.ui.appinfo.AppInfoActivity;
import com.pritatec.myapplication.ui.login.login;
import com.pritatec.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/** App details, download (button, notification, installer) and copying the link, against the stub server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppInfoTest extends AppTest {

    /** Stores the token the server issues for test1's login, as the login screen does. */
    static void login(String server) throws Exception {
        // The credentials go out as a JSON body, so setDoOutput must be on before getOutputStream
        // is called.
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/api/index.php?module=user&action=login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("{\"identifier\":\"test1\",\"password\":\"123456\"}".getBytes(StandardCharsets.UTF_8));
        // On a 4xx or 5xx answer, HttpURLConnection.getInputStream throws, so a failed login fails
        // the test before any token is stored.
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The token is taken from data.token in the answer and saved under the key "token", which
        // is where the app looks for it.
        new PrefsStorage(RuntimeEnvironment.getApplication()).putString("token", answer.getJSONObject("data").getString("token"));
    }

    /** Opens the details screen as the list rows do. */
    static AppInfoActivity open(String appId) {
        // Only getParam1 carries the app id here. install is "false", which is what a tap on a
        // list row sends, as assertDetails in StoreListsTest confirms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppInfoActivity.class)
                .putExtra("getParam1", appId).putExtra("getParam2", "").putExtra("getParam3", "").putExtra("install", "false");
        // setup() takes the activity through create, start and resume, so its request for the
        // details has already been sent when this returns.
        return Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
    }

    /**
     * The name field stays empty until the details arrive, so waiting for non-empty text in
     * textView2 means the whole screen has been filled.
     */
    static AppInfoActivity shown(String appId) {
        AppInfoActivity a = open(appId);
        waitUntil(() -> text(a, R.id.textView2).length() > 0);
        return a;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicking imageView4 must create a popup, because the item is fired through the latest
     * ShadowPopupMenu rather than by a tap on the menu.
     */
    static void menu(AppInfoActivity a, int item) {
        a.findViewById(R.id.imageView4).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Fails at once unless the latest dialog is an AlertDialog whose appcompat title matches, so a
     * test can't press a button on the wrong dialog.
     */
    private static AlertDialog dialog(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog);
        assertEquals(title, ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) d;
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Drains every started intent and keeps the last one that matches. Intents that don't match
     * are consumed, so a later call never sees them. A one-element array is used because the
     * lambda can only capture effectively final locals.
     */
    private Intent started(Predicate<Intent> which) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (which.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean installer(Intent i) {
        // An intent counts as the installer only if it is ACTION_VIEW with the APK MIME type. Any
        // other activity start is ignored.
        return Intent.ACTION_VIEW.equals(i.getAction()) && "application/vnd.android.package-archive".equals(i.getType());
    }

    private void canDownload(String flag) {
        // "1" lets the download button work and "0" makes it refuse with a toast, as the refusal
        // test shows.
        new PrefsStorage(app).putString("can_download", flag);
    }

    private static File apk(String name) {
        // The file is named "<id>.<name>.apk" under Mofang/ in external storage. For app 1 that is
        // "1.计算器.apk".
        return new File(Environment.getExternalStorageDirectory(), "Mofang/" + name);
    }

    /** The server's record of an app (edit it inside synchronized (server)). */
    static JSONObject serverApp(StubServer server, String id) throws Exception {
        // Returns the live object from the server's state, not a copy, so a put on it changes what
        // the server answers next. The second test relies on this when it changes app 3's
        // description.
        JSONArray apps = server.state().getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("id").equals(id)) return apps.getJSONObject(i);
        }
        // An unknown id fails the test with the id as the message.
        throw new AssertionError(id);
    }

    @Test
    public void detailsShowTheAppsFieldsTagsAndScreenshotsAndBackCloses() {
        AppInfoActivity a = shown("1");
        assertEquals("计算器", text(a, R.id.textView2));
        assertEquals("魔方测试工作室", text(a, R.id.textView3));
        assertEquals("1200", text(a, R.id.textView6));
        assertEquals("1.2 MB", text(a, R.id.textView8));
        assertEquals("版本: 2.0 更新时间: 2024-05-01 10:00:00", text(a, R.id.textView13));
        assertEquals("备案号: 测ICP备20240001号", text(a, R.id.textView14));
        assertEquals("实用工具榜第1名", text(a, R.id.textView10));
        assertEquals("实用工具", text(a, R.id.textView11));
        assertEquals("4.5★", text(a, R.id.textView4));
        CharSequence description = ((TextView) a.findViewById(R.id.textView16)).getText();
        // The description is shown as a Spanned with its markup parsed, so no "<" from a tag is
        // left in the text.
        assertTrue(description instanceof Spanned);
        assertTrue(description.toString().startsWith("计算器：支持加减乘除"));
        assertFalse(description.toString().contains("<"));

        RecyclerView tags = a.findViewById(R.id.recyclerView), shots = a.findViewById(R.id.recyclerView2);
        assertEquals(3, shots.getAdapter().getItemCount());
        // The tag list must keep the server's order, and at least one screenshot row must be laid
        // out, not only counted by the adapter.
        waitUntil(() -> texts(tags).equals(Arrays.asList("实用", "计算", "工具")) && shots.getChildCount() > 0);
        ImageView icon = a.findViewById(R.id.imageView77);
        // The wait ends only when the icon holds a bitmap whose width is not 64.
        waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() != 64);

        // imageView3 acts as the back control and finishes the activity.
        a.findViewById(R.id.imageView3).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void detailsShowPlainTextAsIsADefaultRatingAndCloseForAnUnknownApp() throws Exception {
        // The edit is made under the server's lock so that it can't interleave with a request the
        // stub is serving.
        synchronized (server) {
            serverApp(server, "3").put("description", "最低气温 < 5 度\n请注意保暖");
        }
        AppInfoActivity a = shown("3");
        // Text with a bare "<" and a newline is shown exactly as sent. Compare the previous test,
        // where markup is parsed.
        assertEquals("最低气温 < 5 度\n请注意保暖", text(a, R.id.textView16));
        // App 3 is expected to show the default rating of 5.0★.
        assertEquals("5.0★", text(a, R.id.textView4));

        // There is no app 99 on the server, so the screen must close itself and show the failure
        // toast instead of staying empty.
        AppInfoActivity missing = open("99");
        waitUntil(missing::isFinishing);
        assertEquals("获取应用详情失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFetchesTheApkIntoMofangAndHandsItToTheInstaller() throws Exception {
        login(server.baseUrl());
        canDownload("1");
        AppInfoActivity a = shown("1");
        Button button = a.findViewById(R.id.button);
        button.performClick();
        // The progress layout is visible straight after the click, before any bytes arrive.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressLayout).getVisibility());

        Intent install = started(AppInfoTest::installer);
        assertTrue(apk("1.计算器.apk").length() > 0);
        assertEquals(providerUri(apk("1.计算器.apk")), install.getData().toString());
        waitUntil(() -> button.getVisibility() == View.VISIBLE && "下载".equals(button.getText().toString()) && button.isClickable());
        // The server's count goes from 1200, the figure shown on the details screen, to 1201 after
        // one download.
        assertEquals(1201, serverApp(server, "1").getInt("download_count"));

        // Once the download is complete, the single notification turns its pause button into an
        // install button that starts the installer again.
        View done = notificationView();
        assertEquals("计算器 下载完成", ((TextView) done.findViewById(R.id.title)).getText().toString());
        Button installButton = done.findViewById(R.id.pause_resume_button);
        assertEquals("安装", installButton.getText().toString());
        installButton.performClick();
        assertTrue(installer(started(AppInfoTest::installer)));
    }

    /** The content:// address FileProvider gives a file in Mofang/. */
    private static String providerUri(File f) {
        // Uri.encode leaves letters, digits and "." alone and percent-encodes the rest. For
        // "1.计算器.apk", only the three Chinese characters become %XX sequences.
        return "content://com.pritatec.myapplication.provider/mofang/" + Uri.encode(f.getName());
    }

    private View notificationView() {
        // Exactly one notification may be active. Its contentView RemoteViews is inflated into a
        // FrameLayout so its views can be read and clicked like normal views.
        StatusBarNotification[] active = shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications();
        assertEquals(1, active.length);
        return active[0].getNotification().contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void downloadIsRefusedByTheVersionFlagSendsAGuestToLoginAndAsksBeforeChargingPoints() throws Exception {
        // With the flag at "0", the click is refused by a toast alone and the button keeps its
        // label.
        canDownload("0");
        AppInfoActivity a = shown("5");
        Button button = a.findViewById(R.id.button);
        button.performClick();
        assertEquals("此版本下载功能不可用", ShadowToast.getTextOfLatestToast());
        assertEquals("下载", button.getText().toString());

        canDownload("1");
        button.performClick();
        AlertDialog confirm = dialog("确认下载");
        // The confirmation states the cost in points before anything is charged.
        assertTrue(message(confirm).contains("下载该应用需要扣除 15 分"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A guest who confirms is sent to the login activity, and "401" is saved as
        // profile_status_code. The button goes back to 下载.
        assertEquals(login.class.getName(), started(i -> true).getComponent().getClassName());
        assertEquals("401", new PrefsStorage(app).getString("profile_status_code", ""));
        assertEquals("下载", button.getText().toString());

        login(server.baseUrl());
        button.performClick();
        dialog("确认下载").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After login, test1 has 0 points, so confirming ends in the not-enough-points toast. The
        // button is usable again and no file is written.
        waitUntil(() -> "积分不足，下载需要 15 积分，当前 0 积分".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isClickable());
        assertFalse(apk("5.文件管家.apk").exists());
    }

    @Test
    public void anApkAlreadyInMofangCanBeOpenedDeletedOrDownloadedAgain() throws Exception {
        login(server.baseUrl());
        canDownload("1");
        File old = apk("1.计算器.apk");
        old.getParentFile().mkdirs();
        // A three-byte placeholder stands in for an earlier download, so the existing-file dialog
        // appears instead of a download.
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        AppInfoActivity a = shown("1");
        Button button = a.findViewById(R.id.button);

        button.performClick();
        // The positive button opens the existing file with the installer and grants read
        // permission on the content URI.
        dialog("文件已存在").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent open = started(AppInfoTest::installer);
        assertEquals(providerUri(old), open.getData().toString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        button.performClick();
        // The neutral button deletes the file and shows a toast.
        dialog("文件已存在").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> !old.exists());
        assertEquals("文件已删除", ShadowToast.getTextOfLatestToast());

        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        button.performClick();
        // The negative button downloads again over the old file. The new file starts with "PK",
        // the ZIP signature every APK carries, so the placeholder was replaced.
        dialog("文件已存在").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(AppInfoTest::installer);
        byte[] fresh = Files.readAllBytes(old.toPath());
        assertEquals("PK", new String(fresh, 0, 2, StandardCharsets.US_ASCII));
    }

    @Test
    public void theButtonAndTheNotificationShowProgressWhichPausesResumesAndCancels() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/big.apk", ex -> {
            // The length is declared up front as 250 × 16 000 = 4 000 000 bytes. With a 20 ms
            // sleep per chunk, the body takes at least 5 seconds, which leaves time to pause and
            // cancel.
            ex.sendResponseHeaders(200, 4_000_000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 250; i++) {
                    out.write(new byte[16_000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // A write fails once the app drops the connection on pause or cancel. The exchange
                // is then closed so the handler thread ends.
                ex.close();
            }
        });
        // A cached pool lets a second request be served while an earlier handler is still asleep
        // in its loop.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        try {
            ActivityController<AppInfoActivity> controller = Robolectric.buildActivity(AppInfoActivity.class,
                    new Intent(app, AppInfoActivity.class).putExtra("getParam1", "1")).setup();
            AppInfoActivity a = controller.get();
            waitUntil(() -> text(a, R.id.textView2).length() > 0);
            // Constructing the FileDownloader is enough to start the download, as the waits below
            // show. It reports to the activity's button and to a notification.
            new FileDownloader(a, "1", serverApp(server, "1").getString("icon_url"), "计算器",
                    "http://127.0.0.1:" + slow.getAddress().getPort() + "/big.apk");
            Button button = a.findViewById(R.id.button);
            // Waiting for at least 5% keeps the pixel sampled by assertFilled inside the bitmap: 5
            // × 2 − 6 = 4.
            waitUntil(() -> percent(button) >= 5);
            int percent = percent(button);
            assertTrue(button.getText().toString().matches("正在下载: \\d+%  [\\d.]+ (KB|MB)/s"));
            assertFilled((ProgressDrawable) button.getBackground(), percent);
            assertEquals(View.VISIBLE, a.findViewById(R.id.progressLayout).getVisibility());
            waitUntil(() -> text(a, R.id.progressText).matches("下载中: [1-9]\\d*%  [\\d.]+ (KB|MB)/s"));

            View n = notificationView();
            assertTrue(((TextView) n.findViewById(R.id.progress_text)).getText().toString().matches("\\d+%"));
            assertTrue(((TextView) n.findViewById(R.id.speed_text)).getText().toString().matches("[\\d.]+ (KB|MB)/s"));
            assertEquals("计算器 正在下载中", ((TextView) n.findViewById(R.id.title)).getText().toString());

            n.findViewById(R.id.pause_resume_button).performClick();
            waitUntil(() -> "▶️继续".equals(((TextView) notificationView().findViewById(R.id.pause_resume_button)).getText().toString()));
            // Taking the activity through pause and resume must bring it back showing the paused
            // state on its button.
            controller.pause().resume();
            assertEquals("下载已暂停", button.getText().toString());

            notificationView().findViewById(R.id.pause_resume_button).performClick();
            waitUntil(() -> "⏸️暂停".equals(((TextView) notificationView().findViewById(R.id.pause_resume_button)).getText().toString()));

            // Cancelling brings the button back, hides the progress layout, removes the
            // notification and deletes the partial file.
            notificationView().findViewById(R.id.cancel_button).performClick();
            waitUntil(() -> button.getVisibility() == View.VISIBLE && "下载".equals(button.getText().toString()));
            assertEquals(View.GONE, a.findViewById(R.id.progressLayout).getVisibility());
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications().length);
            waitUntil(() -> !apk("1.计算器.apk").exists());
        } finally {
            // stop(0) closes the server at once without waiting for the slow exchanges to finish.
            slow.stop(0);
        }
    }

    @Test
    public void aServerIgnoringTheRangeGetsTheFileWrittenAnewAndOneThatCannotBeReachedIsReportedAsFailed() throws Exception {
        byte[] calc = Files.readAllBytes(Paths.get("target/server-apk/com.example.calc.apk"));
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/calc.apk", ex -> {
            ex.sendResponseHeaders(200, calc.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(calc);
            }
        });
        whole.start();
        String url = "http://127.0.0.1:" + whole.getAddress().getPort() + "/calc.apk";
        AppInfoActivity a = shown("1");
        File partial = apk("1.计算器.apk");
        partial.getParentFile().mkdirs();
        // The first 100 bytes are left as a partial file, so the downloader resumes and asks for
        // the rest. This server ignores the range and sends the whole file with 200.
        Files.write(partial.toPath(), Arrays.copyOf(calc, 100));
        try {
            new FileDownloader(a, "1", "", "计算器", url);
            waitUntil(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
            // The file must equal the full APK, not 100 old bytes followed by the full body. So a
            // 200 answer to a resume makes the downloader overwrite the file.
            assertArrayEquals(calc, Files.readAllBytes(partial.toPath()));
        } finally {
            whole.stop(0);
        }
        // The same URL now fails to connect, which must end in the failure toast.
        new FileDownloader(a, "3", "", "天气预报", url); // the port is closed now
        waitUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aThirdPartySourceIsSentNoTokenSoItTreatsTheUserAsAGuest() throws Exception {
        StubServer third = StubServer.start(0);
        try {
            // Logging in on the third source gives it a token it would accept. So if a request
            // carried that token, it would be answered as test1's.
            login(third.baseUrl()); // a token this source knows, so a request carrying it would be answered as the user's
            new PrefsStorage(app).putString("api_url", third.baseUrl());
            canDownload("1");
            shown("1").findViewById(R.id.button).performClick();
            // Because no token is sent, the source answers as to a guest. That gives the 401
            // status, and its download count stays at 1200.
            waitUntil(() -> "401".equals(new PrefsStorage(app).getString("profile_status_code", "")));
            assertEquals(1200, serverApp(third, "1").getInt("download_count"));
        } finally {
            third.stop();
        }
    }

    private static int percent(Button b) {
        String t = b.getText().toString();
        // "正在下载: 12%  …" gives 12. Any other label gives −1, so a wait on the percentage goes on
        // until the download has really started.
        return t.startsWith("正在下载: ") ? Integer.parseInt(t.replaceAll("正在下载: (\\d+)%.*", "$1")) : -1;
    }

    private static void assertFilled(ProgressDrawable d, int percent) {
        // Each percent is 2 px across the 200 px bitmap. At 40%, the fill edge is at x = 80, so x
        // = 74 must have the first colour and x = 86 the second, both sampled on the middle row.
        Bitmap b = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 200, 20);
        d.draw(new Canvas(b));
        assertEquals(0xFF0D47A1, b.getPixel(percent * 2 - 6, 10));
        assertEquals(0xFF2196F3, b.getPixel(percent * 2 + 6, 10));
    }

    @Test
    public void copyPutsTheLinkOnTheClipboardWhenAllowedAfterThePriceIsConfirmed() throws Exception {
        login(server.baseUrl());
        AppInfoActivity calc = shown("1");
        // App 1 is copied without any confirmation dialog or point charge. The link is the
        // server's /apk/ address for its package, and the download button is left untouched.
        menu(calc, R.id.menu_copy);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        waitUntil(() -> "已复制到剪贴板".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(server.baseUrl() + "/apk/com.example.calc.apk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Button button = calc.findViewById(R.id.button);
        assertEquals("下载", button.getText().toString());
        assertTrue(button.isClickable());

        menu(shown("2"), R.id.menu_copy);
        // App 2 refuses copying with a toast alone.
        assertEquals("该应用不支持复制下载链接", ShadowToast.getTextOfLatestToast());

        AppInfoActivity files = shown("5");
        menu(files, R.id.menu_copy);
        AlertDialog confirm = dialog("确认复制");
        // App 5 asks for confirmation and states a cost of 15 points.
        assertTrue(message(confirm).contains("获取下载连接需要扣除 15 分"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("积分不足"));
        // With 0 points the copy is refused. After test1 is given 15 points, the same copy goes
        // through and leaves the first user record at 15 − 15 = 0.
        server.setPoints("test1", 15);
        menu(files, R.id.menu_copy);
        dialog("确认复制").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/apk/com.example.files.apk"));
        assertEquals(0, server.state().getJSONArray("users").getJSONObject(0).getInt("points"));
    }
}
