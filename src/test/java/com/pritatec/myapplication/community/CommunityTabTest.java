/*
 * Robolectric tests of the community tab. Each test launches MainActivity, waits until the
 * fragment tagged "notifications" lists four boards from the stub server, and then drives the
 * rows, pull-to-refresh and the web board screen. The `server`, `app`, `waitUntil` and `texts`
 * members come from AppTest. The stub server's JSON state is shared: tests change it or hold its
 * lock while synchronized on `server`. The static helpers here are also imported by PostTest, so
 * changing their behaviour affects both classes.
 */
package com.pritatec.myapplication.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.MainActivity;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.discuss.discuss;
import com.pritatec.myapplication.ui.notifications.NotificationsFragment;
import com.pritatec.myapplication.ui.web.web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/** The community tab (NotificationsFragment) and the web board; shared helpers of the community tests. */
public class CommunityTabTest extends AppTest {

    /** Logs in on the server as the login screen does and stores what the app keeps (token, user_id). */
    static void login(String user, String password, String userId) throws Exception {
        // The URL is built from the api_url resource, so the request goes to whatever server the
        // test build points that string at.
        String url = RuntimeEnvironment.getApplication().getString(R.string.api_url) + "/api/index.php?module=user&action=login";
        String body = new JSONObject().put("identifier", user).put("password", password).toString();
        // The first element of makeRequest's result is parsed as the response body. A failed login
        // with no "data" object makes getJSONObject throw, which fails the calling test here
        // rather than later.
        JSONObject res = new JSONObject(new Network().makeRequest(url, "POST", null, body, null)[0]);
        PrefsStorage prefs = new PrefsStorage(RuntimeEnvironment.getApplication());
        prefs.putString("token", res.getJSONObject("data").getString("token"));
        // The user id is stored as passed in and is not read from the response, so callers must
        // pass the id that matches the account (test1 goes with "1", admin2 with "2").
        prefs.putString("user_id", userId);
    }

    /** Lets the window draw a frame, so that lists lay out their rows. */
    static void frame() {
        // Advances the paused main looper's clock by 100 ms and runs every task due by then,
        // including layout passes and posted UI updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Pulls to refresh: the listener the screen set on its SwipeRefreshLayout. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private field is read
        // by reflection. If the field is renamed, this throws NoSuchFieldException.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out,
        // which makes this throw. Callers therefore run frame() after the list changes.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next started activity of that class, skipping others (the start-up ad). */
    static Intent started(Class<?> target) {
        Intent i;
        // Each getNextStartedActivity call removes that intent from the queue. Skipped intents are
        // gone for later calls, and the result is null once the queue is empty with no match.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) return i;
        }
        return null;
    }

    /**
     * Kept so that a test can pause, stop and destroy the activity while a request is still
     * running.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private RecyclerView boards() {
        // Throws NullPointerException until the fragment exists and has a view. This is why
        // openTab tests for the fragment first, relying on && short-circuiting.
        return main.getSupportFragmentManager().findFragmentByTag("notifications").getView().findViewById(R.id.recyclerView);
    }

    private BadgeDrawable tabBadge() {
        return ((BottomNavigationView) main.findViewById(R.id.nav_view)).getBadge(R.id.navigation_notifications);
    }

    private void openTab() {
        // The package's launch intent starts MainActivity the way the launcher would, and setup()
        // runs it through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        main = controller.get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("notifications") != null
                && boards().getAdapter().getItemCount() == 4);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        // Switching tabs changes which views are shown, so one frame is drawn before any row is
        // looked up.
        frame();
    }

    @Test
    public void tabListsBoardsWithUnreadDotClearedWhenDiscussOpens() throws Exception {
        openTab();
        // The shown texts are compared with the server's seeded boards, not fixed strings, so the
        // test follows changes to the stub data.
        JSONArray seeded = server.state().getJSONArray("boards");
        List<String> shown = texts(boards());
        for (int i = 0; i < seeded.length(); i++) {
            assertTrue(shown.toString(), shown.contains(seeded.getJSONObject(i).getString("name")));
            assertTrue(shown.toString(), shown.contains(seeded.getJSONObject(i).getString("info")));
        }
        // The icon arrives asynchronously, so the test waits for it before checking the badges,
        // which are set in the same pass.
        waitUntil(() -> ((ImageView) row(boards(), 0).findViewById(R.id.icon)).getDrawable() != null);
        assertTrue(tabBadge().isVisible());
        assertEquals(View.VISIBLE, row(boards(), 0).findViewById(R.id.title_badge).getVisibility());
        assertEquals(View.GONE, row(boards(), 3).findViewById(R.id.title_badge).getVisibility());

        // Opening the first board must both start the discuss screen with that board's title and
        // id ("1") and clear the tab badge at once.
        row(boards(), 0).performClick();
        Intent board = started(discuss.class);
        assertNotNull(board);
        assertEquals("综合讨论", board.getStringExtra("EXTRA_TITLE"));
        assertEquals("1", board.getStringExtra("EXTRA_ID"));
        assertFalse(tabBadge().isVisible());

        SwipeRefreshLayout swipe = main.getSupportFragmentManager().findFragmentByTag("notifications").getView().findViewById(R.id.swipeRefreshLayout);
        // The fragment sets refreshing to false when the reload finishes. Setting it to true first
        // makes the wait below end only then; otherwise it would pass at once.
        swipe.setRefreshing(true);
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing());
        frame();
        // After the reload, row 0's dot stays hidden, so opening the board is remembered across a
        // fresh fetch from the server.
        assertEquals(View.GONE, row(boards(), 0).findViewById(R.id.title_badge).getVisibility());
        assertFalse(tabBadge().isVisible());
    }

    @Test
    public void tabBadgeIsShownOnTheMainThread() throws Exception {
        openTab();
        row(boards(), 0).performClick();
        assertFalse(tabBadge().isVisible());
        // The stub server reads this state from its own thread, so the new post is added under the
        // lock.
        synchronized (server) {
            // posted_at lies one hour ahead, so the post is newer than the time the board was
            // opened, and the next refresh must see it as unread.
            server.state().getJSONArray("posts").put(new JSONObject().put("id", "99").put("category_id", "1").put("user_id", "2")
                    .put("title", "新帖").put("content", "新帖").put("view_count", 0).put("is_recommend", "0").put("status", "approved")
                    .put("posted_at", LocalDateTime.now().plusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        }
        Object fragment = main.getSupportFragmentManager().findFragmentByTag("notifications");
        // The fragment's private executor is read by reflection so the test can wait on work done
        // off the main thread.
        Field worker = fragment.getClass().getDeclaredField("executorService");
        worker.setAccessible(true);
        pull(((Fragment) fragment).getView().findViewById(R.id.swipeRefreshLayout));
        ((ExecutorService) worker.get(fragment)).submit(() -> { }).get();
        // The badge must still be hidden at this point: its update has to be posted to the main
        // thread, not set from the worker.
        assertFalse("badge touched off the main thread", tabBadge().isVisible());
        // Running the main looper delivers that posted update, after which the badge shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabBadge().isVisible());
    }

    /** The thread running the community tab's request, if any. */
    private static Thread fetching() {
        // Scans the stacks of all live threads for a frame of NotificationsFragment and returns
        // the first matching thread found. The map's iteration order is unspecified.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) if (e.getClassName().equals(NotificationsFragment.class.getName())) return t.getKey();
        }
        return null;
    }

    @Test
    public void closingTheAppWhileTheBoardsLoadDoesNotCrash() throws Exception {
        openTab();
        // An exception thrown on the worker thread would not fail the test by itself, so uncaught
        // exceptions are recorded per thread and checked after the join.
        Map<Thread, Throwable> crashes = new ConcurrentHashMap<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashes::put);
        try {
            // A one-element array lets the lambda below store the thread it found.
            Thread[] worker = new Thread[1];
            synchronized (server) { // the boards' answer waits until the app is closed
                pull(main.getSupportFragmentManager().findFragmentByTag("notifications").getView().findViewById(R.id.swipeRefreshLayout));
                waitUntil(() -> (worker[0] = fetching()) != null);
                // The activity is torn down while the request is still blocked on the server lock,
                // so the answer can only arrive after the fragment is destroyed.
                controller.pause().stop().destroy();
            }
            // Leaving the synchronized block lets the server answer. The join waits up to ten
            // seconds for the worker to finish handling it.
            worker[0].join(10_000);
            assertNull(String.valueOf(crashes.get(worker[0])), crashes.get(worker[0]));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void webBoardShowsPageWithTitleProgressAndOpenInBrowser() throws Exception {
        openTab();
        // Row 3 is the board that opens a web page instead of a discussion list.
        row(boards(), 3).performClick();
        Intent intent = started(web.class);
        String url = server.baseUrl() + "/web/help.html";
        assertEquals(url, intent.getStringExtra("EXTRA_URL"));

        web page = Robolectric.buildActivity(web.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("帮助中心", ((TextView) page.findViewById(R.id.title)).getText().toString());
        ProgressBar progress = page.findViewById(R.id.progress_bar);
        // Progress events are delivered by calling the WebChromeClient directly. At 40 the bar is
        // shown with that value, and at 100 it is hidden.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        page.findViewById(R.id.menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the "open" item, which must start an
        // ACTION_VIEW intent for the same URL.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_open));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
        // Before login, no cookie is set for the page URL.
        assertTrue(CookieManager.getInstance().getCookie(url) == null);

        login("test1", "123456", "1");
        // After login, a screen started with EXTRA_TOKEN must set a cookie whose token value
        // equals the token login() stored.
        Robolectric.buildActivity(web.class, new Intent(intent).putExtra("EXTRA_TOKEN", "1")).setup();
        assertTrue(CookieManager.getInstance().getCookie(url).contains("token=" + new PrefsStorage(app).getString("token", "")));
    }
}
