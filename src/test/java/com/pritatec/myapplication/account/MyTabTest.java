/*
 * Robolectric tests of the main activity's my tab, run against the `server` state inherited from
 * AppTest. launchMyTab builds MainActivity from the launcher intent, waits for the first profile
 * answer to reach the prefs, then selects the my tab in the bottom navigation. The other helpers
 * read the tab's views, log in through the login screen, follow the queue of started intents and
 * press dialog buttons. Each test launches its own tab, so server edits are made before the launch
 * or are followed by a pull to refresh. ToolsTest and other tests import several of these static
 * helpers.
 */
package com.pritatec.myapplication.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.MainActivity;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.UserProfile.UserProfileActivity;
import com.pritatec.myapplication.ui.filelist.filelist;
import com.pritatec.myapplication.ui.kami.kami;
import com.pritatec.myapplication.ui.login.login;
import com.pritatec.myapplication.ui.my.mydiscuss;
import com.pritatec.myapplication.ui.my.mylinkdiscuss;
import com.pritatec.myapplication.ui.set.set;
import com.pritatec.myapplication.ui.store.store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** The my tab (MyFragment): logged out, logged in, its entries and the sandbox. */
public class MyTabTest extends AppTest {

    /** Starts the app from its launcher intent and opens the my tab once its first profile answer is in. */
    static ActivityController<MainActivity> launchMyTab() {
        // The intent comes from the package's launcher entry, the same one a tap on the home
        // screen icon would produce.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Two conditions must hold: the layout has been inflated, and the profile request has
        // written profile_status_code. pref turns a missing key into "", so an empty value means
        // no answer has arrived yet.
        waitUntil(() -> c.get().findViewById(R.id.swipeRefreshLayout) != null && !pref("profile_status_code").isEmpty());
        ((BottomNavigationView) c.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_my);
        // isShown is true only when the fragment's view and every ancestor are visible, so this
        // waits for the tab switch to take effect.
        waitUntil(() -> myTab(c.get()).isShown());
        return c;
    }

    /**
     * Finds the fragment by its tag "my". This throws if that fragment has not been added yet, so
     * callers use it only after launchMyTab.
     */
    static View myTab(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("my").getView();
    }

    /**
     * Builds a new PrefsStorage over the application context on every call, so it reads whatever
     * was last persisted; a missing key reads as "".
     */
    static String pref(String key) {
        return new PrefsStorage(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The next activity `from` started whose class is cls (earlier ones, e.g. the splash ad, are skipped). */
    static Intent started(Activity from, String cls) {
        Intent i;
        // Each getNextStartedActivity call removes one intent from the activity's queue, oldest
        // first. Intents that don't match are therefore discarded, and a later call cannot see
        // them again.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.equals(i.getComponent().getClassName())) return i;
        }
        // Reached when the queue runs out before any intent names cls.
        throw new AssertionError(cls + " not started");
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Builds and sets up the target activity from the exact intent it was started with, so
        // that intent's extras are present during onCreate.
        return Robolectric.buildActivity(cls, started(from, cls.getName())).setup().get();
    }

    /** Presses a platform AlertDialog's button; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without this idle, the queued click listener would not yet have run when the caller
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitToast(String text) {
        // Only the latest toast is compared, so an older toast with the same text still counts
        // until a newer toast replaces it.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in on the login screen the my tab opens, then returns to the tab. */
    static void logIn(ActivityController<MainActivity> c, String account, String password) {
        // While logged out, textView20 is the name label that reads 点击登录, and clicking it starts
        // the login screen.
        myTab(c.get()).findViewById(R.id.textView20).performClick();
        login screen = open(c.get(), login.class);
        type(screen, R.id.editTextAccount, account);
        type(screen, R.id.editTextPassword, password);
        // The tab's activity is paused while the login screen is in front and resumed after that
        // screen finishes. This way, whatever MainActivity does on resume runs after the login
        // request.
        c.pause();
        screen.findViewById(R.id.buttonLogin).performClick();
        // Waits until the login screen has called finish after its request.
        waitUntil(screen::isFinishing);
        c.resume();
        // A name is showing once the label is non-empty and no longer the 点击登录 prompt.
        waitUntil(() -> text(myTab(c.get()), R.id.textView20).length() > 0 && !"点击登录".equals(text(myTab(c.get()), R.id.textView20)));
    }

    /** Waits for a loaded image, not the user placeholder, of the given width unless 0 (Picasso and Glide deliver on the clock). */
    static void waitForImage(ImageView view, int width) {
        waitUntil(() -> {
            // Advancing the main looper's clock by 100 ms on each poll lets the image loaders'
            // delayed deliveries run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            // getCreatedFromResId separates the R.drawable.user placeholder from a loaded bitmap.
            // A width of 0 skips the size check; the logged-in test passes 16 for the avatar.
            return shadowOf(bitmap).getCreatedFromResId() != R.drawable.user && (width == 0 || bitmap.getWidth() == width);
        });
    }

    static void pullToRefresh(View tab) throws Exception {
        SwipeRefreshLayout layout = tab.findViewById(R.id.swipeRefreshLayout);
        // mListener is the private field that holds the listener given to setOnRefreshListener. It
        // is read by reflection so onRefresh can be called directly, without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a real pull would do, so tests can then check that
        // the refresh handler turns it off again.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * The two cards and three badges that depend on login: the logged-out test expects all five
     * GONE, the logged-in test all five VISIBLE.
     */
    private static final int[] CARDS_AND_BADGES = {R.id.cardView2, R.id.cardView3, R.id.imageView15, R.id.imageView16, R.id.imageView17};

    @Test
    public void loggedOutTabHidesCardsAndOpensLogin() throws Exception {
        ActivityController<MainActivity> c = launchMyTab();
        View tab = myTab(c.get());
        for (int id : CARDS_AND_BADGES) assertEquals(View.GONE, tab.findViewById(id).getVisibility());
        assertEquals("点击登录", text(tab, R.id.textView20));
        // A pull while logged out must be answered with the 未登录 toast and must leave the spinner
        // stopped.
        pullToRefresh(tab);
        waitToast("未登录");
        assertFalse(((SwipeRefreshLayout) tab.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // While logged out, the avatar also leads to the login screen.
        tab.findViewById(R.id.imageView5).performClick();
        started(c.get(), login.class.getName());
        // While logged out, the horizontal recycler holds exactly one item and lays out exactly
        // one child.
        RecyclerView banner = tab.findViewById(R.id.recyclerViewHorizontal);
        assertEquals(1, banner.getAdapter().getItemCount());
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void loggedInTabShowsProfileAndOpensScreens() throws Exception {
        // The points are set before the launch, so the profile that follows the login already
        // carries 37.
        server.setPoints("admin2", 37);
        ActivityController<MainActivity> c = launchMyTab();
        logIn(c, "admin2", "654321");
        View tab = myTab(c.get());
        assertEquals("管理员", text(tab, R.id.textView20));
        assertEquals("社区管理员", text(tab, R.id.textView21));
        assertEquals("37", text(tab, R.id.title2));
        for (int id : CARDS_AND_BADGES) assertEquals(View.VISIBLE, tab.findViewById(id).getVisibility());
        ImageView avatar = tab.findViewById(R.id.imageView5);
        // 16 is the width the test expects for the decoded avatar of this user.
        waitForImage(avatar, 16);

        // The avatar click hands the profile fields to UserProfileActivity as extras; the expected
        // values are the server's record for this account.
        avatar.performClick();
        Intent profile = started(c.get(), UserProfileActivity.class.getName());
        assertEquals("admin2", profile.getStringExtra("username"));
        assertEquals("2099-12-31 23:59:59", profile.getStringExtra("membership_expires"));
        assertEquals("avatar2.png", profile.getStringExtra("avatar_url"));
        assertEquals(37, profile.getIntExtra("points", 0));
        assertEquals(1, profile.getIntExtra("is_developer", 0));

        // Each pair links a view to the activity its click must start. started discards every
        // intent that comes before the match, so each pass checks only the newest starts.
        Object[][] entries = {{R.id.imageView9, filelist.class}, {R.id.textView23, store.class}, {R.id.button2, kami.class},
                {R.id.imageset, set.class}, {R.id.textView, mydiscuss.class}, {R.id.textView28, mylinkdiscuss.class}};
        for (Object[] entry : entries) {
            tab.findViewById((Integer) entry[0]).performClick();
            Intent i = started(c.get(), ((Class<?>) entry[1]).getName());
            // Both list screens receive their heading through EXTRA_TITLE.
            if (entry[1] == mydiscuss.class) assertEquals("我的帖子", i.getStringExtra("EXTRA_TITLE"));
            if (entry[1] == mylinkdiscuss.class) assertEquals("我的点赞", i.getStringExtra("EXTRA_TITLE"));
        }
    }

    @Test
    public void badgesFollowFlagsAndMembershipExpiry() throws Exception {
        synchronized (server) {
            // The users entry at index 1 is the record the later login uses. With an expiry in the
            // past and its flags still set, imageView15 and imageView17 show and imageView16 stays
            // GONE.
            server.state().getJSONArray("users").getJSONObject(1).put("membership_expires", "2000-01-01 00:00:00");
        }
        ActivityController<MainActivity> c = launchMyTab();
        logIn(c, "admin2", "654321");
        View tab = myTab(c.get());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.imageView15).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.imageView16).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.imageView17).getVisibility());

        synchronized (server) {
            // Clearing both flags and moving the expiry into the future should flip each badge;
            // the tab only sees the change through the pull that follows.
            server.state().getJSONArray("users").getJSONObject(1).put("is_admin", "0").put("is_developer", "0")
                    .put("membership_expires", "2099-01-01 00:00:00");
        }
        pullToRefresh(tab);
        // imageView15 going GONE signals that the refreshed profile has been applied; the other
        // badges are then checked once.
        waitUntil(() -> tab.findViewById(R.id.imageView15).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.imageView16).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.imageView17).getVisibility());
        // cardView2 stays visible after the flags are cleared.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.cardView2).getVisibility());
    }

    @Test
    public void sandboxStartsInstalledBoxOrInstallsBundledOne() throws Exception {
        // Installs only the package that the negative choice starts. The package the positive
        // choice needs, io.busniess.va.a, stays absent, which leads to the install offer below.
        PackageInfo box64 = new PackageInfo();
        box64.packageName = "io.busniess.va.b";
        shadowOf(app.getPackageManager()).installPackage(box64);
        ActivityController<MainActivity> c = launchMyTab();
        View tab = myTab(c.get());

        tab.findViewById(R.id.imageView11).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择沙盒版本", shadowOf(choose).getTitle().toString());
        // Choosing the installed box must start its io.busniess.va.splash.API activity in that
        // package, with param_key1 set to openbox.
        press(choose, DialogInterface.BUTTON_NEGATIVE);
        Intent box = started(c.get(), "io.busniess.va.splash.API");
        assertEquals("io.busniess.va.b", box.getComponent().getPackageName());
        assertEquals("openbox", box.getStringExtra("param_key1"));

        // textView29 opens the same chooser. Its positive button picks the box that is not
        // installed, which brings up a dialog offering to install it.
        tab.findViewById(R.id.textView29).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("32位沙盒未安装", shadowOf(offer).getTitle().toString());
        // Accepting the offer starts an ACTION_VIEW for an APK whose URI ends in BOX32.apk, after
        // the bundled file has been copied into the files directory.
        press(offer, DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(c.get()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString().endsWith("/BOX32.apk"));
        File copy = new File(app.getFilesDir(), "BOX32.apk");
        // Reading the package name from the copy proves it is the bundled archive for
        // io.busniess.va.a and not an empty or partial file.
        assertEquals("io.busniess.va.a", app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0).packageName);
    }
}
