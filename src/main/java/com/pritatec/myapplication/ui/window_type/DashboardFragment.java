/*
 * Builds the category screen: a tab strip over a pager with one CategoryFragment per category
 * fetched from the server. loadCategories downloads the list on a new thread. Then, on the UI
 * thread, it adds each category's fragment and title to the pager adapter, and the tab mediator
 * labels tabs from those titles. The pager and mediator are set up before the request, so tabs
 * appear as the categories arrive.
 */
package com.pritatec.myapplication.ui.window_type;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.databinding.WindowTypeBinding;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.getpack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    private WindowTypeBinding binding;
    private ViewPagerAdapter viewPagerAdapter;
    private Network network;
    private PrefsStorage prefsStorage;
    /**
     * Kept on the fragment instance rather than the view, so setup and the request happen only on
     * the first onViewCreated of this instance.
     */
    private boolean isInitialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        prefsStorage = new PrefsStorage(getContext());
        binding = WindowTypeBinding.inflate(inflater, container, false);
        network = new Network();

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isInitialized) {
            setupViewPager();
            loadCategories();
            isInitialized = true;
        }
    }

    private void setupViewPager() {
        ViewPager2 viewPager = binding.viewPager;
        viewPagerAdapter = new ViewPagerAdapter(getActivity());
        viewPager.setAdapter(viewPagerAdapter);


        TabLayout tabLayout = binding.tabLayout;
        // attach needs the pager to have an adapter already, which is why setAdapter comes first;
        // each tab title is read from the adapter by position.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(viewPagerAdapter.getTitle(position));
        }).attach();
    }

    private void loadCategories() {
        String apiUrl = prefsStorage.getString("api_url", getString(R.string.api_url));
        // The app's version name is appended to the query, so the request ends in version=
        // followed by that name.
        String url = apiUrl + "/api/index.php?module=publicApp&action=getCategories&version=" + getpack.getAppVersionName(requireContext());

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "OkHttp Example");

        new Thread(() -> {
            try {
                String[] responseArray = network.makeRequest(url, "GET", headers, null, "");
                String response = responseArray[0]; // 提取实际的响应内容

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Here success is a top-level code of 0, and "data" is an array of objects
                    // with "id" and "name"; an entry with id "4" and name "Games" yields a tab
                    // titled Games whose page lists category 4.
                    if (code == 0) {
                        JSONArray categoriesArray = jsonObject.getJSONArray("data");

                        FragmentActivity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(() -> {
                            // Fragments are added on the UI thread because the adapter feeds the
                            // visible pager; an entry missing "id" or "name" is skipped and the
                            // others still become tabs.
                            for (int i = 0; i < categoriesArray.length(); i++) {
                                try {
                                    JSONObject category = categoriesArray.getJSONObject(i);
                                    String categoryId = category.getString("id");
                                    String categoryName = category.getString("name");

                                    CategoryFragment categoryFragment = CategoryFragment.newInstance(categoryId);
                                    viewPagerAdapter.addFragment(categoryFragment, categoryName);
                                    // Called once per added category, so the pager and tabs
                                    // refresh after each one.
                                    viewPagerAdapter.notifyDataSetChanged();  // 通知数据变化
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        showErrorToast("获取分类失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorToast("解析分类数据失败");
                }

            } catch (IOException e) {
                e.printStackTrace();
                showErrorToast("连接到市场源失败");
            }
        }).start();
    }

    /**
     * This is called from a background thread; once the fragment is detached nothing is shown.
     */
    private void showErrorToast(final String message) {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding once the view is gone; it is valid only between onCreateView and this
        // point.
        binding = null;
    }
}
