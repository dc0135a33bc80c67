/*
 * Robolectric tests for the settings and about screens, the file list of downloads, the market
 * source list and the lookup form. They reuse MyTabTest's static helpers to launch the my tab,
 * follow started activities and press dialogs. Some screens are built directly with Robolectric,
 * and others are reached through the my tab's entries. Side effects are checked on disk and in
 * PrefsStorage. The source test runs a second StubServer and stops it in finally, so that
 * switching to another source can be seen fetching a different app name.
 */
package com.pritatec.myapplication.account;

import static com.pritatec.myapplication.account.MyTabTest.launchMyTab;
import static com.pritatec.myapplication.account.MyTabTest.myTab;
import static com.pritatec.myapplication.account.MyTabTest.open;
import static com.pritatec.myapplication.account.MyTabTest.pref;
import static com.pritatec.myapplication.account.MyTabTest.press;
import static com.pritatec.myapplication.account.MyTabTest.started;
import static com.pritatec.myapplication.account.MyTabTest.text;
import static com.pritatec.myapplication.account.MyTabTest.type;
import static com.pritatec.myapplication.account.MyTabTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.pritatec.myapplication.MainActivity;
import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.ui.about.about;
import com.pritatec.myapplication.ui.filelist.filelist;
import com.pritatec.myapplication.ui.lookup.lookup;
import com.pritatec.myapplication.ui.set.set;
import com.pritatec.myapplication.ui.store.store;
import com.pritatec.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/** Settings and about, the download manager, the market sources and lookup. */
public class ToolsTest extends AppTest {

    @Test
    public void settingsStoreSwitchesClearCacheAndShowVersion() throws Exception {
        // 1536 bytes of junk in the cache directory: the settings label shows 1536 / 1024 = 1.50
        // KB, so sizes appear in 1024-byte units with two decimals.
        File junk = new File(app.getCacheDir(), "junk/a.bin");
        junk.getParentFile().mkdirs();
        Files.write(junk.toPath(), new byte[1536]);
        // opened alone (the my tab's entry to it is in MyTabTest): the home tab's images would add Glide's disk cache
        set screen = Robolectric.buildActivity(set.class).setup().get();
        assertEquals("清理缓存 (1.50 KB)", text(screen.getWindow().getDecorView(), R.id.clear_cache_text));

        ((Switch) screen.findViewById(R.id.switch_delete_package)).performClick();
        ((Switch) screen.findViewById(R.id.switch_auto_update)).performClick();
        // This toast comes from the auto update switch, the last one clicked.
        assertEquals("已经不再提示新版本", ShadowToast.getTextOfLatestToast());
        // Both switches persist as the strings "true" and "false" under their own keys.
        assertEquals("true", pref("delete_package"));
        assertEquals("true", pref("auto_update"));
        // A second instance shows both switches checked, so the values were read back from storage
        // and not held only by the first screen.
        set again = Robolectric.buildActivity(set.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.switch_delete_package)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_auto_update)).isChecked());
        ((Switch) again.findViewById(R.id.switch_auto_update)).performClick();
        assertEquals("false", pref("auto_update"));

        // Clearing deletes the junk file and resets the label to 0 B; the cache holds nothing else
        // because the screen was opened on its own.
        screen.findViewById(R.id.clear_cache).performClick();
        assertEquals("清理缓存 (0 B)", text(screen.getWindow().getDecorView(), R.id.clear_cache_text));
        assertFalse(junk.exists());

        // The about entry starts the about screen, which reports version 1.0.
        screen.findViewById(R.id.about).performClick();
        about info = open(screen, about.class);
        assertEquals("版本: 1.0", text(info.getWindow().getDecorView(), R.id.app_version));
    }

    @Test
    public void fileListShowsDownloadsInstallsApkAndDeletesFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Mofang");
        dir.mkdirs();
        try (InputStream apk = app.getAssets().open("BOX32.apk")) {
            // The bundled APK is copied in so the install button has a real archive to hand over.
            Files.copy(apk, new File(dir, "7.沙盒.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "hi".getBytes());
        Files.write(new File(dir, "clip.mp4").toPath(), new byte[10]);
        // The modification times make the APK newest, notes.txt one minute old and clip.mp4 two
        // minutes old; the list is expected newest first, with the APK at 0 and the clip at 2.
        notes.setLastModified(System.currentTimeMillis() - 60_000);
        new File(dir, "clip.mp4").setLastModified(System.currentTimeMillis() - 120_000);
        ActivityController<MainActivity> c = launchMyTab();
        myTab(c.get()).findViewById(R.id.imageView9).performClick();
        filelist screen = open(c.get(), filelist.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getChildCount() == 3);

        // Rows are collected by title so the later checks don't depend on position; only the two
        // order checks below do.
        Map<String, Integer> icons = new HashMap<>();
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = text(row, R.id.title);
            rows.put(name, row);
            icons.put(name, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals("7.沙盒.apk", text(list.getChildAt(0), R.id.title));
        assertEquals("clip.mp4", text(list.getChildAt(2), R.id.title));
        assertEquals(R.drawable.ic_apk_icon, (int) icons.get("7.沙盒.apk"));
        assertEquals(R.drawable.ic_txt_icon, (int) icons.get("notes.txt"));
        assertEquals(R.drawable.ic_video_icon, (int) icons.get("clip.mp4"));
        // notes.txt's row hides the install button that the APK row offers.
        assertEquals(View.GONE, rows.get("notes.txt").findViewById(R.id.install_button).getVisibility());

        // The install intent carries a content URI under the app's provider authority rather than
        // a file path.
        rows.get("7.沙盒.apk").findViewById(R.id.install_button).performClick();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString().startsWith("content://com.pritatec.myapplication.provider/"));

        // Deleting first asks through an AppCompat dialog, not the platform dialog that press
        // handles. The looper is idled so the deletion and its toast have run.
        rows.get("notes.txt").findViewById(R.id.delete_button).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(notes.exists());
        // The list shrinks from three rows to two once the deleted file is gone.
        waitUntil(() -> list.getChildCount() == 2);
    }

    /**
     * Idles the main looper before reading a child, so any adapter change posted by a click has
     * been laid out.
     */
    private static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    /**
     * Fills both fields and presses the positive button. A rejected source leaves the dialog open,
     * so the same dialog can be filled again.
     */
    private static void fillSource(AlertDialog dialog, String title, String url) {
        ((EditText) dialog.findViewById(R.id.input_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.input_subtitle)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sourcesAddEditDeleteAndSwitchRestartsOnChosenSource() throws Exception {
        StubServer second = StubServer.start(0);
        try {
            // The first app on the second server is renamed, so a main screen that shows this name
            // must have fetched from that server.
            synchronized (second) {
                second.state().getJSONArray("apps").getJSONObject(0).put("name", "第二源的应用");
            }
            ActivityController<MainActivity> c = launchMyTab();
            myTab(c.get()).findViewById(R.id.textView23).performClick();
            store screen = open(c.get(), store.class);
            ListView list = screen.findViewById(R.id.item_list);
            // At the start, only the official source exists; it is checked and its edit icon is
            // hidden.
            assertEquals(1, list.getCount());
            assertEquals("官方源", text(row(list, 0), R.id.item_title));
            assertEquals(app.getString(R.string.api_url), text(row(list, 0), R.id.item_subtitle));
            assertTrue(((RadioButton) row(list, 0).findViewById(R.id.item_radio_button)).isChecked());
            assertEquals(View.GONE, row(list, 0).findViewById(R.id.edit_icon).getVisibility());

            screen.findViewById(R.id.new_ico).performClick();
            AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
            // The reserved name and then the default API URL are each refused with a toast and
            // leave the dialog open; the third, valid entry closes it.
            fillSource(add, "官方源", "http://127.0.0.1:1");
            assertEquals("该名称不可用", ShadowToast.getTextOfLatestToast());
            fillSource(add, "我的源", app.getString(R.string.api_url));
            assertEquals("地址不能为默认API URL", ShadowToast.getTextOfLatestToast());
            fillSource(add, "旧源", "http://127.0.0.1:1");
            assertFalse(add.isShowing());
            screen.findViewById(R.id.new_ico).performClick();
            fillSource(ShadowAlertDialog.getLatestAlertDialog(), "第二源", "http://127.0.0.1:2");
            assertEquals(3, list.getCount());

            // Editing row 2 prefills its saved address, which is then pointed at the second
            // server.
            row(list, 2).findViewById(R.id.edit_icon).performClick();
            AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("http://127.0.0.1:2", ((EditText) edit.findViewById(R.id.input_subtitle)).getText().toString());
            fillSource(edit, "第二源", second.baseUrl());
            assertEquals(second.baseUrl(), text(row(list, 2), R.id.item_subtitle));

            // Selecting a row asks for confirmation. Accepting writes api_url and starts
            // MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
            row(list, 2).performClick();
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(second.baseUrl(), pref("api_url"));
            Intent restart = started(screen, MainActivity.class.getName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

            // Deleting row 1 leaves two rows, with the chosen source now at position 1 and still
            // checked; deleting the source in use is refused with a toast.
            row(list, 1).findViewById(R.id.del_icon).performClick();
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(2, list.getCount());
            assertEquals("第二源", text(row(list, 1), R.id.item_title));
            assertTrue(((RadioButton) row(list, 1).findViewById(R.id.item_radio_button)).isChecked());
            row(list, 1).findViewById(R.id.del_icon).performClick();
            assertEquals("源地址正在被使用，无法删除", ShadowToast.getTextOfLatestToast());

            // MainActivity built from the restart intent must show the app name that only the
            // second server serves.
            MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            waitUntil(() -> texts(restarted.getWindow().getDecorView()).contains("第二源的应用"));

            // A new store screen reads the saved list back, with the deletion and the choice both
            // kept.
            store reopened = Robolectric.buildActivity(store.class).setup().get();
            ListView again = reopened.findViewById(R.id.item_list);
            assertEquals(2, again.getCount());
            assertEquals("第二源", text(row(again, 1), R.id.item_title));
            assertTrue(((RadioButton) row(again, 1).findViewById(R.id.item_radio_button)).isChecked());
        } finally {
            // Stops the second server even when an assertion above has failed.
            second.stop();
        }
    }

    @Test
    public void lookupIsDeclaredAndAnswersItsForm() throws Exception {
        // getActivityInfo throws NameNotFoundException for a component not in the manifest, so
        // this proves lookup is declared.
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, lookup.class), 0));
        lookup screen = Robolectric.buildActivity(lookup.class).setup().get();
        // An empty form is answered at once with 请填写信息; a filled form waits for the server's 提交成功
        // toast.
        screen.findViewById(R.id.submit_button).performClick();
        assertEquals("请填写信息", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.application_info, "com.example.calc");
        screen.findViewById(R.id.submit_button).performClick();
        waitToast("提交成功");
    }
}
