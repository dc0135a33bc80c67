/*
 * Shows the apps of one category as a vertical list that loads further pages as the user reaches
 * its end. The scroll listener and loadApps share currentPage, isLoading and isLastPage. A request
 * sets isLoading; success appends items and may set isLastPage; each failure path rolls the page
 * back and clears isLoading. Requests run on a new thread and post list changes to the UI thread,
 * and each app's label depends on whether its package is installed. onCreateView sets up the
 * adapter before the first load because loadApps clears it.
 */
package com.pritatec.myapplication.ui.window_type;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritatec.adapters.App5Adapter;
import com.pritatec.models.AppInfo1;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    private static final String ARG_CATEGORY_ID = "category_id";
    private String categoryId;
    private App5Adapter app5Adapter;
    private Network network;
    private PrefsStorage prefsStorage;
    private int currentPage = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;

    /**
     * The id travels in the argument bundle, so it is restored with the fragment when the system
     * recreates it; onCreate reads it back.
     */
    public static CategoryFragment newInstance(String categoryId) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefsStorage = new PrefsStorage(getContext());
        if (getArguments() != null) {
            categoryId = getArguments().getString(ARG_CATEGORY_ID);
        }
        network = new Network();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        setupRecyclerView(view);
        // Page 1 is requested each time the view is built, and page 1 clears the adapter first, so
        // the list is rebuilt rather than duplicated.
        loadApps(categoryId, 1);
        return view;
    }

    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        app5Adapter = new App5Adapter(new ArrayList<>());
        recyclerView.setAdapter(app5Adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Nothing is requested while a load is running or after the last page, so a fast
                // fling does not fire several requests for the same page.
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = app5Adapter.getItemCount();

                    // Loads once the last item is visible: with 20 items, positions run 0 to 19,
                    // so the check passes when position 19 is on screen.
                    if (lastVisibleItemPosition >= totalItemCount - 1) {
                        isLoading = true;
                        loadMoreApps();
                    }
                }
            }
        });
    }

  /**
   * getPackageInfo throws NameNotFoundException when the package is absent, which becomes false; a
   * null context, as getActivity returns after detaching, also gives false, so the label falls
   * back to install.
   */
  public boolean isAppInstalled(Context context, String packageName) {
        if (context == null) {
            Log.e("isAppInstalled", "上下文为 null，无法检查应用是否已安装");
            return false;
        }

        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void loadApps(String categoryId, int page) {
        isLoading = true; // 在请求开始前设置为 true

        if (getActivity() != null) {
            ProgressUtil.loading(getActivity(), true);  // 显示加载进度
        }

        // Page 1 starts a fresh list, so old items, the page number and the last-page flag are reset.
        if (page == 1) {
            app5Adapter.clear(); // 在开始新请求时清空数据
            isLastPage = false;
            currentPage = 1;
        }

        // A URL stored under "api_url" in preferences takes priority over the built-in resource;
        // for category 7 and page 2 the query ends in category_id=7&page=2.
        String apiUrl = prefsStorage.getString("api_url", getString(R.string.api_url));
        String url = apiUrl + "/api/index.php?module=publicApp&action=getApps&category_id=" + categoryId + "&page=" + page;

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "OkHttp Example");

        Log.v("请求", "请求地址: " + url);

        new Thread(() -> {
            try {
                String[] response = network.makeRequest(url, "GET", headers, null, "");
                String responseBody = response[0];
                Log.v("请求", "请求结果: " + responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                     // This endpoint reports success with a top-level code of 200, unlike the
                     // categories request in DashboardFragment, which uses 0.
                     if (jsonObject.getInt("code") == 200) {

                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray appsArray = data.getJSONArray("apps");
                        int totalPages = data.getInt("total_pages");

                        List<AppInfo1> apps = new ArrayList<>();
                        // An app with a missing or mistyped field is skipped by the inner catch
                        // while the rest of the page is still shown.
                        for (int i = 0; i < appsArray.length(); i++) {
                            try {
                                JSONObject appObject = appsArray.getJSONObject(i);
                                String id = appObject.getString("id");
                                String title = appObject.getString("name");
                                String imageUrl = appObject.getString("icon_url");
                                String description = appObject.getString("short_description");
                                String version = appObject.getString("version");
                                String size = appObject.getString("size");
                                String pack = appObject.getString("pack"); // 获取包名
                                String activityName = appObject.getString("activity"); // 获取主Activity的名称
                                String status = "安装";
                                if (isAppInstalled(getActivity(), pack)) { // 检查该包名的应用是否已安装
                                    status = "打开";
                                }

                                // The fourth value joins version and size, for example "1.2 |
                                // 5MB".
                                apps.add(new AppInfo1(imageUrl, title, description, version + " | " + size, id, pack, activityName,status));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                app5Adapter.addItems(apps);
                                isLoading = false; // 数据加载完成后设置为 false

                                ProgressUtil.loading(getActivity(), false);  // 关闭加载进度

                                // With total_pages 3, loading page 3 marks the last page and the
                                // scroll listener stops asking; a total of 0 also stops after page
                                // 1.
                                if (page >= totalPages) {
                                    isLastPage = true; // 如果当前页数达到总页数，设置为最后一页
                                }
                            });
                        }
                    } else {
                        // Rolling back makes the next scroll retry the same page: if page 3 fails,
                        // currentPage becomes 2 and loadMoreApps raises it to 3 again; a failed
                        // page 1 leaves 0, so the retry is page 1, which clears the list first.
                        currentPage = page - 1;
                        showErrorToast("获取应用失败");
                        isLoading = false; // 加载失败后也要重置为 false

                        ProgressUtil.loading(getActivity(), false);  // 关闭加载进度
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    currentPage = page - 1;
                    showErrorToast("解析应用数据失败");
                    isLoading = false; // 解析失败后也要重置为 false

                    ProgressUtil.loading(getActivity(), false);  // 关闭加载进度
                }

            } catch (IOException e) {
                e.printStackTrace();
                currentPage = page - 1;
                showErrorToast("连接到市场源失败");
                isLoading = false; // 请求失败后也要重置为 false

                ProgressUtil.loading(getActivity(), false);  // 关闭加载进度
            }
        }).start();
    }

    private void loadMoreApps() {
        // The page number advances before the request; a failed request rolls it back.
        currentPage++;
        loadApps(categoryId, currentPage);
    }

    private void showErrorToast(final String message) {
        // This is called from background threads; once the fragment is detached nothing is shown.
        FragmentActivity activity = getActivity();
        // Besides the toast, this clears isLoading and hides the progress on the UI thread, so a
        // failure also unblocks the scroll listener there.
        if (activity != null) activity.runOnUiThread(() -> {
            isLoading = false; // 确保在显示错误Toast时重置为 false

            ProgressUtil.loading(getActivity(), false);  // 关闭加载进度
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        });
    }
}
