/*
 * Shows one board's posts as a paged list. The intent supplies a title and a board id, and
 * loadPosts fetches a page on a background thread, then fills the shared articleList that
 * App9Adapter displays, working on the main thread. Pull-to-refresh resets currentPage and
 * isLastPage and reloads page 1, while the scroll listener asks for currentPage + 1 once the last
 * row comes into view. isLoading keeps scroll requests from stacking up, and isLastPage stops
 * paging once a page returns fewer than 20 posts. A server code of 401 opens the login screen; a
 * code of 403 shows the server message and closes this screen.
 */
package com.pritatec.myapplication.ui.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class discuss extends AppCompatActivity {

    private static final String TAG = "DiscussActivity";
    private String title;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private App9Adapter articleAdapter;
    private List<Appinfo9> articleList;
    /**
     * Last page applied to the list; it starts at 1 so that the first scroll request asks for page
     * 2.
     */
    private int currentPage = 1;
    /**
     * True from the start of loadPosts until a handled response or an error clears it; the scroll
     * listener will not page while it is set.
     */
    private boolean isLoading = false;
    /**
     * Set once a page returns fewer than 20 items; only pull-to-refresh clears it again.
     */
    private boolean isLastPage = false;
    private String apiUrl;
    private Network network;
    private PrefsStorage prefsStorage;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Board id from the intent; it is sent with every request and passed on to the new-post
     * screen, and the value "-" hides the new-post button.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_discuss);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        prefsStorage = new PrefsStorage(this);
        title = getIntent().getStringExtra("EXTRA_TITLE");
        id=getIntent().getStringExtra("EXTRA_ID");
        Log.e(TAG, "板块ID"+ id);
        // Objects.equals also handles a missing extra: a null id leaves the new-post button
        // visible.
        if(Objects.equals(id, "-")){
            Log.e(TAG, "未传递板块ID,隐藏发帖按钮");
            ImageView imageView=findViewById(R.id.new_ico);
            imageView.setVisibility(View.GONE);
        }
        TextView textView = findViewById(R.id.title);
        textView.setText(title);
        // The listener is attached even when the icon was hidden above; a GONE view receives no
        // taps, so the listener then has no effect.
        ImageView imageView=findViewById(R.id.new_ico);
        imageView.setOnClickListener(v -> {
            // 切换到NewDetailsActivity
            Intent newIntent = new Intent(discuss.this, NewDetailsActivity.class);
            newIntent.putExtra("EXTRA_TITLE", title);
            newIntent.putExtra("EXTRA_ID", id);
            Log.e(TAG, "将在板块"+id+"发布帖子");
            startActivity(newIntent);
        });
         // The same local variable is reused for the back icon.
         imageView=findViewById(R.id.back_icon);
        imageView.setOnClickListener(v -> {
            finish();
        });
        articleList = new ArrayList<>();
        articleAdapter = new App9Adapter(articleList,this);
        recyclerView.setAdapter(articleAdapter);
        //获取api地址
        apiUrl = this.getString(R.string.api_url);
        network = new Network();
        // Paging state is reset before page 1 is requested, so a list that had reached its end can
        // page again after a refresh.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1;
            isLastPage = false;
            loadPosts(1);
        });

        // 添加滚动监听器
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 20 rows loaded, the first visible position at 15 and 5 visible
                // children, 15 + 5 >= 20, so the next page is requested.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount >= 20) { // 每页加载20条数据
                        loadPosts(currentPage + 1);
                    }
                }
            }
        });

        loadPosts(currentPage);
    }

    /**
     * Fetches one page on a new thread and applies it on the main thread, where page 1 replaces
     * the list and later pages append. The scroll listener checks isLoading before calling this,
     * but the refresh listener does not.
     */
    private void loadPosts(int page) {
        isLoading = true;
        swipeRefreshLayout.setRefreshing(true);
        new Thread(() -> {
            try {   //网址连接
                // The query carries the page, the board id and the app version; the stored token
                // travels separately as "token=<value>", and it is empty when none is stored.
                String requestUrl = apiUrl + "/api/index.php?module=Post&action=getPosts&page=" + page+"&id="+id+"&version="+getpack.getAppVersionName(this);
                String token = prefsStorage.getString("token","");
                Log.d(TAG, "Request URL: " + requestUrl);
                String[] responseData = network.makeRequest(requestUrl,"GET",null, null,"token="+token);
                // Only the first element of the returned array, the response body, is used.
                String response = responseData[0];
                Log.d(TAG, "Response: " + response);

                JSONObject jsonResponse = new JSONObject(response);

                //验证code
                if (jsonResponse.getInt("code") == 200) {
                    JSONArray dataArray = jsonResponse.getJSONArray("data");

                    runOnUiThread(() -> {
                        // Page 1 replaces the list; later pages append to it. The page counter
                        // moves on only here, so a page that fails is asked for again.
                        currentPage = page;
                        if (page == 1) {
                            articleList.clear();
                        }

                        for (int i = 0; i < dataArray.length(); i++) {
                            try {
                                JSONObject article = dataArray.getJSONObject(i);
                                String avatarUrl =  article.getString("avatar_url");
                                // An empty avatar name becomes the literal string
                                // "default_avatar_url"; otherwise the name is appended to the
                                // avatar endpoint, so "a.png" gives apiUrl +
                                // "/avatars/get.php?filename=a.png".
                                avatarUrl=avatarUrl.isEmpty() ? "default_avatar_url" : (apiUrl+ "/avatars/get.php?filename=" + avatarUrl);
                                String content= article.getString("content");
                                // Each of the three image slots starts as the avatar URL, so a
                                // post with fewer than three images shows the avatar in the
                                // unfilled slots.
                                String img1= avatarUrl;
                                String img2= avatarUrl;
                                String img3= avatarUrl;
                                int startIndex = 0;
                                // 遍历查找所有的img标签并提取src
                                for (int imgCount = 1; imgCount <= 3; imgCount++) {
                                    // 找到当前img标签的开始位置
                                    int srcStart = content.indexOf("<img src=\"", startIndex) + "<img src=\"".length();
                                    // When no tag is left, indexOf returns -1 and srcStart becomes
                                    // 9, one less than the 10-character marker, which is exactly
                                    // the case this test rejects. Example: the content <img
                                    // src="a.jpg"> gives srcStart 10 and srcEnd 15, so img1 is
                                    // "a.jpg" and the next search starts at index 16.
                                    if (srcStart > "<img src=\"".length() - 1) {
                                        // 找到当前img标签的结束位置
                                        int srcEnd = content.indexOf("\"", srcStart);
                                        // An empty src, with the quote right after the marker,
                                        // gives srcEnd == srcStart and also ends the search,
                                        // leaving the remaining slots at the avatar.
                                        if (srcEnd > srcStart) {
                                            // 提取URL
                                            String url = content.substring(srcStart, srcEnd);
                                            if (imgCount == 1) {
                                                img1 = url;
                                            } else if (imgCount == 2) {
                                                img2 = url;
                                            } else if (imgCount == 3) {
                                                img3 = url;
                                            }
                                            // 更新开始索引为当前srcEnd，继续查找下一个img标签
                                            startIndex = srcEnd + 1;
                                        } else {
                                            // 如果找不到结束位置，停止查找
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                // 使用正则表达式替换a标签
                                String regex = "<a[^>]*>(.*?)</a>";
                                // Links and app tags keep their inner text, a video becomes
                                // "[视频]", img tags are dropped, and paragraphs keep their text
                                // without the tags. The .*? patterns do not cross line
                                // breaks, so elements that span lines survive until the newlines
                                // are stripped last.
                                String summary = content.replaceAll(regex, "$1");
                                summary = summary.replaceAll("<app[^>]*>(.*?)</app>", "$1");
                                summary = summary.replaceAll("<video[^>]*>(.*?)</video>", "[视频]");
                                summary = summary.replaceAll("<img[^>]*>", "");
                                summary = summary.replaceAll("<p[^>]*>(.*?)</p>", "$1");
                                summary = summary.replaceAll("\n", "");
                                // view_count is read as an int, while the flags and comment_count
                                // are read as strings; two constructor arguments are passed as
                                // empty strings.
                                articleList.add(new Appinfo9(
                                        article.getString("title"),
                                        summary,
                                        article.getString("posted_at"),
                                        article.getString("nickname"),
                                        article.getInt("view_count"),
                                        img1,
                                        img2,
                                        img3,
                                        avatarUrl,
                                        article.getString("id"),
                                        "",
                                        "",
                                        article.getString("is_recommend"),
                                        article.getString("is_admin"),
                                        article.getString("is_developer"),
                                        article.getString("comment_count")
                                ));
                            } catch (JSONException e) {
                                // A post missing any field is logged and skipped, and the rest of
                                // the page still loads.
                                Log.e(TAG, "JSON parsing error: ", e);
                            }
                        }
                        // The whole adapter is refreshed because page 1 may have replaced every
                        // row.
                        articleAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;

                        // 如果返回的数据少于20条，说明已经是最后一页
                        if (dataArray.length() < 20) {
                            isLastPage = true;
                        }
                    });
                } else if (jsonResponse.getInt("code") == 401) {
                    // In this branch neither the spinner nor isLoading is reset; the screen is
                    // closed instead.
                    Log.e(TAG,  jsonResponse.getString("message"));
                    // token无效或过期，重定向到登录界面
                    Intent intent = new Intent(this, login.class);
                    startActivity(intent);
                    finish();
                } else if (jsonResponse.getInt("code") == 403) {
                    // On 403 the server message is posted as a long toast on the main thread, and
                    // the screen is closed.
                    Log.e(TAG,  jsonResponse.getString("message"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(discuss.this, jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });

                    finish();

                } else {
                    // 处理服务器返回的错误
                    Log.e(TAG, "Server returned error: " + jsonResponse.getString("message"));
                    // Any other code ends loading without touching the list or currentPage, so the
                    // same page can be requested again.
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    });
                }
            } catch (IOException | JSONException e) {
                // Network and parse failures end the same way as a server error: the spinner stops
                // and paging is allowed again.
                Log.e(TAG, "Network or JSON parsing error: ", e);
                runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                });
            }
        }).start();
    }


}
