/*
 * Tests of a discussion board and of the two personal lists, my posts and my likes, against the
 * shared server state. openBoard and openMine build these screens directly from intents carrying
 * EXTRA_TITLE and EXTRA_ID, and posts returns the recycler view all three screens share.
 * CommunityTabTest's helpers handle login, laying out a frame, pulling and finding rows. The tests
 * cover paging twenty posts at a time, the login and closed-board gates, long-press deletion,
 * retrying a failed next page and the adapter's yesterday label.
 */
package com.pritatec.myapplication.community;

import static com.pritatec.myapplication.community.CommunityTabTest.frame;
import static com.pritatec.myapplication.community.CommunityTabTest.login;
import static com.pritatec.myapplication.community.CommunityTabTest.pull;
import static com.pritatec.myapplication.community.CommunityTabTest.row;
import static com.pritatec.myapplication.community.CommunityTabTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pritatec.adapters.App9Adapter;
import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.details.DetailsActivity;
import com.pritatec.myapplication.ui.details.NewDetailsActivity;
import com.pritatec.myapplication.ui.discuss.discuss;
import com.pritatec.myapplication.ui.login.login;
import com.pritatec.myapplication.ui.my.mydiscuss;
import com.pritatec.myapplication.ui.my.mylinkdiscuss;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/** A board (discuss), its post rows (App9Adapter), my posts (mydiscuss) and my likes (mylinkdiscuss). */
public class BoardTest extends AppTest {

    /**
     * EXTRA_URL carries the discuss class name and EXTRA_TOKEN is "0"; the id selects which server
     * board is loaded.
     */
    static discuss openBoard(String id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), discuss.class)
                .putExtra("EXTRA_TITLE", name).putExtra("EXTRA_URL", discuss.class.getName())
                .putExtra("EXTRA_TOKEN", "0").putExtra("EXTRA_ID", id);
        return Robolectric.buildActivity(discuss.class, intent).setup().get();
    }

    /**
     * The personal lists take "-" as EXTRA_ID, since they are not tied to one board.
     */
    private static <T extends Activity> T openMine(Class<T> screen, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("EXTRA_TITLE", title).putExtra("EXTRA_ID", "-");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static RecyclerView posts(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void boardListsPostsTwentyAPageWithRowsThatOpenDetailsAndNewPost() throws Exception {
        discuss board = openBoard("1", "综合讨论");
        RecyclerView list = posts(board);
        // The first page holds 20 posts; frame lays the list out so that row views exist.
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        frame();
        assertEquals("综合讨论", ((TextView) board.findViewById(R.id.title)).getText().toString());
        View first = row(list, 0);
        assertEquals("讨论帖 25", text(first, R.id.article_title));
        assertEquals("第25帖的段落这是第25个帖子的正文，欢迎讨论。", text(first, R.id.article_summary));
        assertEquals("测试用户", text(first, R.id.article_author));
        assertEquals("35", text(first, R.id.view_count));
        assertEquals("2", text(first, R.id.textView25));
        // The date shows an age in years followed by the posting date, such as 24年07月13日; the
        // regex accepts any number of years so the check doesn't depend on today.
        assertTrue(text(first, R.id.article_date), text(first, R.id.article_date).matches("\\d+年前 24年07月13日"));
        // On row 0, image is shown while image2 and imageView12 are hidden. Row 1 shows
        // imageView12 and imageView13 but hides imageView8, which row 13 shows.
        assertEquals(View.VISIBLE, shown(first, R.id.image));
        assertEquals(View.GONE, shown(first, R.id.image2));
        assertEquals(View.GONE, shown(first, R.id.imageView12));
        View byAdmin = row(list, 1);
        assertEquals(View.VISIBLE, shown(byAdmin, R.id.imageView12));
        assertEquals(View.VISIBLE, shown(byAdmin, R.id.imageView13));
        assertEquals(View.GONE, shown(byAdmin, R.id.imageView8));

        first.performClick();
        // A row click passes the post id as EXTRA_PARAM1, and the new icon passes the board's
        // title and id to NewDetailsActivity.
        Intent details = started(DetailsActivity.class);
        assertEquals("25", details.getStringExtra("EXTRA_PARAM1"));
        board.findViewById(R.id.new_ico).performClick();
        Intent write = started(NewDetailsActivity.class);
        assertEquals("综合讨论", write.getStringExtra("EXTRA_TITLE"));
        assertEquals("1", write.getStringExtra("EXTRA_ID"));

        list.scrollToPosition(13);
        frame();
        assertEquals("讨论帖 12", text(row(list, 13), R.id.article_title));
        assertEquals(View.VISIBLE, shown(row(list, 13), R.id.imageView8));
        // Reaching the last row of the first page loads the next page, bringing the board's 25
        // posts in.
        list.scrollToPosition(19);
        frame();
        waitUntil(() -> list.getAdapter().getItemCount() == 25);

        // A post newer than all others is added, then a pull reloads from page one: the count
        // drops back to 20 and the new post comes first.
        synchronized (server) {
            server.state().getJSONArray("posts").put(new JSONObject().put("id", "99").put("category_id", "1").put("user_id", "2")
                    .put("title", "刚发的帖").put("content", "正文").put("view_count", 0).put("is_recommend", "0")
                    .put("status", "approved").put("posted_at", "2024-08-01 10:00:00"));
        }
        SwipeRefreshLayout swipe = board.findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing());
        list.scrollToPosition(0);
        frame();
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("刚发的帖", text(row(list, 0), R.id.article_title));
    }

    @Test
    public void boardNeedingLoginOpensLoginAndClosedBoardShowsMessageAndCloses() {
        // Board 2 requires login, so the screen finishes and starts login; board 3 is closed, so
        // it shows 该板块已关闭 and finishes.
        discuss members = openBoard("2", "会员专区");
        waitUntil(members::isFinishing);
        assertNotNull(started(login.class));

        discuss closed = openBoard("3", "旧版公告");
        waitUntil(closed::isFinishing);
        assertEquals("该板块已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteIsNotOfferedOnPostsOfOthersNorToLoggedOutUsers() throws Exception {
        discuss board = openBoard("1", "综合讨论");
        waitUntil(() -> posts(board).getAdapter().getItemCount() == 20);
        frame();
        // A long press while logged out opens no dialog, and neither does a long press on a liked
        // post that belongs to someone else.
        row(posts(board), 0).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());

        login("admin2", "654321", "2");
        mylinkdiscuss likes = openMine(mylinkdiscuss.class, "我的点赞");
        waitUntil(() -> posts(likes).getAdapter().getItemCount() == 1);
        frame();
        row(posts(likes), 0).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void myPostsIncludeOnesAwaitingReviewAndLongPressDeletesOwnPostsAfterConfirmation() throws Exception {
        // test1 has 14 posts, including one awaiting review, which is listed first.
        login("test1", "123456", "1");
        mydiscuss mine = openMine(mydiscuss.class, "我的帖子");
        RecyclerView list = posts(mine);
        waitUntil(() -> list.getAdapter().getItemCount() == 14);
        frame();
        assertEquals("我的帖子", ((TextView) mine.findViewById(R.id.title)).getText().toString());
        assertEquals("待审核的帖子", text(row(list, 0), R.id.article_title));
        assertEquals("讨论帖 25", text(row(list, 1), R.id.article_title));
        assertEquals("第25帖的段落这是第25个帖子的正文，欢迎讨论。", text(row(list, 1), R.id.article_summary));

        row(list, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(list, 1).performLongClick(); // confirmed after the first deletion has changed the list
        // This dialog is opened on row 1, 讨论帖 25, while the first deletion is still pending.
        // Confirming it after the list has shrunk must delete that post, not whatever now sits at
        // position 1, as the server check below shows.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> list.getAdapter().getItemCount() == 13);
        assertEquals("帖子已删除", ShadowToast.getTextOfLatestToast());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        frame();
        assertEquals("讨论帖 23", text(row(list, 0), R.id.article_title));
        synchronized (server) {
            // The closing quote means only a title ending in "讨论帖 25" matches, so a title such as
            // 讨论帖 250 would not.
            assertFalse(server.state().getJSONArray("posts").toString().contains("讨论帖 25\""));
        }
    }

    @Test
    public void myLikesListLikedPostsThatOpenDetails() throws Exception {
        login("test1", "123456", "1");
        mylinkdiscuss likes = openMine(mylinkdiscuss.class, "我的点赞");
        RecyclerView list = posts(likes);
        // test1 has two liked posts, listed as post 24 then post 20.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        frame();
        assertEquals("我的点赞", ((TextView) likes.findViewById(R.id.title)).getText().toString());
        assertEquals("讨论帖 24", text(row(list, 0), R.id.article_title));
        assertEquals("讨论帖 20", text(row(list, 1), R.id.article_title));
        // A click on a liked row opens its post, here with id 20, in DetailsActivity.
        row(list, 1).performClick();
        assertEquals("20", started(DetailsActivity.class).getStringExtra("EXTRA_PARAM1"));
    }

    @Test
    public void aNextPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
        login("test1", "123456", "1");
        synchronized (server) { // test1 then has 34 posts and 22 liked ones
            for (int i = 0; i < 20; i++) {
                server.state().getJSONArray("posts").put(new JSONObject().put("id", "9" + i).put("category_id", "2").put("user_id", "1")
                        .put("title", "旧帖").put("content", "正文").put("view_count", 0).put("is_recommend", "0")
                        .put("status", "approved").put("posted_at", "2020-01-01 00:00:00"));
                server.state().getJSONArray("likes").put(new JSONObject().put("post_id", "9" + i).put("user_id", "1"));
            }
        }
        PrefsStorage prefs = new PrefsStorage(app);
        String token = prefs.getString("token", "");
        JSONObject board = server.state().getJSONArray("boards").getJSONObject(0);
        List<Class<? extends Activity>> screens = Arrays.asList(discuss.class, mydiscuss.class, mylinkdiscuss.class);
        // Expected totals per screen after the retried page: board 1 has 25 posts, and the 20
        // added posts raise test1's posts to 34 and likes to 22.
        int[] all = {25, 34, 22};
        for (int s = 0; s < 3; s++) {
            Activity screen = s == 0 ? openBoard("1", "综合讨论") : openMine(screens.get(s), "-");
            RecyclerView list = posts(screen);
            SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
            waitUntil(() -> list.getAdapter().getItemCount() == 20 && !swipe.isRefreshing());
            frame();
            synchronized (server) { // the next page fails: the board is gone, the session has expired
                board.put("id", "gone");
                prefs.putString("token", "expired");
            }
            // Scrolling far past the end starts the next-page request with the spinner on; the
            // spinner must stop once the failure returns.
            list.scrollBy(0, 100_000);
            assertTrue(swipe.isRefreshing());
            waitUntil(() -> !swipe.isRefreshing());
            synchronized (server) {
                board.put("id", "1");
                prefs.putString("token", token);
            }
            // After the board id and token are restored, scrolling up and back down must request
            // the failed page again rather than treat it as loaded, taking the count past 20 to
            // the full total.
            list.scrollBy(0, -100_000);
            list.scrollBy(0, 100_000);
            waitUntil(() -> list.getAdapter().getItemCount() > 20);
            assertEquals(screens.get(s).getSimpleName(), all[s], list.getAdapter().getItemCount());
        }
    }

    @Test
    public void myPostsAndLikesWithoutLoginOpenLoginAndStopTheSpinner() {
        // While logged out, both lists must stop their spinner and start the login screen.
        for (Class<? extends Activity> screen : Arrays.asList(mydiscuss.class, mylinkdiscuss.class)) {
            Activity mine = openMine(screen, "-");
            SwipeRefreshLayout swipe = mine.findViewById(R.id.swipe_refresh_layout);
            waitUntil(() -> !swipe.isRefreshing());
            assertNotNull(screen.getSimpleName(), started(login.class));
        }
    }

    @Test
    public void postFromYesterdayWithinADayIsLabelledYesterday() {
        LocalDateTime now = LocalDateTime.now();
        // Picks a time on yesterday's date that is still within 24 hours. From 1 a.m. on, that is
        // yesterday at 23:59:59 (at 09:00, it is 9 hours and 1 second back). Before 1 a.m., it is
        // 23 hours ago, which lands on the previous day: 00:30 gives 01:30 yesterday.
        LocalDateTime event = now.getHour() >= 1 ? now.toLocalDate().minusDays(1).atTime(23, 59, 59) : now.minusHours(23);
        // formatEventTime takes a yyyy-MM-dd HH:mm:ss string and must answer 昨天 followed by the
        // time as HH:mm.
        assertEquals("昨天 " + event.format(DateTimeFormatter.ofPattern("HH:mm")),
                App9Adapter.formatEventTime(event.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
    }
}
