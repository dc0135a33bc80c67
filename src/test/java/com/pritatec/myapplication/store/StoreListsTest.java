/*
 * Starts the app from its launcher intent and drives the home tab, search, the categories tab and
 * the rows' buttons. The packages that those buttons check for are faked in the shadow package
 * manager. Scrolling, pulls and time run on the main looper through frames. waiting detects a
 * request thread blocked on a stub server's monitor. This lets a test hold that monitor to freeze
 * a request halfway, change the source or close the activity, and then release it. started keeps
 * the controller of the last launched MainActivity so tests can take it through pause, stop and
 * destroy.
 */
package com.pritatec.myapplication.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.MainActivity;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.appinfo.AppInfoActivity;
import com.pritatec.myapplication.ui.search.SearchActivity;
import com.pritatec.myapplication.ui.window_type.CategoryFragment;
import com.pritatec.stubserver.StubServer;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Home tab, search, categories tab and the rows' 打开 / 安装 buttons, from the launcher as a user meets them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreListsTest extends AppTest {
    /**
     * The fill colour that rows with an installed app are expected to show on the 打开 button.
     */
    private static final int OPEN_STYLE = 0xFFE0F2F1; // button_style2's fill
    private ActivityController<MainActivity> started;

    private MainActivity main() {
        MainActivity a = start().get();
        // The home fragment exists and its featured list has rows before frames(500) lets them lay
        // out.
        waitUntil(() -> home(a) != null && list(home(a), R.id.recyclerView).getAdapter().getItemCount() > 0);
        frames(500);
        while (shadowOf(app).getNextStartedActivity() != null) continue; // the start-up ad
        return a;
    }

    private ActivityController<MainActivity> start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The controller is saved in started so tests can close this very activity later.
        return started = Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Makes the market source one that can't be reached, until the setting is removed. */
    private void unreachable() {
        // The setting points at port 1 on loopback. It stays in force until it is removed, which
        // brings back the default source.
        new PrefsStorage(app).putString("api_url", "http://127.0.0.1:1");
    }

    private static void scrollUntil(RecyclerView list, int count) {
        scrollUntil(list, () -> list.getAdapter().getItemCount() == count);
    }

    private static void scrollUntil(RecyclerView list, BooleanSupplier done) {
        // Each round scrolls down 100 px and advances the looper 100 ms, so a page request made by
        // the scroll can be answered before done is checked.
        waitUntil(() -> {
            list.scrollBy(0, 100);
            frames(100);
            return done.getAsBoolean();
        });
    }

    private static View home(MainActivity a) {
        // The home fragment is looked up by the tag "home". The result is null until it is
        // attached.
        return a.getSupportFragmentManager().findFragmentByTag("home") == null ? null
                : a.getSupportFragmentManager().findFragmentByTag("home").getView();
    }

    private static RecyclerView list(View root, int id) {
        return root.findViewById(id);
    }

    static void frames(long ms) {
        // idleFor moves the main looper's clock forward and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void install(String pack, String activity, boolean launcher) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        // A non-launcher activity is listed in the PackageInfo itself. With a null activity, the
        // package has no activities at all.
        if (activity != null && !launcher) {
            ActivityInfo a = new ActivityInfo();
            a.name = activity;
            a.packageName = pack;
            a.applicationInfo = info.applicationInfo;
            info.activities = new ActivityInfo[]{a};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity is added with a MAIN/LAUNCHER intent filter, so it is found the way
        // a home screen finds an app's entry point.
        if (launcher) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName c = new ComponentName(pack, activity);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        }
    }

    private static Button button(RecyclerView list, int position) {
        // The row at this position must be laid out already, or findViewHolderForAdapterPosition
        // returns null.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.app_install);
    }

    private static int fill(Button b) {
        // The button's background must be a GradientDrawable. Its colour state list's default
        // colour is the fill that is compared.
        return ((GradientDrawable) b.getBackground()).getColor().getDefaultColor();
    }

    /** Binds one holder to the given positions in turn, as a recycled row is; returns its button. */
    private static Button rebound(RecyclerView list, int... positions) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding one holder to 1 and then to 0 shows whether the styling from row 1 is cleared
        // for row 0 rather than left over.
        RecyclerView.ViewHolder h = adapter.createViewHolder(list, 0);
        for (int p : positions) adapter.bindViewHolder(h, p);
        return h.itemView.findViewById(R.id.app_install);
    }

    /** A pull on the list; Robolectric doesn't end the spinner's view animation, so its end is delivered as the frames would. */
    static void swipeDown(SwipeRefreshLayout v) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // The pull goes down at y 20, then ten moves of 60 px each, then up at y 620 at 120 ms.
        // That is far enough to start a refresh, as the assert checks.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 20 + i * 60, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 620, 0));
        assertTrue(v.isRefreshing());
        // The library keeps this listener in a private field named mRefreshListener. Reflection
        // calls its onAnimationEnd, which lets the refresh go on after the animation.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(v)).onAnimationEnd(null);
    }

    private static void enter(EditText box) {
        // The box's key handling is tested with an Enter press sent as both key down and key up.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void homeTabShowsTheAdvancingCarouselAndFeaturedAppsAndRefreshesBoth() throws Exception {
        // With com.example.notes installed, featured row 1 shows 打开 in the open style, while row 0
        // shows 安装.
        install("com.example.notes", "com.example.notes.MainActivity", false);
        MainActivity a = main();
        RecyclerView top = list(home(a), R.id.recyclerViewHorizontal), featured = list(home(a), R.id.recyclerView);
        assertEquals(3, top.getAdapter().getItemCount());
        assertEquals(6, featured.getAdapter().getItemCount());
        assertTrue(texts(top).contains("计算器"));
        assertEquals("安装", button(featured, 0).getText().toString());
        assertEquals("打开", button(featured, 1).getText().toString());
        assertEquals(OPEN_STYLE, fill(button(featured, 1)));
        // Rebinding a holder from row 1 to row 0 must bring back the white_2 fill.
        assertEquals(app.getColor(R.color.white_2), fill(rebound(featured, 1, 0)));

        int offset = top.computeHorizontalScrollOffset();
        // The carousel must move forward after 3.5 s and again after 3 s more.
        frames(3500);
        assertTrue(top.computeHorizontalScrollOffset() > offset);
        offset = top.computeHorizontalScrollOffset();
        frames(3000);
        assertTrue(top.computeHorizontalScrollOffset() > offset);

        synchronized (server) {
            // Marking app 3 as top and app 5 as featured on the server means a refresh must give 4
            // and 7 rows.
            AppInfoTest.serverApp(server, "3").put("top", "1");
            AppInfoTest.serverApp(server, "5").put("featured", "1");
        }
        SwipeRefreshLayout refresh = home(a).findViewById(R.id.swipeRefreshLayout);
        swipeDown(refresh);
        waitUntil(() -> top.getAdapter().getItemCount() == 4 && featured.getAdapter().getItemCount() == 7);
        assertFalse(refresh.isRefreshing());

        server.stop();
        // With the server stopped, a pull shows the failure toast, stops the spinner and keeps the
        // 7 rows already shown.
        swipeDown(refresh);
        waitUntil(() -> "连接到市场源失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refresh.isRefreshing());
        assertEquals(7, featured.getAdapter().getItemCount());
    }

    @Test
    public void enterInTheHomeSearchBoxOpensResultsPagedToTheEnd() throws Exception {
        MainActivity a = main();
        EditText box = home(a).findViewById(R.id.editTextText);
        // A query of spaces alone is refused by a toast, and no activity is started.
        box.setText("  ");
        enter(box);
        assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        box.setText("实用");
        enter(box);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchActivity s = controller.get();
        assertEquals("\"实用\"的搜索结果", ((TextView) s.findViewById(R.id.searchResultText)).getText().toString());
        RecyclerView results = s.findViewById(R.id.searchRecyclerView);
        waitUntil(() -> results.getAdapter().getItemCount() >= 5);
        // Page 2 is asked for while the source is unreachable, so it fails. Removing the setting
        // and scrolling again must ask for it again, up to 6 results and the end toast.
        unreachable(); // page 2 fails, and a later scroll asks for it again
        scrollUntil(results, () -> "连接到市场源失败".equals(ShadowToast.getTextOfLatestToast()));
        new PrefsStorage(app).remove("api_url");
        results.scrollBy(0, -5000);
        scrollUntil(results, 6);
        waitUntil(() -> "已展示全部结果".equals(ShadowToast.getTextOfLatestToast()));
        results.scrollBy(0, -5000);
        // Scrolling to the end again after the end toast must not load any more.
        results.scrollBy(0, 5000);
        frames(500);
        assertEquals(6, results.getAdapter().getItemCount());
        assertTrue(texts(results).contains("单位换算"));

        s.findViewById(R.id.imageView3).performClick();
        assertTrue(s.isFinishing());
        controller.pause().stop().destroy();
        // Closing the search must leave the home list as it was.
        assertEquals(6, list(home(a), R.id.recyclerView).getAdapter().getItemCount());
    }

    @Test
    public void categoriesTabHasATabPerCategoryListingItsAppsPageByPage() throws Exception {
        install("com.example.calc", "com.example.calc.MainActivity", false);
        MainActivity a = main();
        // Holding the server's lock keeps the first page's request, already sent to the server,
        // waiting. The source is switched before the lock is released, so only the requests after
        // it fail.
        synchronized (server) { // the first tab's page 1 is asked for; page 2 will fail, and a later scroll asks for it again
            a.findViewById(R.id.navigation_dashboard).performClick();
            waitUntil(() -> waiting(server));
            unreachable();
        }
        frames(500);
        TabLayout tabs = a.getSupportFragmentManager().findFragmentByTag("dashboard").getView().findViewById(R.id.tabLayout);
        waitUntil(() -> tabs.getTabCount() == 3);
        assertEquals("实用工具", tabs.getTabAt(0).getText().toString());
        assertEquals("学习阅读", tabs.getTabAt(2).getText().toString());

        RecyclerView tools = category(a, "1");
        scrollUntil(tools, () -> "连接到市场源失败".equals(ShadowToast.getTextOfLatestToast()));
        new PrefsStorage(app).remove("api_url");
        tools.scrollBy(0, -5000);
        scrollUntil(tools, 6);
        tools.scrollBy(0, 5000);
        frames(500);
        assertTrue(texts(tools).contains("单位换算"));
        // com.example.calc is installed, so row 0 shows 打开. Rebinding that holder to row 1 must
        // reset it to 安装 with the white_2 fill.
        assertEquals("打开", rebound(tools, 0).getText().toString());
        Button recycled = rebound(tools, 0, 1);
        assertEquals("安装", recycled.getText().toString());
        assertEquals(app.getColor(R.color.white_2), fill(recycled));

        tabs.getTabAt(1).select();
        frames(1000);
        RecyclerView media = category(a, "2");
        // Category 2 has a single app.
        waitUntil(() -> media.getAdapter().getItemCount() == 1);
        frames(500);
        assertTrue(texts(media).contains("轻听音乐"));
    }

    @Test
    public void aCategoryTabMadeAgainListsItsPagesAgain() throws Exception {
        synchronized (server) {
            // Categories 4 to 8 are added, which gives 8 tabs, so index 7 is far enough away for
            // the pager to drop tab 0's view.
            for (int i = 4; i <= 8; i++) server.state().getJSONArray("categories").put(new JSONObject().put("id", "" + i).put("name", "分类" + i));
        }
        MainActivity a = main();
        a.findViewById(R.id.navigation_dashboard).performClick();
        RecyclerView tools = category(a, "1");
        scrollUntil(tools, 6);
        // a far tab and back: the pager drops the first tab's view and makes it again
        FragmentManager fm = a.getSupportFragmentManager();
        TabLayout tabs = fm.findFragmentByTag("dashboard").getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(7).select();
        frames(1000);
        tabs.getTabAt(0).select();
        frames(1000);
        RecyclerView again = category(a, "1");
        // The new view is a different RecyclerView, and it must page from the start again up to 6.
        assertNotSame(tools, again);
        scrollUntil(again, 6);
    }

    /** Requests that end after the app is closed: their answers and failures are dropped, and no thread dies. */
    @Test
    public void requestsEndingAfterTheAppIsClosedAreDropped() throws Exception {
        List<Throwable> died = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Every uncaught exception on any thread is recorded instead of crashing the run. The old
        // handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        PrefsStorage prefs = new PrefsStorage(app);
        try {
            // the top apps and the categories wait on another market source, which answers or fails after the close
            for (boolean fail : new boolean[]{false, true}) {
                StubServer source = StubServer.start(0);
                prefs.putString("api_url", source.baseUrl());
                synchronized (source) {
                    start();
                    waitUntil(() -> home(started.get()) != null && waiting(source));
                    started.pause().stop().destroy();
                    if (fail) source.stop();
                }
                settle();
                source.stop();
            }
            prefs.remove("api_url");
            // the top apps answered; the featured apps wait on another source, which answers after the close
            MainActivity a = main();
            StubServer source = StubServer.start(0);
            synchronized (source) {
                synchronized (server) {
                    // With the default server held, the pull's first request blocks there. The
                    // source is switched before that lock is released, so the request that follows
                    // is sent to the still-locked source.
                    swipeDown(home(a).findViewById(R.id.swipeRefreshLayout));
                    prefs.putString("api_url", source.baseUrl());
                }
                waitUntil(() -> waiting(source));
                started.pause().stop().destroy();
            }
            settle();
            source.stop();
            prefs.remove("api_url");
            // a category's page fails after the close
            a = main();
            synchronized (server) {
                a.findViewById(R.id.navigation_dashboard).performClick();
                waitUntil(() -> waiting(server));
                // The category's page request is held on the server while the activity is
                // destroyed. The server is then stopped, so the request fails after the close.
                started.pause().stop().destroy();
                server.stop();
            }
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // No thread may have died of an exception in any of the three cases.
        assertEquals(List.of(), died);
    }

    /** Whether a request waits on the stub server, which the test holds. */
    private static boolean waiting(StubServer s) {
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            // The state is checked first. getLockInfo is read only for BLOCKED threads, and such a
            // thread is waiting on some monitor. The monitor's identity hash is compared with the
            // server's.
            if (t.getThreadState() == Thread.State.BLOCKED && t.getLockInfo().getIdentityHashCode() == System.identityHashCode(s)) return true;
        }
        return false;
    }

    private static RecyclerView category(MainActivity a, String id) {
        RecyclerView[] found = new RecyclerView[1];
        waitUntil(() -> {
            for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
                // A tab counts once its fragment's category_id argument matches and its view
                // exists. If several match, the last one wins. Each round advances 50 ms so the
                // pager can create the tab.
                if (f instanceof CategoryFragment && id.equals(f.getArguments().getString("category_id")) && f.getView() != null) {
                    found[0] = f.getView().findViewById(R.id.recyclerView);
                }
            }
            frames(50);
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void openStartsTheInstalledAppAndInstallOrARowTapOpensItsDetails() throws Exception {
        install("com.example.notes", "com.example.notes.MainActivity", false);
        install("com.example.weather", "com.example.weather.Splash", true);
        install("com.example.flashlight", null, false);
        MainActivity a = main();
        RecyclerView featured = list(home(a), R.id.recyclerView);

        // The notes package opens its listed activity, and weather opens its launcher activity.
        // Flashlight has no activity, so nothing is started and a toast says the app cannot be
        // launched.
        button(featured, 1).performClick();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.MainActivity"),
                shadowOf(app).getNextStartedActivity().getComponent());
        button(featured, 2).performClick();
        assertEquals(new ComponentName("com.example.weather", "com.example.weather.Splash"),
                shadowOf(app).getNextStartedActivity().getComponent());
        button(featured, 3).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("无法启动应用", ShadowToast.getTextOfLatestToast());

        // The button on an uninstalled row opens the details with install "true", while a tap on
        // the row itself sends "false". The carousel's button behaves the same as the featured
        // row's button.
        button(featured, 0).performClick();
        assertDetails(shadowOf(app).getNextStartedActivity(), "1", "true");
        featured.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertDetails(shadowOf(app).getNextStartedActivity(), "1", "false");
        RecyclerView top = list(home(a), R.id.recyclerViewHorizontal);
        top.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.app_install).performClick();
        assertDetails(shadowOf(app).getNextStartedActivity(), "1", "true");
    }

    private static void assertDetails(Intent intent, String appId, String install) {
        // The details screen must be the target, with the app id in getParam1 and the flag in the
        // "install" extra.
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(appId, intent.getStringExtra("getParam1"));
        assertEquals(install, intent.getStringExtra("install"));
    }
}
