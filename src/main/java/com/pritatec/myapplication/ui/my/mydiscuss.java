/*
 * Lists the current user's own posts in a paged RecyclerView with pull-to-refresh and endless
 * scrolling. onCreate sets up the views and loads page 1; a refresh restarts from page 1, and
 * scrolling near the end calls loadMoreItems for the next page. loadPosts fetches a page on a new
 * thread using the stored token, then on the UI thread turns each JSON post into an Appinfo9, with
 * up to three image URLs taken from img tags and tags stripped from the text, and adds it to the
 * list the adapter shows. isLoading prevents overlapping loads, isLastPage stops paging once a
 * page has fewer than 20 posts, and code 401 opens the login screen.
 */
package com.pritatec.myapplication.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pritatec.adapters.App9Adapter;
import com.pritatec.models.Appinfo9;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.details.NewDetailsActivity;
import com.pritatec.myapplication.ui.login.login;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mydiscuss extends AppCompatActivity {

    private static final String TAG = "DiscussActivity";
    /**
     * Shared with the adapter; it is only changed inside runOnUiThread blocks.
     */
    private List<Appinfo9> articleList;
    private App9Adapter articleAdapter;
    /**
     * Last page loaded successfully, not the page currently being requested.
     */
    private int currentPage = 1;
    private PrefsStorage prefsStorage;
    private String apiUrl;
    private RecyclerView recyclerView;
    private Network network;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager linearLayoutManager;
    /**
     * True while a request is in flight; the scroll listener will not start another until it is
     * reset on the UI thread.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back short; only pull-to-refresh clears it.
     */
    private boolean isLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_my_discuss);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // 获取传递的标题
        String title = getIntent().getStringExtra("EXTRA_TITLE");

        // 设置标题
        TextView titleView = findViewById(R.id.title);
        titleView.setText(title);

        ImageView new_ico = findViewById(R.id.new_ico);

        new_ico.setOnClickListener(view -> {
            Intent intent = new Intent(this, NewDetailsActivity.class);
            startActivity(intent);
        });

        new_ico.setVisibility(View.GONE);



        // 设置返回按钮点击事件
        ImageView backIcon = findViewById(R.id.back_icon);
        backIcon.setOnClickListener(view -> {
            finish();
        });


        prefsStorage = new PrefsStorage(this);
        articleList = new ArrayList<>();
        articleAdapter = new App9Adapter(articleList, this);
        recyclerView.setAdapter(articleAdapter);
        apiUrl = getString(R.string.api_url);
        network = new Network();

        // 设置 SwipeRefreshLayout 的刷新监听器
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Resetting isLastPage lets a list already marked complete page again; old items are
            // cleared only once page 1 arrives.
            currentPage = 1;
            isLastPage = false;
            loadPosts(currentPage);
        });

        // 设置 RecyclerView 的滚动监听器
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // Example: 20 items loaded, the first visible at position 12 and 8 on screen,
                    // so 12 + 8 >= 20 and the next page loads. The totalItemCount >= 20 test keeps
                    // a short first page from triggering more loads.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount >= 20) { // PAGE_SIZE
                        loadMoreItems();
                    }
                }
            }
        });

        loadPosts(currentPage);
    }

    /**
     * Asks for currentPage + 1 without changing currentPage, so after a failed request the next
     * scroll asks for the same page again.
     */
    private void loadMoreItems() {
        isLoading = true;
        loadPosts(currentPage + 1);
    }

    private void loadPosts(int page) {
        isLoading = true;
        // The spinner shows for scroll-triggered loads too, not just for pull-to-refresh.
        swipeRefreshLayout.setRefreshing(true);

        new Thread(() -> {
            try {
                String url = apiUrl + "/api/index.php?module=Post&action=getUserPosts&page=" + page + "&version=" + getpack.getAppVersionName(this);
                String token = prefsStorage.getString("token", "");

                Map<String, String> headers = new HashMap<>();
                // The token goes into a Cookie header built by hand, so null is passed for
                // makeRequest's body and cookie arguments.
                headers.put("Cookie", "token=" + token);
                Log.d(TAG, "Request URL: " + url);
                String[] response = network.makeRequest(url, "GET", headers, null, null);

                Log.d(TAG, "Response: " + response[0]);
                // response[0] holds the body text; JSONObject throws if it is not a JSON object,
                // which the outer catch handles.
                JSONObject jsonResponse = new JSONObject(response[0]);
                int code = jsonResponse.getInt("code");

                if (code == 200) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");

                    // The list, adapter and paging flags are changed only here, on the UI thread,
                    // so the scroll listener sees consistent values.
                    runOnUiThread(() -> {
                        currentPage = page; // 仅在成功时前进, 失败的页下次重新请求
                        // Page 1 replaces the list and later pages append, so a refresh does not
                        // duplicate posts.
                        if (page == 1) {
                            articleList.clear();
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each post is parsed on its own; one with a missing or mistyped field
                            // is logged and skipped while the rest are still added.
                            try {
                                JSONObject userPostObject = jsonArray.getJSONObject(i);
                                String avatarFileName = userPostObject.getString("avatar_url");
                                String avatarUrl = "";

                                if (avatarFileName.isEmpty()) {
                                    // The literal text "default_avatar_url" is passed on unchanged
                                    // as the avatar URL.
                                    avatarUrl = "default_avatar_url";
                                } else {
                                    avatarUrl = apiUrl + "/avatars/get.php?filename=" + avatarFileName;
                                }

                                // 解析 HTML 获取 img 标签内的 src 属性
                                String content = userPostObject.getString("content");

                                // All three image slots start as the avatar URL, so a post with
                                // one image gets that image in slot 1 and the avatar in slots 2
                                // and 3.
                                String imageUrl1 = avatarUrl;
                                String imageUrl2 = imageUrl1;
                                String imageUrl3 = imageUrl2;

                                int startIndex = 0;
                                for (int j = 1; j <= 3; j++) {
                                    // indexOf returns -1 when no tag is found, giving -1 + 10 = 9,
                                    // so the > 9 check below means a tag was found; 10 is the
                                    // length of the searched prefix. Example: in `<p>x</p><img
                                    // src="a.png">` the tag starts at 8, so the URL starts at 18,
                                    // the closing quote is at 23, and the URL is "a.png".
                                    int srcStartIndex = content.indexOf("<img src=\"", startIndex) + 10;
                                    if (srcStartIndex > 9) {
                                        int srcEndIndex = content.indexOf("\"", srcStartIndex);
                                        if (srcEndIndex > srcStartIndex) {
                                            String imageUrl = content.substring(srcStartIndex, srcEndIndex);
                                            if (j == 1) {
                                                imageUrl1 = imageUrl;
                                            } else if (j == 2) {
                                                imageUrl2 = imageUrl;
                                            } else if (j == 3) {
                                                imageUrl3 = imageUrl;
                                            }
                                            // Searching resumes after the closing quote, so the
                                            // next pass finds the following tag. Only the exact
                                            // prefix `<img src="` with double quotes is
                                            // recognized.
                                            startIndex = srcEndIndex + 1; // 移动到上一个图片 URL 之后
                                        } else {
                                            break; // 没有找到结束双引号，退出循环
                                        }
                                    } else {
                                        break; // 没有找到更多的 <img> 标签，退出循环
                                    }
                                }

                                // 移除 HTML 标签
                                content = content.replaceAll("<a[^>]*>(.*?)</a>", "$1")
                                        .replaceAll("<app[^>]*>(.*?)</app>", "$1")
                                        .replaceAll("<img[^>]*>", "")
                                        .replaceAll("<p[^>]*>(.*?)</p>", "$1")
                                        .replaceAll("\n", "");

                                Log.e("删帖","这是发帖人id"+  userPostObject.getString("user_id") );
                                // Arguments are positional and must follow Appinfo9's constructor
                                // order; view_count is read as an int while comment_count is read
                                // as a string.
                                Appinfo9 post = new Appinfo9(
                                        userPostObject.getString("title"),
                                        content,
                                        userPostObject.getString("posted_at"),
                                        userPostObject.getString("nickname"),
                                        userPostObject.getInt("view_count"),
                                        imageUrl1,
                                        imageUrl2,
                                        imageUrl3,
                                        avatarUrl,
                                        userPostObject.getString("id"),
                                        userPostObject.getString("user_id"),
                                        "",
                                        userPostObject.getString("is_recommend"),
                                        userPostObject.getString("is_admin"),
                                        userPostObject.getString("is_developer"),
                                        userPostObject.getString("comment_count")
                                );

                                articleList.add(post);
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON parsing error: ", e);
                            }
                        }

                        // The whole list is redrawn, since a refresh may have replaced every item.
                        articleAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;

                        // 判断是否是最后一页
                        if (jsonArray.length() < 20) { // PAGE_SIZE
                            // Example: a page of 7 posts marks the end, so further scrolling sends
                            // no requests until a refresh.
                            isLastPage = true;
                        }
                    });
                } else if (jsonResponse.getInt("code") == 401) {
                    // The user is sent to the login screen, and the spinner and loading flag are
                    // reset so a later refresh can retry.
                    startActivity(new Intent(this, login.class)); // 跳转到登录界面
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    });
                } else {
                    // Any other server code is only logged; the list and currentPage stay as they
                    // were.
                    Log.e(TAG, "Server returned error: " + jsonResponse.getString("message"));
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    });
                }
            } catch (IOException | JSONException e) {
                // Covers network failures and a missing "code", "data" or "message"; resetting the
                // spinner and isLoading lets a scroll or refresh retry.
                Log.e(TAG, "Network or JSON parsing error: ", e);
                runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                });
            }
        }).start();
    }


}
