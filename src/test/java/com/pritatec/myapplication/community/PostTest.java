/*
 * Robolectric tests of a post's detail screen and the post editor, run against the stub server.
 * Screens are built from intent extras, and tests wait on fields that are filled in after the
 * server answers. Helpers type into fields, answer the gallery picker through MediaStore, fire
 * popup menu items and press dialog buttons. Login, the token and the editor's draft live in
 * PrefsStorage, which tests read directly. List helpers from BoardTest and CommunityTabTest check
 * the board and "my posts" lists after a post is submitted.
 */
package com.pritatec.myapplication.community;

import static com.pritatec.myapplication.community.BoardTest.openBoard;
import static com.pritatec.myapplication.community.BoardTest.posts;
import static com.pritatec.myapplication.community.CommunityTabTest.frame;
import static com.pritatec.myapplication.community.CommunityTabTest.login;
import static com.pritatec.myapplication.community.CommunityTabTest.row;
import static com.pritatec.myapplication.community.CommunityTabTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.appinfo.AppInfoActivity;
import com.pritatec.myapplication.ui.details.DetailsActivity;
import com.pritatec.myapplication.ui.details.NewDetailsActivity;
import com.pritatec.myapplication.ui.login.login;
import com.pritatec.myapplication.ui.my.mydiscuss;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/** Post details (DetailsActivity) and writing a post (NewDetailsActivity). */
public class PostTest extends AppTest {

    private DetailsActivity openPost(String id) {
        // EXTRA_PARAM1 carries the post id, and the other two extras are passed empty.
        Intent intent = new Intent(app, DetailsActivity.class).putExtra("EXTRA_PARAM1", id).putExtra("EXTRA_PARAM2", "").putExtra("EXTRA_PARAM3", "");
        DetailsActivity post = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // A filled post time means the post has loaded, and a comments title of either "暂无评论" or
        // "全部评论" means the comment list has loaded too. Waiting on both keeps tests from reading
        // half-filled screens.
        waitUntil(() -> !text(post, R.id.post_time).isEmpty() && text(post, R.id.comments_title).matches("暂无评论|全部评论"));
        return post;
    }

    private NewDetailsActivity openEditor() {
        // Opens the editor for board "1" titled "综合讨论". The same extras on each call are what let
        // a later editor restore this board's draft.
        Intent intent = new Intent(app, NewDetailsActivity.class).putExtra("EXTRA_TITLE", "综合讨论").putExtra("EXTRA_ID", "1");
        return Robolectric.buildActivity(NewDetailsActivity.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Answers the image picker the screen started with a picture of the gallery (MediaStore). */
    private static void pick(Activity screen) throws Exception {
        // Takes the next activity started for a result, checks that it is a pick, and inserts a
        // gallery row into the collection URI that the picker intent carries.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picked = screen.getContentResolver().insert(picker.getData(), values);
        // The DATA column gives the file path Robolectric assigned to the new row. The stub PNG is
        // written there so code that reads the path finds a real image.
        try (Cursor row = screen.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            Path file = Paths.get(row.getString(0));
            // The parent folder may not exist yet, and Files.copy would fail without it.
            Files.createDirectories(file.getParent());
            Files.copy(Paths.get("stubs/server/img/shot1.png"), file);
            // the provider's file descriptors need java.io opened to Robolectric, which this JDK refuses
            shadowOf(screen.getContentResolver()).registerInputStream(picked, Files.newInputStream(file));
        }
        // Delivers RESULT_OK with the new row's URI to the screen's result handling, as a real
        // gallery would.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static void menu(Activity editor, int item) {
        editor.findViewById(R.id.menu_button).performClick();
        // The popup is never shown on screen, so its listener is called directly with the menu
        // item found by id.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private static void answer(String input) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fills the first EditText found in the dialog's view tree. If the dialog has none, this
        // throws NullPointerException.
        editText(dialog.getWindow().getDecorView()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Depth-first search in child order. The first EditText found wins, and null comes back
        // when the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs work posted by the button's handler, such as toasts, dismissing the dialog and
        // finish, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailsShowContentWithImageLinkAndAppTag() {
        DetailsActivity post = openPost("20");
        assertEquals("讨论帖 20", text(post, R.id.title));
        assertEquals("管理员", text(post, R.id.user_nickname));
        assertEquals("浏览 31", text(post, R.id.post_views));
        assertEquals("暂无评论", text(post, R.id.comments_title));
        LinearLayout content = post.findViewById(R.id.post_content);
        // Stub post 20 renders as a text paragraph, an image, a link and an app tag. That is four
        // children but three texts, because the ImageView at index 1 adds none.
        List<String> shown = texts(content);
        assertEquals(List.of("第20帖的段落这是第20个帖子的正文，欢迎讨论。", "帮助", "点击下载"), shown);
        assertTrue(content.getChildAt(1) instanceof ImageView);

        // Child 2, the link, opens the help page in the browser. Child 3, the app tag, opens
        // AppInfoActivity with getParam1 "1".
        content.getChildAt(2).performClick();
        Intent browser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/web/help.html", browser.getDataString());
        content.getChildAt(3).performClick();
        assertEquals("1", started(AppInfoActivity.class).getStringExtra("getParam1"));
    }

    @Test
    public void likeAndCommentWithAnUploadedImage() throws Exception {
        // Logs in as user "2", whose nickname "管理员" is expected on the new comment below.
        login("admin2", "654321", "2");
        DetailsActivity post = openPost("20");
        assertEquals("1", text(post, R.id.post_likes));
        post.findViewById(R.id.like_button).performClick();
        // The like count goes from 1 to 2 only after the server answers, so the test waits for it.
        waitUntil(() -> text(post, R.id.post_likes).equals("2"));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());

        post.findViewById(R.id.add_button).performClick();
        // The add button starts the picker. After the upload the preview image is shown, and it is
        // attached to the comment posted next.
        pick(post);
        waitUntil(() -> "图片上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, post.findViewById(R.id.uploaded_image).getVisibility());
        type(post, R.id.comment_input, "好帖");
        post.findViewById(R.id.comment_button).performClick();
        LinearLayout comments = post.findViewById(R.id.comment_section);
        // Both the new row and the comment counter change after the server answers, so the test
        // waits for both.
        waitUntil(() -> comments.getChildCount() == 1 && text(post, R.id.post_comments).equals("评论 1"));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        View row = comments.getChildAt(0);
        assertEquals("管理员", ((TextView) row.findViewById(R.id.comment_nickname)).getText().toString());
        assertEquals("好帖", ((TextView) row.findViewById(R.id.comment_content)).getText().toString());
        LinearLayout inRow = row.findViewById(R.id.comment_content_container);
        // The uploaded image is the last child of the comment's content, and the preview is hidden
        // again once the comment is posted.
        assertTrue(inRow.getChildAt(inRow.getChildCount() - 1) instanceof ImageView);
        assertEquals(View.GONE, post.findViewById(R.id.uploaded_image).getVisibility());
    }

    @Test
    public void likeOrCommentWithoutLoginOpensLoginAndEmptyCommentIsRefused() {
        DetailsActivity post = openPost("25");
        assertEquals("全部评论", text(post, R.id.comments_title));
        assertEquals(2, ((LinearLayout) post.findViewById(R.id.comment_section)).getChildCount());
        // With no text the comment is refused by a toast before any login check or request. The
        // like below goes to the login screen instead.
        post.findViewById(R.id.comment_button).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        post.findViewById(R.id.like_button).performClick();
        waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(started(login.class));
    }

    @Test
    public void writePostWithPreviewLinkAppAndImageThenSubmitAwaitsReview() throws Exception {
        login("test1", "123456", "1");
        NewDetailsActivity editor = openEditor();
        assertEquals("综合讨论-发帖", text(editor, R.id.title));
        type(editor, R.id.post_title, "新帖子");
        // Preview renders the HTML, so the content field shows "正文加粗". Edit mode restores the raw
        // source with its tags.
        type(editor, R.id.post_content, "正文<b>加粗</b>");
        editor.findViewById(R.id.preview_button).performClick();
        waitUntil(() -> text(editor, R.id.post_content).equals("正文加粗") && editor.findViewById(R.id.edit_button).isEnabled());
        menu(editor, R.id.insert_link);
        // Insertions are refused while previewing, and the content is left unchanged.
        assertEquals("预览模式中,不能进行此操作", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.edit_button).performClick();
        assertEquals("正文<b>加粗</b>", text(editor, R.id.post_content));

        menu(editor, R.id.insert_link);
        // Each insert appends to the content in call order: the link, the app tag for id "3", then
        // an img tag pointing at the file name the server returned for the upload.
        answer("http://example.com/a");
        menu(editor, R.id.insert_app);
        answer("3");
        menu(editor, R.id.insert_image);
        pick(editor);
        waitUntil(() -> text(editor, R.id.post_content).contains("<img"));
        assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
        String body = text(editor, R.id.post_content);
        // The ? of the query is escaped because the expected body is used as a regular expression.
        assertTrue(body, body.matches("正文<b>加粗</b><a href=\"http://example.com/a\">http://example.com/a</a><app id=\"3\">点击下载</app>"
                + "<img src=\"" + server.baseUrl() + "/avatars/get.php\\?filename=upload1.png\" style=\"display: flex;\" />"));

        editor.findViewById(R.id.submit_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(editor::isFinishing);
        assertEquals("帖子已发布,请等待审核通过", ShadowToast.getTextOfLatestToast());
        // The default "x" shows the draft title was written as empty, not just left missing.
        assertEquals("", new PrefsStorage(app).getString("details_title", "x"));

        Activity mine = Robolectric.buildActivity(mydiscuss.class, new Intent(app, mydiscuss.class).putExtra("EXTRA_TITLE", "我的帖子")).setup().get();
        // The new post heads the author's own list. The board below still starts with "讨论帖 25",
        // because the new post is awaiting review and is not listed there yet.
        waitUntil(() -> posts(mine).getAdapter().getItemCount() == 15);
        frame();
        assertEquals("新帖子", ((TextView) row(posts(mine), 0).findViewById(R.id.article_title)).getText().toString());
        Activity board = openBoard("1", "综合讨论");
        waitUntil(() -> posts(board).getAdapter().getItemCount() == 20);
        frame();
        assertEquals("讨论帖 25", ((TextView) row(posts(board), 0).findViewById(R.id.article_title)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesWithoutFilePathAreUploadedAndPreviewOfAnImageThatIsNoneEnds() throws Exception {
        login("test1", "123456", "1");
        NewDetailsActivity editor = openEditor();
        // no cursor (a provider that is gone), then no row (a gallery entry that was deleted)
        for (String picked : new String[]{"content://com.example.photos/1", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/404"}) {
            // The content is cleared on each round so that waiting for "<img" matches only this
            // round's insert.
            type(editor, R.id.post_content, "");
            menu(editor, R.id.insert_image);
            Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
            // Neither URI resolves to a gallery file, so the bytes are supplied as a stream. The
            // upload must still succeed from that stream alone.
            shadowOf(editor.getContentResolver()).registerInputStream(Uri.parse(picked), Files.newInputStream(Paths.get("stubs/server/img/shot1.png")));
            shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
            waitUntil(() -> text(editor, R.id.post_content).contains("<img"));
        }
        // The img points at an HTML page, not a picture. Preview must still end, enabling edit,
        // and keep the text before it.
        type(editor, R.id.post_content, "图<img src=\"" + server.baseUrl() + "/web/gone.html\">");
        editor.findViewById(R.id.preview_button).performClick();
        waitUntil(() -> editor.findViewById(R.id.edit_button).isEnabled());
        assertTrue(text(editor, R.id.post_content).startsWith("图"));
    }

    @Test
    public void draftIsSavedByHandEvery15SecondsAndOnLeavingThenRestored() {
        PrefsStorage prefs = new PrefsStorage(app);
        NewDetailsActivity editor = openEditor();
        type(editor, R.id.post_title, "草稿");
        type(editor, R.id.post_content, "第一版");
        // The save button writes details_text at once. Then 15 seconds of main-looper time trigger
        // the automatic save of the second version.
        editor.findViewById(R.id.save_button).performClick();
        assertEquals("保存草稿完成", ShadowToast.getTextOfLatestToast());
        assertEquals("第一版", prefs.getString("details_text", ""));
        type(editor, R.id.post_content, "第二版");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("第二版", prefs.getString("details_text", ""));

        type(editor, R.id.post_content, "第三版");
        editor.findViewById(R.id.back_button).performClick();
        // In the leave dialog, neutral keeps the editor open, positive saves the draft and closes
        // it, and a new editor restores the saved title and text.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        NewDetailsActivity again = openEditor();
        assertEquals("草稿", text(again, R.id.post_title));
        assertEquals("第三版", text(again, R.id.post_content));

        again.findViewById(R.id.back_button).performClick();
        // Negative closes the editor and discards the draft. details_text is then empty, and the
        // next editor starts with no title.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
        assertEquals("", prefs.getString("details_text", "x"));
        assertEquals("", text(openEditor(), R.id.post_title));
    }

    @Test
    public void submitWithoutLoginOpensLoginAndEmptyPostIsRefused() {
        NewDetailsActivity editor = openEditor();
        editor.findViewById(R.id.submit_button).performClick();
        // Submitting asks for confirmation first. With an empty title and content, confirming only
        // shows a toast.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("标题和内容不能为空", ShadowToast.getTextOfLatestToast());
        type(editor, R.id.post_title, "标题");
        type(editor, R.id.post_content, "正文");
        editor.findViewById(R.id.submit_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // With content but no login, confirming shows a toast and starts the login screen, while
        // the editor stays open so the text is kept.
        waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(started(login.class));
        assertFalse(editor.isFinishing());
    }
}
