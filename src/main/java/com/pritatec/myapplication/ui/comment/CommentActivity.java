/*
 * Lists the comments for one app and lets a signed-in user post a new one. onCreate checks the
 * app_id extra and the stored token, then wires three paths that call loadComments: the first
 * load, pull-to-refresh, and scrolling to the end of the list. These paths share the comment list,
 * currentPage, isLoading and hasMoreComments. loadComments and sendComment make their requests
 * through Network on a background thread, then post the parsed reply to the UI thread, where the
 * list, the adapter and the flags are updated.
 */
package com.pritatec.myapplication.ui.comment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pritatec.adapters.App8Adapter;
import com.pritatec.models.Appinfo8;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressUtil;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.login.login;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {

    private static final String TAG = "评论";

    private ListView commentListView;
    private App8Adapter adapter;
    private List<Appinfo8.Comment> comments;
    /**
     * Holds the last page that loaded with a 200 reply, so after a failed page the next scroll
     * asks for that same page again.
     */
    private int currentPage = 1; // 当前页数
    /**
     * Set to true when a load starts and cleared only on the UI thread once that load's reply or
     * error is handled, so the scroll listener starts no second load meanwhile.
     */
    private boolean isLoading = false; // 是否正在加载
    /**
     * Turns false when a page returns fewer than 30 entries, which stops scroll loading until a
     * refresh sets it to true again.
     */
    private boolean hasMoreComments = true; // 是否还有更多评论
    private String apiUrl;
    private Network network;
    private PrefsStorage prefsStorage;
    private int appId;

    private EditText commentInput;
    private Spinner ratingSpinner;
    private Button sendCommentButton;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_comment);

        // 初始化视图
        commentListView = findViewById(R.id.commentListView);
        commentInput = findViewById(R.id.commentInput);
        ratingSpinner = findViewById(R.id.ratingSpinner);
        sendCommentButton = findViewById(R.id.sendCommentButton);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        prefsStorage = new PrefsStorage(this);
        // Base address for every request URL and avatar link below, read from the api_url
        // preference with the string resource as fallback.
        apiUrl = prefsStorage.getString("api_url", getString(R.string.api_url));

        // 获取应用信息
        Intent intent = getIntent();
        String appIdExtra = intent.getStringExtra("app_id");
        intent.getStringExtra("app_name");
        intent.getStringExtra("app_icon");

        // 转换app_id参数
        if (appIdExtra != null) {
            try {
                // A missing or non-numeric app_id leaves appId at 0, either the field default or
                // the catch value, and the next check treats 0 as no app: for example "abc" shows
                // the toast and closes the activity.
                appId = Integer.parseInt(appIdExtra);
            } catch (NumberFormatException e) {
                appId = 0;
            }
        }

        if (appId == 0) {
            Toast.makeText(this, "缺少参数", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 获取token
        prefsStorage = new PrefsStorage(this);
        // An empty token ends this screen and opens login. The value read here is the one the
        // listeners below keep using for their requests.
        String token = prefsStorage.getString("token", "");

        if (token.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            // 跳转到登录界面
            startActivity(new Intent(this, login.class));
            finish();
            return;
        }

        network = new Network();

        // 初始化评论列表和适配器
        comments = new ArrayList<>();
        adapter = new App8Adapter(this, comments);
        commentListView.setAdapter(adapter);

        // 设置评分选择框的默认选项
        ratingSpinner.setSelection(4);

        // 加载初始评论
        loadComments(currentPage, token);

        // 发送评论按钮点击事件
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String commentText = commentInput.getText().toString();
                if (!commentText.isEmpty()) {
                    // The rating is the first character of the selected item's text parsed as an
                    // int, so every spinner entry must begin with one digit; an entry starting
                    // with "5" gives rating 5. Empty input sends nothing.
                    int rating = Integer.parseInt(ratingSpinner.getSelectedItem().toString().substring(0, 1)); // 获取评分
                    sendComment(appId, commentText, rating, token);
                }
            }
        });

        // 下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 重置页数并清空评论列表
                currentPage = 1;
                hasMoreComments = true;
                comments.clear();
                adapter.notifyDataSetChanged();

                // 加载新数据
                loadComments(currentPage, token);
            }
        });

        // 滚动监听器
        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is visible, for example first 20 plus 10 visible against
                // a total of 30. The sum also matches an empty list (0 + 0 >= 0), so only the two
                // flags gate it then.
                if (!isLoading && hasMoreComments && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    loadComments(currentPage + 1, token);
                }
            }
        });
    }

    /**
     * Fetches one page of comments for appId and appends it to the shared list. The page number
     * comes from the caller, and currentPage is moved to it only after the server replies with
     * code 200.
     */
    private void loadComments(int page, String token) {
        // Set before the thread starts, so scroll callbacks that arrive during the request see a
        // load in progress.
        isLoading = true;
        ProgressUtil.loading(this, true);

        new Thread(() -> {
            try {
                // 构建请求URL
                String urlString = apiUrl + "/api/index.php?module=Comment&action=getComments&app_id=" + appId + "&page=" + page + "&version=" + getpack.getAppVersionName(this);

                // 设置请求头
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);

                // 输出请求信息(不输出请求头的值)
                Log.d(TAG, "Requesting URL: " + urlString);
                Log.d(TAG, "Request Headers: " + headers.keySet().toString());

                // 使用 Network 类发送 GET 请求
                String[] response = network.makeRequest(urlString, "GET", headers, null, null);
                // Only the first element of the array returned by makeRequest is used, as the
                // reply body.
                String responseBody = response[0];

                // 输出响应信息
                Log.d(TAG, "Response Body: " + responseBody);

                // 处理响应
                runOnUiThread(() -> {
                    isLoading = false;
                    ProgressUtil.loading(this, false);
                    swipeRefreshLayout.setRefreshing(false);

                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        int code = jsonResponse.getInt("code");

                        // Success is decided by the code field in the JSON, not by the HTTP
                        // status. Any other code shows the failure toast and keeps currentPage as
                        // it was.
                        if (code == 200) {
                            JSONArray data = jsonResponse.getJSONArray("data");

                            // 解析评论数据
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject commentJson = data.getJSONObject(i);
                                Appinfo8.Comment comment = new Appinfo8.Comment(
                                        commentJson.getString("nickname"),
                                        commentJson.getString("comment_time"),
                                        commentJson.getInt("comment_rating"),
                                        commentJson.getString("comment_content"),
                                        apiUrl + "/avatars/get.php?filename=" + commentJson.getString("avatar_url")
                                );
                                comments.add(comment);
                            }

                            // 检查是否还有更多评论
                            if (data.length() < 30) {
                                hasMoreComments = false;
                            }

                            adapter.notifyDataSetChanged();
                            currentPage = page;
                        } else {
                            Toast.makeText(this, "加载评论失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "加载评论失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    isLoading = false;
                    ProgressUtil.loading(this, false);
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(this, "加载评论失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Posts a JSON body with app_id, content and rating to the addComment action. After a 200
     * reply it puts a locally built comment in the list instead of loading the list again.
     */
    private void sendComment(int appId, String commentText, int rating, String token) {
        ProgressUtil.loading(this, true);

        new Thread(() -> {
            try {
                // 构建请求URL
                String urlString = apiUrl + "/api/index.php?module=Comment&action=addComment&version=" + getpack.getAppVersionName(this);

                // 设置请求头
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + token);

                // 设置请求体
                JSONObject body = new JSONObject();
                body.put("app_id", appId);
                body.put("content", commentText);
                body.put("rating", rating);

                // 输出请求信息(不输出请求头的值)
                Log.d(TAG, "Posting URL: " + urlString);
                Log.d(TAG, "Post Headers: " + headers.keySet().toString());
                Log.d(TAG, "Post Data: " + body.toString());

                // 使用 Network 类发送 POST 请求
                String[] response = network.makeRequest(urlString, "POST", headers, body.toString(), null);
                String responseBody = response[0];

                // 输出响应信息
                Log.d(TAG, "Response Body: " + responseBody);

                // 处理响应
                runOnUiThread(() -> {
                    ProgressUtil.loading(this, false);
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        int code = jsonResponse.getInt("code");

                        // After success the input is cleared and the rating goes back to index 4,
                        // the same default that onCreate sets.
                        if (code == 200) {
                            // 评论成功后,清空输入框并重置评分
                            commentInput.setText("");
                            ratingSpinner.setSelection(4);

                            // 评论成功后,显示提示
                            Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();

                            // 评论成功后,直接更新评论列表
                            Appinfo8.Comment newComment = new Appinfo8.Comment(
                                    prefsStorage.getString("nickname", "匿名用户"),
                                    "刚刚",
                                    rating,
                                    commentText,
                                    apiUrl + "/avatars/get.php?filename=" + prefsStorage.getString("avatar_url", "")
                            );
                            // Index 0 puts the new comment above all the loaded pages, and the
                            // scroll below brings it into view.
                            comments.add(0, newComment);
                            adapter.notifyDataSetChanged();
                            commentListView.smoothScrollToPosition(0); // 滚动到顶部
                        } else {
                            // The server's error field is shown. If that field is missing,
                            // getString throws and the catch shows the generic failure toast.
                            Toast.makeText(this, jsonResponse.getString("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    ProgressUtil.loading(this, false);
                    Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
}
