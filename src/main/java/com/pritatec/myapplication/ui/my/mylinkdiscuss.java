package com.pritatec.myapplication.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

public class mylinkdiscuss extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView ;
    private App9Adapter articleAdapter;
    private LinearLayoutManager linearLayoutManager;
    private List<Appinfo9> articleList;
    private Network network;
    private String apiUrl;
    private PrefsStorage prefsStorage;

    private int currentPage = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;


    private static final String TAG = "DiscussActivity"; // 添加日志标签

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_my_discuss);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        String title = getIntent().getStringExtra("EXTRA_TITLE");
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(title);

        // 设置 new_ico 的点击事件
        ImageView newIcon = findViewById(R.id.new_ico);
        newIcon.setOnClickListener(v -> {
            Intent intent = new Intent(this, NewDetailsActivity.class);
            startActivity(intent);
        });
        newIcon.setVisibility(View.GONE);

        // 设置返回图标的点击事件
        ImageView backIcon = findViewById(R.id.back_icon);
        backIcon.setOnClickListener(v -> finish());

        prefsStorage = new PrefsStorage(this);
        articleList = new ArrayList<>();
        articleAdapter = new App9Adapter(articleList, this);
        recyclerView.setAdapter(articleAdapter);

        apiUrl = getString(R.string.api_url);
        network = new Network();

        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1;
            isLastPage = false;
            loadPosts(currentPage);
        });

        // 设置滚动监听器以实现分页加载
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount >= 20) {
                        loadPosts(currentPage + 1);
                    }
                }
            }
        });

        // 初始加载数据
        loadPosts(currentPage);
    }

    private void loadPosts(int page) {
        isLoading = true;
        swipeRefreshLayout.setRefreshing(true);

        new Thread(() -> {
            try {
                String requestUrl = apiUrl + "/api/index.php?module=Post&action=getUserlinkPosts&page=" + page + "&version=" + getpack.getAppVersionName(this);
                String tokenValue = prefsStorage.getString("token", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "token=" + tokenValue);
                Log.d(TAG, "Request URL: " + requestUrl);
                String[] response = network.makeRequest(requestUrl, "GET", headers, null, null);
                Log.d(TAG, "Response: " + response[0]);
                JSONObject jsonResponse = new JSONObject(response[0]);

                if (jsonResponse.getInt("code") == 200) {
                    JSONArray dataArray = jsonResponse.getJSONArray("data");

                    // 更新 UI 的操作，运行在主线程
                    runOnUiThread(() -> {
                        currentPage = page; // 仅在成功时前进, 失败的页下次重新请求
                        if (page == 1) {
                            articleList.clear();
                        }

                        for (int i = 0; i < dataArray.length(); i++) {
                            try {
                                JSONObject postObject = dataArray.getJSONObject(i);

                                String authorAvatar = postObject.getString("avatar_url");
                                String fullAuthorAvatar = authorAvatar.isEmpty() ? "default_avatar_url" : apiUrl + "/avatars/get.php?filename=" + authorAvatar;
                                String content = postObject.getString("content");

                                // 初始化图片 URL 变量
                                String img1 = fullAuthorAvatar;
                                String img2 = fullAuthorAvatar;
                                String img3 = fullAuthorAvatar;

                                // 从内容中提取最多三张图片 URL
                                int start = 0;
                                for (int j = 1; j <= 3; j++) {
                                    start = content.indexOf("<img src=\"", start) + 10;
                                    if (start <= 9) break;
                                    int end = content.indexOf("\"", start);
                                    if (end <= start) break;
                                    String imgValue = content.substring(start, end);
                                    if (j == 1) img1 = imgValue;
                                    else if (j == 2) img2 = imgValue;
                                    else if (j == 3) img3 = imgValue;
                                    start = end + 1;
                                }

                                // 使用正则表达式去除 <a> 标签，保留其文本
                                content = content.replaceAll("<a[^>]*>(.*?)</a>", "$1");
                                // 使用正则表达式去除 <app 标签
                                content = content.replaceAll("<app[^>]*>(.*?)</app>", "$1");
                                // 使用正则表达式去除 <img> 标签
                                content = content.replaceAll("<img[^>]*>", "");
                                // 使用正则表达式去除 <p> 标签，保留其文本
                                content = content.replaceAll("<p[^>]*>(.*?)</p>", "$1");
                                // 去除所有的换行符
                                content = content.replaceAll("\n", "");

                                Appinfo9 appInfo = new Appinfo9(
                                        postObject.getString("title"),
                                        content,
                                        postObject.getString("posted_at"),
                                        postObject.getString("nickname"),
                                        postObject.getInt("view_count"),
                                        img1, // 第一张图
                                        img2, // 第二张图
                                        img3, // 第三张图
                                        fullAuthorAvatar,
                                        postObject.getString("id"),
                                        "",
                                        "",
                                        postObject.getString("is_recommend"),
                                        postObject.getString("is_admin"),
                                        postObject.getString("is_developer"),
                                        postObject.getString("comment_count")
                                );

                                articleList.add(appInfo);
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON parsing error: ", e);
                            }
                        }

                        articleAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;

                        if (dataArray.length() < 20) {
                            isLastPage = true;
                        }
                    });
                } else if (jsonResponse.getInt("code") == 401) {
                    // 未授权，跳转到登录页面
                    Intent intent = new Intent(this, login.class);
                    startActivity(intent);
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    });
                } else {
                    Log.e(TAG, "Server returned error: " + jsonResponse.getString("message"));
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    });
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Network or JSON parsing error: ", e);
                runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                });
            }
        }).start();
    }

}
