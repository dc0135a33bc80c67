/*
 * Builds the store's home screen: a horizontal carousel of top apps that moves on every three
 * seconds, a vertical list of featured apps labelled by whether each package is installed, and a
 * search box that opens the search screen. Loading runs as a chain: getTopApps fetches the top
 * apps on a background thread and then, on success or failure, calls getFeaturedApps, so a single
 * pull-to-refresh reloads both lists. Results are applied on the main thread through the local
 * runOnUiThread, which drops them once the fragment has left its activity. The server base URL
 * comes from a stored preference and falls back to a string resource.
 */
package com.pritatec.myapplication.ui.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pritatec.adapters.App1Adapter;
import com.pritatec.adapters.App2Adapter;
import com.pritatec.models.AppInfo1;
import com.pritatec.models.AppInfo2;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.databinding.WindowHomeBinding;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.search.SearchActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private static final String TAG = "MainActivitylog"; // 日志标签

    // 声明组件
    private WindowHomeBinding binding; // ViewBinding 绑定类
    private RecyclerView recyclerView; // 垂直滚动的 RecyclerView
    private App1Adapter app1Adapter; // App1Adapter 适配器
    private List<AppInfo1> appList; // App1Adapter 相关的列表数据
    private TextView textView; // 显示文本的 TextView

    // 声明水平滚动的 RecyclerView 相关组件
    private RecyclerView recyclerViewHorizontal;
    private App2Adapter app2Adapter;
    private List<AppInfo2> horizontalAppList; // App2Adapter 相关的列表数据

    private Handler handler; // 用于自动滚动的 Handler

    private SwipeRefreshLayout swipeRefreshLayout;
    private Runnable runnable; // 自动滚动的任务
    private PrefsStorage prefsStorage;

    // 声明 OkHttpClient 对象
    private OkHttpClient client;

    /**
     * Reset to 0 whenever new top apps arrive; the runnable advances it before scrolling, so the
     * first automatic move goes to item 1.
     */
    private int currentItem = 0; // 当前滚动项的索引

    /**
     * A single instance, created at the start of onCreateView, is used by both request threads.
     */
    private Network network;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Created first because getTopApps, called further down, uses it.
        network = new Network();
        // 使用 ViewBinding 绑定布局文件
        binding = WindowHomeBinding.inflate(inflater, container, false);
        View root = binding.getRoot(); // 获取根视图

        // 设置 SwipeRefreshLayout
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        // A refresh calls only getTopApps; the featured list reloads as well because getTopApps
        // goes on to getFeaturedApps.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 在刷新监听器中执行数据加载
                refreshData();
            }
        });

        // 初始化垂直滚动的 RecyclerView 和相关适配器
        recyclerView = binding.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext())); // 设置为垂直线性布局
        // Must exist before getTopApps runs below, which reads the server URL from it.
        prefsStorage = new PrefsStorage(getContext());
        appList = new ArrayList<>(); // 初始化 App1 数据列表
        app1Adapter = new App1Adapter(appList); // 初始化 App1Adapter 适配器
        recyclerView.setAdapter(app1Adapter); // 设置适配器

        // 初始化水平滚动的 RecyclerView 和相关适配器
        recyclerViewHorizontal = binding.recyclerViewHorizontal;
        recyclerViewHorizontal.setLayoutManager(
                new LinearLayoutManager(
                        getContext(), LinearLayoutManager.HORIZONTAL, false
                )
        );
        horizontalAppList = new ArrayList<>(); // 初始化 App2 数据列表
        app2Adapter = new App2Adapter(horizontalAppList); // 初始化 App2Adapter 适配器
        recyclerViewHorizontal.setAdapter(app2Adapter); // 设置适配器

        // Loading starts while the view is still being built; results arrive through main-thread
        // posts, which run only after onViewCreated has assigned textView.
        getTopApps(); // 获取置顶的应用程序数据
        // The loop starts before any data arrives; its runnable waits while the carousel is empty.
        startAutoScroll(); // 启动自动滚动

        // 初始化 OkHttpClient 实例
        client = new OkHttpClient();

        // 设置搜索框回车键监听器
        EditText editText = binding.editTextText;
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the release of Enter starts a search, so a single key press searches once;
                // the key-down event is left unhandled.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // 回车键按键释放事件
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // If no input manager is returned, the keyboard stays open but the search
                    // still runs.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // 获取编辑框中的文本并进行搜索
                    String query = editText.getText().toString();
                    search(query);
                    return true; // 表示事件已处理
                }
                return false; // 表示事件未处理
            }
        });

        return root; // 返回根视图
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = view.findViewById(R.id.textView); // 初始化 TextView
    }

    // 启动自动滚动
    private void startAutoScroll() {
        // The handler is bound to the looper of the thread running onCreateView, the main thread,
        // so the runnable can scroll the view directly.
        handler = new Handler(); // 初始化 Handler
        runnable = new Runnable() {
            @Override
            public void run() {
                // While the carousel is empty the task only posts itself again, so it starts
                // scrolling once the top apps have loaded.
                if (app2Adapter.getItemCount() == 0) {
                    handler.postDelayed(this, 3000);
                    return; // 如果数据为空，不执行滚动
                }
                // The empty check above keeps the modulo from dividing by zero. Example: with 5
                // top apps and currentItem 4, (4 + 1) % 5 = 0, so the carousel wraps back to the
                // first item.
                currentItem = (currentItem + 1) % app2Adapter.getItemCount(); // 更新当前项索引
                recyclerViewHorizontal.smoothScrollToPosition(currentItem); // 平滑滚动到当前项
                handler.postDelayed(this, 3000); // 每3秒滚动一次
            }
        };
        // The first move happens three seconds after the view is created.
        handler.postDelayed(runnable, 3000); // 启动定时任务
    }

    // 停止自动滚动
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the callback ends the self-reposting loop; otherwise the runnable would keep
        // posting itself after the view is gone.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable); // 移除定时任务
        }
        binding = null; // 释放绑定对象
    }

    // 获取置顶的应用程序数据
    private void getTopApps() {
        // A stored api_url overrides the built-in resource; this.getString and requireContext both
        // need the fragment attached, which holds for its callers, onCreateView and the refresh
        // listener.
        final String apiUrl = prefsStorage.getString("api_url",this.getString(R.string.api_url));
        final String url = apiUrl + "/api/index.php?module=PublicApp&action=getTopApps&version="+getpack.getAppVersionName(requireContext());

        // 构建请求
        Map<String, String> headers = new HashMap<>();
        // The last argument to makeRequest, which the discuss screen fills with its token, is left
        // empty here.
        headers.put("User-Agent", "OkHttp Example"); // 添加自定义请求头

        // 执行网络请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] responseData = network.makeRequest(url,"GET",headers, null,"");
                    // Only the first element of the returned array, the response body, is used.
                    final String responseBody = responseData[0];
                    Log.v(TAG, "请求结果: " + responseBody);

                    JSONObject rootobject = new JSONObject(responseBody); // 解析 JSON 数据
                    // A non-200 code shows a toast, but the featured apps are still requested
                    // afterwards.
                    if (rootobject.getInt("code") == 200) {
                        JSONObject jsonObject = rootobject.getJSONObject("data");
                        JSONArray appsArray = jsonObject.getJSONArray("apps");
                        final List<AppInfo2> newAppList = new ArrayList<>(); // 新的 AppInfo2 列表
                        for (int i = 0; i < appsArray.length(); i++) {
                            JSONObject appObject = appsArray.getJSONObject(i);
                            String id = appObject.getString("id");
                            String name = appObject.getString("name");
                            String icon_url = appObject.getString("icon_url");
                            String short_description = appObject.getString("short_description");
                            String size = appObject.getString("size");
                            String topImg = appObject.getString("topimg");
                            // A missing field in any app throws JSONException, which discards the
                            // whole list and goes to the catch, and that catch still loads the
                            // featured apps.
                            newAppList.add(new AppInfo2(name, short_description, icon_url, topImg, size, id, "", "")); // 创建新的 AppInfo2 对象
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is swapped on the main thread, and currentItem goes
                                // back to 0 so the next tick scrolls to item 1 of the new set.
                                horizontalAppList.clear(); // 清空旧的数据列表
                                horizontalAppList.addAll(newAppList); // 添加新的数据
                                app2Adapter.notifyDataSetChanged(); // 通知适配器数据变化
                                currentItem = 0;
                                // The spinner already stops here, before the featured apps have
                                // loaded; getFeaturedApps stops it again when it finishes.
                                swipeRefreshLayout.setRefreshing(false); // 停止刷新
                            }
                        });
                    } else {
                        // 处理错误响应
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "获取置顶应用失败", Toast.LENGTH_LONG).show();
                                swipeRefreshLayout.setRefreshing(false); // 停止刷新
                            }
                        });
                    }
                    //获取其他应用数据
                    getFeaturedApps();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "连接到市场源失败", Toast.LENGTH_LONG).show();
                            swipeRefreshLayout.setRefreshing(false); // 停止刷新
                        }
                    });
                    // Also called on failure, so a broken top-apps answer does not stop the
                    // featured list from loading.
                    getFeaturedApps();
                }
            }
        }).start();
    }

    /** Runs the task on the main thread; the requests' answers are dropped once the fragment has left its activity. */
    private void runOnUiThread(Runnable task) {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.runOnUiThread(task);
    }

    /**
     * Looks up the package in the package manager; NameNotFoundException means it is not
     * installed. It is called from the featured-apps worker thread once per app.
     */
    public boolean isAppInstalled(String packageName) {
        Context context = getContext();
        if (context == null) return false; // 已脱离页面, 结果不再使用
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    // 获取应用程序数据
    private void getFeaturedApps() {
        Context context = getContext();
        if (context == null) return; // 置顶应用请求结束前已脱离页面
        // Resolves the URL the same way as getTopApps, but uses the context checked above instead
        // of this.getString, which needs the fragment attached.
        final String apiUrl = prefsStorage.getString("api_url",context.getString(R.string.api_url));
        final String url = apiUrl + "/api/index.php?module=PublicApp&action=getFeaturedApps&version="+getpack.getAppVersionName(context);

        // 构建请求
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "OkHttp Example"); // 添加自定义请求头

        // 执行网络请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] responseData = network.makeRequest(url,"GET",headers, null,"");
                    final String responseBody = responseData[0];
                    Log.v(TAG, "请求结果: " + responseBody);

                    JSONObject rootobject = new JSONObject(responseBody); // 解析 JSON 数据
                    if (rootobject.getInt("code") == 200) {
                        JSONObject jsonObject = rootobject.getJSONObject("data");
                        JSONArray appsArray = jsonObject.getJSONArray("apps");
                        final List<AppInfo1> newAppList = new ArrayList<>(); // 新的 AppInfo1 列表
                        for (int i = 0; i < appsArray.length(); i++) {
                            JSONObject appObject = appsArray.getJSONObject(i);
                            String icon_url = appObject.getString("icon_url");
                            String name = appObject.getString("name");
                            String shortDescription = appObject.getString("short_description");
                            String size = appObject.getString("size");
                            String id = appObject.getString("id");
                            String pack = appObject.getString("pack");
                            String activity = appObject.getString("activity");
                            // The label is the install text unless the package is found on the
                            // device, in which case it becomes the open text.
                            String status="安装";
                            // If the fragment detaches during the loop, isAppInstalled returns
                            // false and the app is marked for install; the finished list is then
                            // dropped by runOnUiThread.
                            if(isAppInstalled(pack)){
                                status="打开";
                            }
                            newAppList.add(new AppInfo1(icon_url, name, shortDescription, size, id, pack, activity, status)); // 创建新的 AppInfo1 对象
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // An empty apps array leaves the previous list in place instead of
                                // clearing it.
                                if (newAppList != null && !newAppList.isEmpty()) {
                                    appList.clear(); // 清空旧的数据列表
                                    appList.addAll(newAppList); // 添加新的数据
                                }

                                app1Adapter.notifyDataSetChanged(); // 通知适配器数据变化
                                // The heading only becomes visible after a successful
                                // featured-apps answer, even one with no apps.
                                textView.setVisibility(View.VISIBLE); // 显示 TextView
                                swipeRefreshLayout.setRefreshing(false); // 停止刷新
                            }
                        });
                    } else {
                        // 处理错误响应
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "获取精选应用失败", Toast.LENGTH_LONG).show();
                                swipeRefreshLayout.setRefreshing(false); // 停止刷新
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "连接到市场源失败", Toast.LENGTH_LONG).show();
                            swipeRefreshLayout.setRefreshing(false); // 停止刷新
                        }
                    });
                }
            }
        }).start();
    }

    // 搜索方法
    private void search(String query) {
        // Blank or whitespace-only input only shows a toast; otherwise the untrimmed query is
        // passed to SearchActivity under "search_query".
        if (query != null && !query.trim().isEmpty()) {
            try {
                // 创建Intent来启动SearchActivity
                Intent intent = new Intent(getContext(), SearchActivity.class);
                intent.putExtra("search_query", query); // 将搜索查询作为额外的数据传递
                startActivity(intent); // 启动SearchActivity
            } catch (Exception e) {
                e.printStackTrace(); // 打印堆栈跟踪以进行错误诊断
                Log.e("HomeFragment", "Error starting SearchActivity: " + e.getMessage()); // 记录错误
                Toast.makeText(getContext(), "启动搜索视图失败", Toast.LENGTH_SHORT).show(); // 显示错误消息
            }
        } else {
            Toast.makeText(getContext(), "请输入搜索词", Toast.LENGTH_SHORT).show(); // 提示用户输入搜索词
        }
    }
    // 刷新数据的方法
    private void refreshData() {
        // This reloads both lists because getTopApps chains into getFeaturedApps; the auto-scroll
        // loop is not restarted and keeps running.
        getTopApps(); // 获取置顶的应用程序数据
    }
}
