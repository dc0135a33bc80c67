/*
 * Shows paged app search results for the query passed in the launching intent under
 * "search_query". onCreate sets up the list and a scroll listener and then requests page 1.
 * loadSearchResults builds the API URL, fetches and parses JSON on a new worker thread, and posts
 * the parsed entries back to the UI thread, which appends them to searchResults, the list the
 * adapter displays. The paging fields isLoading, isLastPage, currentPage and
 * hasScrolledToBottomOnce are shared between the scroll listener and the request callbacks, and
 * both read and write them on the UI thread.
 */
package com.pritatec.myapplication.ui.search;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritatec.adapters.App1Adapter;
import com.pritatec.models.AppInfo1;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressUtil;
import com.pritatec.myapplication.public_function.getpack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    /**
     * Set while a request is in flight so the scroll listener cannot start another page request at
     * the same time; every result path that runs while the activity is alive clears it.
     */
    private boolean isLoading = false;
    /**
     * Becomes true once currentPage reaches the server's total_pages, after which scrolling never
     * triggers another load.
     */
    private boolean isLastPage = false;
    private boolean hasScrolledToBottomOnce = false;
    private PrefsStorage prefsStorage;
    private String searchQuery;
    private Network network;
    private RecyclerView searchRecyclerView;
    private App1Adapter app1Adapter;
    private List<AppInfo1> searchResults;
    /**
     * One-based number of the page being fetched or last fetched; it is rolled back when a request
     * fails.
     */
    private int currentPage = 1;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        prefsStorage = new PrefsStorage(this);
        Intent intent = getIntent();
        searchQuery = intent.getStringExtra("search_query");
        network = new Network();
        // 初始化视图
        TextView searchResultText = findViewById(R.id.searchResultText);
        searchResultText.setText("\"" + searchQuery + "\"的搜索结果");

        searchRecyclerView = findViewById(R.id.searchRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        searchRecyclerView.setLayoutManager(layoutManager);

        searchResults = new ArrayList<>();
        app1Adapter = new App1Adapter(searchResults);
        searchRecyclerView.setAdapter(app1Adapter);

        // 第一次滚到底部只做标记，再次滚到底部才加载下一页
        searchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!isLoading && !isLastPage) {
                    // Matches when the last visible row is the last item, for example position 19
                    // of 20 results.
                    if (layoutManager.findLastVisibleItemPosition() == searchResults.size() - 1) {
                        if (hasScrolledToBottomOnce) {
                            loadMoreResults();
                        } else {
                            hasScrolledToBottomOnce = true;
                        }
                    }
                }
            }
        });


        // 设置返回按钮监听事件
        ImageView backButton = findViewById(R.id.imageView3);
        backButton.setOnClickListener(v -> finish()); // 当点击返回按钮时关闭SearchActivity

            // Initial load of the first page; later pages come only from the scroll listener
            // through loadMoreResults.
            loadSearchResults(searchQuery, currentPage);

    }

    /**
     * Looks up the package and treats NameNotFoundException as not installed; the worker thread
     * calls it for each result to pick the button label.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Page 1 clears the list first, so a fresh search replaces the old results instead of
     * appending to them.
     */
    private void loadSearchResults(String query, int page) {
        if (page == 1) {
            searchResults.clear();
            app1Adapter.notifyDataSetChanged();
        }
        isLoading = true;
        runOnUiThread(() -> ProgressUtil.loading(SearchActivity.this, true)); // 显示加载动画

        // Runs on a Handler created on the calling thread after a 1 ms delay; the URL is built
        // there and the blocking request runs on a separate thread.
        new Handler().postDelayed(() -> {
            // Base URL comes from the stored "api_url" preference, with the string resource as
            // fallback; Uri.encode keeps characters like spaces and & in the keyword from breaking
            // the query string, so "a b" is sent as "a%20b".
            String apiUrl = prefsStorage.getString("api_url", getString(R.string.api_url))+"/api/index.php?module=publicApp&action=getApps&keyword=" + Uri.encode(query) + "&page=" + page +"&version="+getpack.getAppVersionName(SearchActivity.this);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "OkHttp Example");
            Log.v("请求","请求地址: " + apiUrl );
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String[] response = network.makeRequest(apiUrl, "GET", headers, null, "");
                        // The first element of the returned array is used as the response body.
                        String responseData = response[0];
                        JSONObject jsonResponse = new JSONObject(responseData);
                        int code = jsonResponse.getInt("code");
                        if (code == 200) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONArray apps = data.getJSONArray("apps");
                            // Read here but compared with currentPage only after the new entries
                            // have been added on the UI thread.
                            int totalPages = data.getInt("total_pages");
                            List<AppInfo1> newAppList = new ArrayList<>();
                            for (int i = 0; i < apps.length(); i++) {
                                JSONObject app = apps.getJSONObject(i);
                                String appId = app.getString("id");
                                String name = app.getString("name");
                                String iconUrl = app.getString("icon_url");
                                String description = app.getString("short_description");
                                String size = app.getString("size");
                                String version = app.getString("version");
                                String pack = app.getString("pack");
                                String activity = app.getString("activity");
                                // The label is the install text by default and switches to the
                                // open text when the package is already on the device.
                                String status="安装";
                                boolean isInstalled = isAppInstalled(pack);
                                if (isInstalled) {
                                    status="打开";
                                }
                                // Size and version are joined into one display string as the
                                // fourth constructor argument.
                                newAppList.add(new AppInfo1(iconUrl, name, description, "大小:" + size + "  版本:" + version, appId, pack, activity,status));
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips touching views or state if the activity closed while
                                    // the request was running.
                                    if (!isFinishing() && !isDestroyed()) {
                                        searchResults.addAll(newAppList);
                                        app1Adapter.notifyDataSetChanged();
                                        isLoading = false;
                                        ProgressUtil.loading(SearchActivity.this, false); // 隐藏加载动画
                                        // With totalPages 3, loading page 3 sets isLastPage and
                                        // shows the all-results toast once.
                                        if (currentPage >= totalPages) {
                                            isLastPage = true;
                                            Toast.makeText(SearchActivity.this, "已展示全部结果", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing() && !isDestroyed()) {
                                        // Rolling back to page - 1 means the next loadMoreResults
                                        // increments to the same page again, so a failed page 3
                                        // leaves currentPage at 2 and the next scroll retries page
                                        // 3.
                                        currentPage = page - 1;
                                        isLoading = false;
                                        ProgressUtil.loading(SearchActivity.this, false); // 隐藏加载动画
                                        Toast.makeText(SearchActivity.this, "获取应用失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && !isDestroyed()) {
                                    currentPage = page - 1;
                                    isLoading = false;
                                    ProgressUtil.loading(SearchActivity.this, false); // 隐藏加载动画
                                    Toast.makeText(SearchActivity.this, "连接到市场源失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }).start();
        }, 1);
    }


    private void loadMoreResults() {
        // The page number is advanced before the request, so currentPage always names the page
        // being fetched; a failed request rolls it back.
        currentPage++;
        loadSearchResults(searchQuery, currentPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 清除数据和状态
        searchResults.clear();
        isLoading = false;
        isLastPage = false;
        currentPage = 1;
        hasScrolledToBottomOnce = false;

    }
}
