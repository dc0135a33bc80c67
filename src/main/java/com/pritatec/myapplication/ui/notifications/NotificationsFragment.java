package com.pritatec.myapplication.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pritatec.adapters.App7Adapter;
import com.pritatec.models.AppInfo7;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.web.web;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements App7Adapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private App7Adapter adapter;
    private List<AppInfo7> itemList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PrefsStorage prefsStorage;
    private String apiUrl;
    private ExecutorService executorService;

    private long timestamp;

    private static final String TAG = "NotificationsFragment"; // 设置 TAG

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.window_community, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefsStorage = new PrefsStorage(getContext());

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1)); // 表格布局，每行1个元素
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        itemList = new ArrayList<>(); // 初始化 itemList
        adapter = new App7Adapter(itemList, this); // 使用自定义的适配器
        recyclerView.setAdapter(adapter);

        apiUrl = getString(R.string.api_url); // 从 strings.xml 获取 API 地址

        executorService = Executors.newSingleThreadExecutor();

        String savedPostedAt = prefsStorage.getString("posts_posted_at", "2000-00-00 00:00:00");
        timestamp = convertToTimestamp(savedPostedAt);
        String fullUrl = apiUrl + "/api/index.php?module=PublicApp&action=getEnabledCategories&version=" + getpack.getAppVersionName(getContext()) + "&time=" + timestamp;
        fetchData(fullUrl);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 当用户拉动刷新时执行的代码，使用最新的 timestamp
            fetchData(apiUrl + "/api/index.php?module=PublicApp&action=getEnabledCategories&version=" + getpack.getAppVersionName(getContext()) + "&time=" + timestamp);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        executorService.shutdown(); // 每次创建视图都会新建线程, 视图销毁时释放
    }

    private long convertToTimestamp(String dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(dateTime);
            if (date != null) {
                return date.getTime() / 1000; // 转换为秒
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "日期解析失败: " + e.getMessage());
        }
        return 0;
    }

    private void fetchData(String fullUrl) {
        executorService.execute(() -> {
            Network network = new Network();
            List<AppInfo7> items = new ArrayList<>();
            try {
                Log.d(TAG, "Requesting URL: " + fullUrl); // 打印请求 URL
                String[] response = network.makeRequest(
                        fullUrl,
                        "GET",
                        null,
                        null,
                        "token=" + prefsStorage.getString("token", "")
                );
                Log.d(TAG, "Response: " + response[0]); // 打印响应内容

                items = parseJsonResponse(response[0]); // 解析 JSON 响应
                List<AppInfo7> finalItems = items;
                // 通过视图回到主线程: 离开后 getActivity() 为 null, 已移除的视图不再执行
                recyclerView.post(() -> {
                    if (finalItems != null && !finalItems.isEmpty()) {
                        itemList.clear();
                        itemList.addAll(finalItems);
                        adapter.notifyDataSetChanged();
                    }
                    swipeRefreshLayout.setRefreshing(false);
                });
            } catch (IOException e) {
                Log.e(TAG, "Network request failed", e);
                recyclerView.post(() -> swipeRefreshLayout.setRefreshing(false));
            }
        });
    }

    private List<AppInfo7> parseJsonResponse(String response) {
        Log.d(TAG, "parseJsonResponse方法被加载");
        List<AppInfo7> items = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray dataArray = jsonObject.getJSONArray("data");
            int newPostsCount = 0;

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                String id = item.getString("id"); // 获取id字段用于 id
                String icoUrl = item.getString("ico_url");
                String name = item.getString("name");
                String info = item.getString("info");
                String url = item.getString("url");
                String isToken = item.getString("is_token");
                boolean hasUnreadMessages = item.getBoolean("has_unread_messages"); // 获取hasUnreadMessages字段
                AppInfo7 appInfo7 = new AppInfo7(icoUrl, name, info, name, url, isToken, hasUnreadMessages, id);
                items.add(appInfo7);
                // 检查 URL 是否为特定值并进行处理
                if (url.equals("com.pritatec.myapplication.ui.discuss.discuss")) {
                    Log.d(TAG, "URL:" + url);
                    String postedAt = item.getString("posts_posted_at");
                    String savedPostedAt = prefsStorage.getString("posts_posted_at", "2000-00-00 00:00:00");

                    // 解析时间并进行比较
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date postedAtDate = sdf.parse(postedAt);
                        Date savedPostedAtDate = sdf.parse(savedPostedAt);

                        if (postedAtDate != null && savedPostedAtDate != null && postedAtDate.after(savedPostedAtDate) && hasUnreadMessages) {
                            // 时间点1更新时间晚于时间点2，并且有未读消息
                            newPostsCount++;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "日期解析失败: " + e.getMessage() + "时间:" + postedAt);
                    }
                }
            }

            int finalNewPostsCount = newPostsCount;
            recyclerView.post(() -> {
                if (getActivity() == null) return; // 已离开, 不再有底部导航
                if (finalNewPostsCount > 0) {
                    showMenuRedDot(finalNewPostsCount);
                } else {
                    hideMenuRedDot(); // 如果没有新的帖子更新，则隐藏红点
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON response", e);
        }
        return items;
    }

    private void showMenuRedDot(int postcount) {
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        if (navView != null) {
            try {
                // 显示红点
                BadgeDrawable badgeDrawable = navView.getOrCreateBadge(R.id.navigation_notifications);
                badgeDrawable.setVisible(true);
                //强制刷新 BottomNavigationView
                navView.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "设置BadgeDrawable时发生异常: ", e);
            }
        }
    }

    private void hideMenuRedDot() {
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        if (navView != null) {
            BadgeDrawable badgeDrawable = navView.getBadge(R.id.navigation_notifications);
            if (badgeDrawable != null) {
                badgeDrawable.setVisible(false);
                //强制刷新 BottomNavigationView
                navView.invalidate();
            }
        }
    }

    @Override
    public void onItemClick(AppInfo7 item) {
        String title = item.getExtraParam1();
        String url = item.getExtraParam2();
        String token = item.getExtraParam3();
        String id = item.getid(); // 获取 id

        // 判断 URL 是否为本地 Activity 类名
        Class<?> targetActivity;
        try {
            // 尝试加载 URL 对应的类
            targetActivity = Class.forName(url);

            // 记录当前时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(new Date());
            prefsStorage.putString("posts_posted_at", currentTime);
            Log.e(TAG, "已更新点击时间: " + currentTime);
            // 当点击了类别时更新timestamp时间数值
            timestamp = convertToTimestamp(currentTime);
            hideMenuRedDot();
        } catch (ClassNotFoundException e) {
            // 如果没有找到对应的类，使用 Web 作为默认的目标 Activity
            targetActivity = web.class;
        }
        // 启动目标 Activity
        Intent intent = new Intent(getActivity(), targetActivity);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_URL", url);
        intent.putExtra("EXTRA_TOKEN", token);
        intent.putExtra("EXTRA_ID", id); // 确保 ID 被传递
        startActivity(intent);
    }

}
