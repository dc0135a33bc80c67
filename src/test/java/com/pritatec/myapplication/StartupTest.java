/*
 * Covers MainActivity's start: the storage-permission prompt, the version check and each of its
 * outcomes (usable, missing, server or code error, forced, ignored, auto update), the notice, the
 * four tabs and the removal of old downloads. Static helpers here launch the activity, find
 * dialogs by text and click their buttons, and wait for started activities and for version-check
 * threads. Others read which tab fragments are shown; SelfUpdateTest imports several of them. Most
 * tests change the stub server's state before launch, some inside synchronized(server), since the
 * app reads that state over HTTP while starting.
 */
package com.pritatec.myapplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pritatec.myapplication.public_function.PrefsStorage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** MainActivity's start: storage access, the version check and its outcomes, the tabs, the notice, old-file cleanup. */
public class StartupTest extends AppTest {

    /**
     * Sends the same launcher intent a home screen would; setup takes the activity through create,
     * start and resume before returning it.
     */
    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Returns the first showing dialog with a text containing the given string (a substring
     * match), or null; ShadowDialog also keeps dialogs shown earlier, so isShowing skips dismissed
     * ones.
     */
    static Dialog findDialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text))) return d;
        }
        return null;
    }

    /**
     * Fails with "timed out" after ten seconds if no such dialog appears; otherwise looks it up
     * again to return it.
     */
    static Dialog dialogShowing(String text) {
        waitUntil(() -> findDialog(text) != null);
        return findDialog(text);
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly, unlike findDialog's
     * substring match; hidden views are searched too, and null means none.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Dialog dialog, String button) {
        // Fails with the button's name if performClick finds no click listener; if no view has
        // that text, withText returns null and this throws instead. The idle then runs whatever
        // the click posted.
        assertTrue(button, withText(dialog.getWindow().getDecorView(), button).performClick());
        shadowOf(getMainLooper()).idle();
    }

    /** The first activity start (in order) that matches, waiting for it; earlier non-matching starts are dropped. */
    static Intent started(Predicate<Intent> match) {
        // A one-element array lets the lambda hand its match back out.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each check drains queued starts in order; the loop stops at the first match, leaving
            // any later starts queued for the next call.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (match.test(i)) found[0] = i;
                if (found[0] != null) return true;
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the version-check threads (after they have posted a first result) to end. */
    static void versionCheckDone() {
        List<Thread> checks = new ArrayList<>();
        // Collects threads whose stack at this moment has a frame whose method name contains
        // checkVersionInfo; a check that has not begun or has already ended is not caught, hence
        // the condition in the doc comment.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getValue()) {
                if (f.getMethodName().contains("checkVersionInfo")) checks.add(t.getKey());
            }
        }
        waitUntil(() -> checks.stream().noneMatch(Thread::isAlive));
    }

    static List<String> shownTabs(MainActivity activity) {
        List<String> tags = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Tab fragments are those in the nav host container; hidden ones are skipped, so the
            // list holds only the tab on screen.
            if (f.getId() == R.id.nav_host_fragment_activity_main && !f.isHidden()) tags.add(f.getTag());
        }
        return tags;
    }

    static void waitForTabs(MainActivity activity) {
        // The home tab showing marks that the tabs were loaded after the version check let the app
        // through.
        waitUntil(() -> shownTabs(activity).contains("home"));
    }

    /** Stops the stub server and answers every request with this status and body instead. */
    private HttpServer answerAll(int status, String body) throws Exception {
        // Takes the port after the last colon of the base URL and stops the stub server first, so
        // the replacement can bind the port the app is configured to call.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        other.createContext("/", ex -> {
            // Every request, whatever its path, gets the same status and body.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        other.start();
        return other;
    }

    @Test
    public void withoutAllFilesAccessAsksForItAndCancelCloses() {
        // MODE_ERRORED takes back the all-files access that AppTest grants, so the app has to ask
        // for it.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity granting = launch();
        // Agreeing opens the Settings screen for this permission and keeps the activity;
        // cancelling, below, closes it.
        click(dialogShowing("所有文件的权限"), "确定");
        started(i -> Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(i.getAction()));
        assertFalse(granting.isFinishing());

        MainActivity refusing = launch();
        click(dialogShowing("所有文件的权限"), "取消");
        assertTrue(refusing.isFinishing());
    }

    @Test
    public void usableVersionLoadsFourTabsAndNavigationSwitches() throws Exception {
        MainActivity activity = launch();
        View tabs = activity.findViewById(R.id.nav_host_fragment_activity_main);
        String app = server.state().getJSONArray("apps").getJSONObject(0).getString("name");
        waitUntil(() -> texts(tabs).contains(app));
        assertEquals(List.of("home"), shownTabs(activity));
        assertEquals("1", new PrefsStorage(activity).getString("can_download", ""));

        int[] items = {R.id.navigation_dashboard, R.id.navigation_notifications, R.id.navigation_my, R.id.navigation_home};
        String[] tags = {"dashboard", "notifications", "my", "home"};
        String[] shows = {server.state().getJSONArray("categories").getJSONObject(0).getString("name"),
                server.state().getJSONArray("boards").getJSONObject(0).getString("name"), "点击登录", app};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(List.of(tags[i]), shownTabs(activity));
            String text = shows[i];
            waitUntil(() -> texts(tabs).contains(text));
        }
    }

    @Test
    public void noVersionOrServerErrorAlertsThenCloses() throws Exception {
        synchronized (server) {
            // With no versions at all, the app alerts 无可用的版本 and closes once it is confirmed.
            server.state().put("versions", new JSONArray());
        }
        MainActivity noVersion = launch();
        click(dialogShowing("无可用的版本"), "确定");
        assertTrue(noVersion.isFinishing());

        // Both an HTTP 500 and a 200 whose JSON code is 403 end in the same 网络错误 alert, and the
        // activity closes without any tab added.
        HttpServer down = answerAll(500, "error");
        try {
            MainActivity httpError = launch();
            click(dialogShowing("网络错误"), "确定");
            assertTrue(httpError.isFinishing());
        } finally {
            down.stop(0);
        }

        HttpServer refusing = answerAll(200, "{\"code\":403,\"message\":\"forbidden\",\"data\":null}");
        try {
            MainActivity codeError = launch();
            click(dialogShowing("网络错误"), "确定");
            assertTrue(codeError.isFinishing());
            assertTrue(shownTabs(codeError).isEmpty());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void blockedOrUnknownVersionForcesUpdateAndExitCloses() throws Exception {
        // With this field on version 1.0, the 1.1 offer has no 忽略此版本 button, only 退出程序, and
        // exiting closes the activity before any tab is added.
        server.setVersionField("1.0", "is_disabled", "0");
        MainActivity blocked = launch();
        Dialog forced = dialogShowing("有新版本: 1.1");
        assertNull(withText(forced.getWindow().getDecorView(), "忽略此版本"));
        click(forced, "退出程序");
        assertTrue(blocked.isFinishing());
        assertTrue(shownTabs(blocked).isEmpty());

        synchronized (server) {
            JSONArray versions = server.state().getJSONArray("versions");
            // Walks backwards so that each removal leaves the unchecked entries in place; only 1.1
            // survives, so the running version has no entry, which forces the update too.
            for (int i = versions.length() - 1; i >= 0; i--) {
                if (!versions.getJSONObject(i).getString("version").equals("1.1")) versions.remove(i);
            }
        }
        MainActivity unknown = launch();
        click(dialogShowing("有新版本: 1.1"), "退出程序");
        assertTrue(unknown.isFinishing());
        assertTrue(shownTabs(unknown).isEmpty());
    }

    @Test
    public void optionalUpdateCanBeIgnoredAndAutoUpdateSkipsIt() throws Exception {
        MainActivity first = launch();
        Dialog offer = dialogShowing("有新版本: 1.1");
        assertTrue(texts(offer.getWindow().getDecorView()).contains("一键更新"));
        // The tabs load while the offer is still showing, so an optional update does not hold up
        // the start.
        waitForTabs(first);
        click(offer, "忽略此版本");
        assertEquals("1.1", new PrefsStorage(app).getString("ignored_version", ""));

        waitForTabs(launch());
        // Waits for the version check to end, so the missing dialog below is not just an answer
        // that has not come back yet.
        versionCheckDone();
        assertNull(findDialog("有新版本"));

        new PrefsStorage(app).remove("ignored_version");
        // With the ignore cleared, auto_update set to "true" also keeps the offer from showing.
        new PrefsStorage(app).putString("auto_update", "true");
        waitForTabs(launch());
        versionCheckDone();
        assertNull(findDialog("有新版本"));
    }

    @Test
    public void noticeShowsUntilSetAside() throws Exception {
        // The notice text comes from the second entry in the versions list.
        String notice = server.state().getJSONArray("versions").getJSONObject(1).getString("notice");
        launch();
        click(dialogShowing(notice), "不再提示");
        // 不再提示 stores the notice text itself, and a later start with the same notice shows no
        // dialog.
        assertEquals(notice, new PrefsStorage(app).getString("notice", ""));

        waitForTabs(launch());
        versionCheckDone();
        assertNull(findDialog(notice));
    }

    @Test
    public void deletePackageRemovesDownloadsOlderThanFourteenDays() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Mofang");
        assertTrue(dir.mkdirs());
        File old = new File(dir, "old.apk"), recent = new File(dir, "recent.apk");
        // Milliseconds in a day.
        long day = 24L * 3600 * 1000;
        assertTrue(old.createNewFile() && recent.createNewFile());
        // 15 days and 13 days fall on either side of the fourteen-day limit.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 15 * day));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 13 * day));

        launch();
        // Without delete_package set, a start leaves even old files alone.
        assertTrue(old.exists());
        new PrefsStorage(app).putString("delete_package", "true");
        launch();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
