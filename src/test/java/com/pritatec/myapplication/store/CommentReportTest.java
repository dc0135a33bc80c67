/*
 * Reaches an app's comments and its report screen from the details screen, using AppInfoTest's
 * helpers for login, opening and the menu. Comments are added straight into the stub server's
 * state under its lock. The tests then check paging of 30, refreshing and posting, that a guest is
 * sent to login, and what a report sends to the server.
 */
package com.pritatec.myapplication.store;

import static com.pritatec.myapplication.store.AppInfoTest.login;
import static com.pritatec.myapplication.store.AppInfoTest.menu;
import static com.pritatec.myapplication.store.AppInfoTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.ui.appinfo.AppInfoActivity;
import com.pritatec.myapplication.ui.comment.CommentActivity;
import com.pritatec.myapplication.ui.login.login;
import com.pritatec.myapplication.ui.report.report;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** An app's comments (reading, paging, refreshing, posting) and reporting an app, reached from its details screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentReportTest extends AppTest {

    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row. That way any position can be
        // read, even one that is not on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int stars(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The rating is shown by hiding stars, so counting the visible ones out of the five gives
        // the rating shown.
        int shown = 0;
        for (int id : new int[]{R.id.comment_rating_star_1, R.id.comment_rating_star_2, R.id.comment_rating_star_3,
                R.id.comment_rating_star_4, R.id.comment_rating_star_5}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    private void addComment(String content, String time) throws Exception {
        synchronized (server) {
            JSONArray comments = server.state().getJSONArray("comments");
            // Each added comment is for app 1 by user "2" with rating 4. Its id is "c" plus the
            // current array length, so ids stay unique as long as nothing is removed.
            comments.put(new JSONObject().put("id", "c" + comments.length()).put("app_id", "1").put("user_id", "2")
                    .put("content", content).put("rating", 4).put("time", time));
        }
    }

    @Test
    public void theRatingOpensTheAppsCommentsThirtyAPageWithRefreshAndPosting() throws Exception {
        login(server.baseUrl());
        // Thirty-two old comments are added, with minutes 00 to 31 in their times. Together with
        // the server's own comments, app 1 has more than one page.
        for (int i = 0; i < 32; i++) addComment("旧评论" + i, String.format("2023-01-01 00:%02d:00", i));
        AppInfoActivity details = shown("1");
        details.findViewById(R.id.textView4).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        ListView list = c.findViewById(R.id.commentListView);
        // The first page holds 30 rows.
        waitUntil(() -> list.getAdapter().getCount() == 30);
        assertEquals("希望加入科学计算", row(list, 0, R.id.comment_content));
        assertEquals("测试用户", row(list, 0, R.id.comment_username));
        // The top row is a comment by 测试用户 with 3 stars, which is not one of the added ones.
        assertEquals(3, stars(list, 0));

        // Selecting the last of the 30 rows loads the next page, which brings the total to 35.
        list.setSelection(29);
        waitUntil(() -> list.getAdapter().getCount() == 35);
        list.setSelection(34);
        StoreListsTest.frames(500);
        // A further move to the end adds nothing, so the list knows there is no page after the
        // second.
        assertEquals(35, list.getAdapter().getCount());

        addComment("刚发的评论", "2025-01-01 00:00:00");
        list.setSelection(0);
        StoreListsTest.frames(200);
        StoreListsTest.swipeDown(c.findViewById(R.id.swipeRefreshLayout));
        // A refresh goes back to a single page of 30 with the newest comment on top. The spinner
        // must stop afterwards.
        waitUntil(() -> list.getAdapter().getCount() == 30 && "刚发的评论".equals(row(list, 0, R.id.comment_content)));
        assertFalse(((SwipeRefreshLayout) c.findViewById(R.id.swipeRefreshLayout)).isRefreshing());

        Spinner rating = c.findViewById(R.id.ratingSpinner);
        assertEquals("5 星", rating.getSelectedItem().toString());
        ((EditText) c.findViewById(R.id.commentInput)).setText("很实用");
        // The spinner lists 1 星 to 5 星 in order: position 4 is the default 5 星, and position 2 is
        // 3 星.
        rating.setSelection(2);
        c.findViewById(R.id.sendCommentButton).performClick();
        waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("很实用", row(list, 0, R.id.comment_content));
        // The posted comment goes on top at once, with the time shown as 刚刚. The spinner then
        // resets to position 4.
        assertEquals("刚刚", row(list, 0, R.id.comment_time));
        assertEquals(3, stars(list, 0));
        assertEquals(4, rating.getSelectedItemPosition());
        JSONArray stored = server.state().getJSONArray("comments");
        JSONObject mine = stored.getJSONObject(stored.length() - 1);
        assertEquals("很实用", mine.getString("content"));
        assertEquals(3, mine.getInt("rating"));
        // It is stored under user "1", test1, the user who logged in, not under the user given in
        // the added comments.
        assertEquals("1", mine.getString("user_id"));
    }

    @Test
    public void commentsFromTheMenuSendAGuestToLogin() {
        AppInfoActivity details = shown("1");
        menu(details, R.id.menu_review);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The review item passes the app id as the "app_id" extra.
        assertEquals("1", intent.getStringExtra("app_id"));
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Without a token, CommentActivity shows a toast, starts login and finishes itself.
        assertTrue(c.isFinishing());
    }

    @Test
    public void theReportScreenSendsTheReportAndShowsTheServersAnswer() throws Exception {
        login(server.baseUrl());
        AppInfoActivity details = shown("1");
        menu(details, R.id.menu_report);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(report.class.getName(), intent.getComponent().getClassName());
        report r = Robolectric.buildActivity(report.class, intent).setup().get();
        assertEquals("计算器", ((TextView) r.findViewById(R.id.app_name_report)).getText().toString());

        r.findViewById(R.id.report_button).performClick();
        waitUntil(() -> "请填写举报描述".equals(ShadowToast.getTextOfLatestToast()));
        // A report with an empty description is refused by a toast, and the screen stays open.
        assertFalse(r.isFinishing());

        ((EditText) r.findViewById(R.id.detail_description)).setText("安装包带病毒");
        ((EditText) r.findViewById(R.id.contact_info)).setText("test1@example.com");
        ((Spinner) r.findViewById(R.id.report_type_spinner)).setSelection(2);
        r.findViewById(R.id.report_button).performClick();
        waitUntil(() -> "举报已提交".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(r.isFinishing());
        JSONObject sent = server.state().getJSONArray("reports").getJSONObject(0);
        // Spinner position 2 is sent as the type 病毒木马, together with the app, the logged-in user
        // and the contact entered.
        assertEquals("病毒木马", sent.getString("type"));
        assertEquals("1", sent.getString("app_id"));
        assertEquals("1", sent.getString("user_id"));
        assertEquals("test1@example.com", sent.getString("contact"));
    }
}
