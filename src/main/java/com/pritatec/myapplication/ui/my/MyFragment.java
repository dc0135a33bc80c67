/*
 * Shows the user's account page: the profile header, an auto-scrolling banner carousel, and
 * shortcuts that open other activities or one of two sandbox apps. onViewCreated binds the views
 * and calls getUserProfile. getUserProfile fetches the profile on a worker thread and passes the
 * JSON to handleProfileResponse, which updates the views on the main thread through mainHandler
 * and writes the result into PrefsStorage. The stored "profile_status_code" is the shared login
 * flag: handleLoginStatus reads it to pick the profile or login screen, and checkLoginAndRefresh
 * reads it on pull-to-refresh. onResume refetches the profile when "login_success" is "true", and
 * onDestroyView stops the carousel timer that onViewCreated started.
 */
package com.pritatec.myapplication.ui.my;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pritatec.adapters.App6Adapter;
import com.pritatec.models.AppInfo6;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.UserProfile.UserProfileActivity;
import com.pritatec.myapplication.ui.filelist.filelist;
import com.pritatec.myapplication.ui.kami.kami;
import com.pritatec.myapplication.ui.login.login;
import com.pritatec.myapplication.ui.set.set;
import com.pritatec.myapplication.ui.store.store;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MyFragment extends Fragment {
    /**
     * Persistent key-value store shared by every method here. "profile_status_code" is the login
     * flag (exactly "200" means logged in), and the profile fields saved in handleProfileResponse
     * are later read back by handleLoginStatus.
     */
    private PrefsStorage prefsStorage;
    private String apiUrl;
    /**
     * Bound to the main looper, so worker threads can hand view updates back to the UI thread
     * through it.
     */
    private Handler mainHandler;
    //声明
    private Button button2;
    private RecyclerView recyclerView;
    /**
     * Backing list of the horizontal carousel; adapter holds a reference to it.
     */
    private List<AppInfo6> appInfoList;
    private App6Adapter adapter;
    /**
     * Timer for the carousel; runnable reposts itself, so it must be removed in onDestroyView.
     */
    private Handler handler;
    private Runnable runnable;
    private ImageView imageView5; // 添加一个 ImageView 用于显示用户头像
    private TextView textView20, textView21, title2;
    private static final String TAG = "MyFragment"; // 定义统一的标签
    private ImageView imageView15, imageView16, imageView17;
    private ImageView imageView, imageView10, imageset;
    private TextView textView, textView28, textView29;
    private CardView CardView2, CardView3;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView imageView6, imageView9,imageView11;
    private TextView textView23, textView27;

    /**
     * Index of the next item to scroll to, not the item currently shown; it wraps to 0 once it
     * reaches the adapter's item count.
     */
    private int currentPosition = 0; // 用于保存当前滚动位置

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.window_my2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化控件
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        textView20 = view.findViewById(R.id.textView20);
        textView21 = view.findViewById(R.id.textView21);
        imageView5 = view.findViewById(R.id.imageView5);
        recyclerView = view.findViewById(R.id.recyclerViewHorizontal);

        // Horizontal, non-reversed layout, which makes the banner a side-scrolling strip.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // 初始化控件
        imageView11 = view.findViewById(R.id.imageView11); // 绑定 ImageView
        textView29 = view.findViewById(R.id.textView29);
        imageView9 = view.findViewById(R.id.imageView9); // 绑定 ImageView
        textView27 = view.findViewById(R.id.textView27);
        imageView6 = view.findViewById(R.id.imageView6); // 绑定 ImageView
        textView23 = view.findViewById(R.id.textView23);

        imageView = view.findViewById(R.id.imageView);
        textView = view.findViewById(R.id.textView);
        imageView10 = view.findViewById(R.id.imageView10);
        textView28 = view.findViewById(R.id.textView28);

        imageset = view.findViewById(R.id.imageset);
        title2 = view.findViewById(R.id.title2);

        CardView2=view.findViewById(R.id.cardView2);
        CardView3=view.findViewById(R.id.cardView3);
        button2 = view.findViewById(R.id.button2);
        imageView15 = view.findViewById(R.id.imageView15);
        imageView16 = view.findViewById(R.id.imageView16);
        imageView17 = view.findViewById(R.id.imageView17);

        // After each scroll or fling, the snap helper settles one item at the snap position
        // instead of stopping between items.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        prefsStorage = new PrefsStorage(getContext());
        apiUrl = getString(R.string.api_url);
        // Created before getUserProfile runs, because the worker thread posts every UI update
        // through this handler.
        mainHandler = new Handler(Looper.getMainLooper());

        // Fetches the profile as soon as the view exists. Until the response arrives, the header
        // shows whatever the layout defines.
        getUserProfile();

        // 设置 RecyclerView
        appInfoList = new ArrayList<>();
        // The carousel starts with one hard-coded entry, so the auto-scroll below cycles over a
        // single item unless the list grows.
        appInfoList.add(new AppInfo6("https://i0.hdslb.com/bfs/article/7c9f701ba3349c9faa37a95256ff55a8fff78bc6.jpg", "param1-1", "param1-2", "param1-3"));
        adapter = new App6Adapter(getContext(), appInfoList);
        recyclerView.setAdapter(adapter);

        handler = new Handler();
        // Trace with one item: the first run scrolls to 0 and sets currentPosition to 1. The next
        // run sees 1 == getItemCount(), resets to 0 and scrolls to 0 again. This repeats every
        // 2500 ms while the view lives.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (currentPosition == adapter.getItemCount()) {
                    currentPosition = 0;
                }
                recyclerView.smoothScrollToPosition(currentPosition++);
                handler.postDelayed(this, 2500); // Scroll every 2.5 seconds
            }
        };
        // The first scroll fires 2.5 s after the view is created. The no-arg Handler uses the
        // current (main) thread's looper, so run() may touch recyclerView directly.
        handler.postDelayed(runnable, 2500);
        // 设置点击事件监听器
        textView20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleLoginStatus();
            }
        });
        textView21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleLoginStatus();
            }
        });
        imageView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleLoginStatus();
            }
        });
        // The icon and its label both open the sandbox chooser dialog.
        imageView11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openmofangbox();
            }
        });
        imageset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsActivity();
            }
        });
        textView29.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openmofangbox();
            }
        });
        // 设置 ImageView 的点击事件监听器
        imageView9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 创建一个 Intent 对象，指定目标 Activity
                Intent intent = new Intent(getActivity(), filelist.class);
                // Opens the file list activity; textView27 below does the same.
                startActivity(intent);
            }
        });
        // 设置 TextView 的点击事件监听器
        textView27.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 创建一个 Intent 对象，指定目标 Activity
                Intent intent = new Intent(getActivity(), filelist.class);
                startActivity(intent);
            }
        });
        // The icon and textView23 both open the store activity.
        imageView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 创建一个 Intent 对象，指定目标 Activity
                Intent intent = new Intent(getActivity(), store.class);
                startActivity(intent);
            }
        });
        textView23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 创建一个 Intent 对象，指定目标 Activity
                Intent intent = new Intent(getActivity(), store.class);
                startActivity(intent);
            }
        });
        // Opens the kami activity, with no extras.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 创建一个 Intent 对象，指定目标 Activity
                Intent intent = new Intent(getActivity(), kami.class);
                startActivity(intent);
            }
        });

        // The icon and its label start mydiscuss with a title and an ID extra of "-". imageView10
        // and textView28 do the same for mylinkdiscuss.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), mydiscuss.class);
                intent.putExtra("EXTRA_TITLE", "我的帖子");
                intent.putExtra("EXTRA_ID", "-");
                startActivity(intent);
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), mydiscuss.class);
                intent.putExtra("EXTRA_TITLE", "我的帖子");
                intent.putExtra("EXTRA_ID", "-");
                startActivity(intent);
            }
        });
        imageView10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), mylinkdiscuss.class);
                intent.putExtra("EXTRA_TITLE", "我的点赞");
                intent.putExtra("EXTRA_ID", "-");
                startActivity(intent);
            }
        });
        textView28.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), mylinkdiscuss.class);
                intent.putExtra("EXTRA_TITLE", "我的点赞");
                intent.putExtra("EXTRA_ID", "-");
                startActivity(intent);
            }
        });

        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(
                this::checkLoginAndRefresh
        );

    }
    /**
     * Three-button chooser. The positive button targets the 32-bit package, the negative button
     * the 64-bit package, and the neutral button only closes the dialog. Each branch either
     * launches the installed package or offers to install it from the matching asset.
     */
    private void openmofangbox() {  // 定义一个私有方法，用于打开魔法盒
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());  // 创建一个AlertDialog的Builder对象，使用当前上下文
        builder.setTitle("选择沙盒版本")  // 设置对话框的标题
                .setMessage("请选择要启动的沙盒版本")  // 设置对话框的消息
                .setPositiveButton("32位沙盒", new DialogInterface.OnClickListener() {  // 设置对话框的正面按钮，及其点击事件
                    public void onClick(DialogInterface dialog, int which) {  // 定义按钮点击时的回调方法
                        // The install check runs on each click rather than once up front, so a
                        // package installed after the dialog opened is still detected.
                        if (isAppInstalled("io.busniess.va.a")) {  // 检查特定包名的应用是否已经安装
                            Intent intent = new Intent();  // 创建一个Intent对象
                            // An explicit component is used, so the launch goes straight to that
                            // activity. startActivity throws if the package has no such component.
                            intent.setComponent(new ComponentName("io.busniess.va.a", "io.busniess.va.splash.API"));  // 设置Intent要启动的组件
                            intent.putExtra("param_key1", "openbox");  // 向Intent传递参数
                            startActivity(intent);  // 启动指定的Activity
                        } else {  // 如果应用未安装
                            // requireContext() throws if the fragment has been detached by the
                            // time the button is tapped.
                            new AlertDialog.Builder(requireContext())  // 创建另外一个AlertDialog的Builder对象
                                    .setTitle("32位沙盒未安装")  // 设置对话框的标题
                                    .setMessage("是否安装32位沙盒？")  // 设置对话框的消息
                                    .setPositiveButton("安装", new DialogInterface.OnClickListener() {  // 设置对话框的正面按钮及其点击事件
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {  // 定义按钮点击时的回调方法
                                            installPluginApk("BOX32.apk");  // 调用安装APK的方法
                                        }
                                    })
                                    .setNegativeButton("取消", null)  // 设置对话框的反面按钮
                                    .show();  // 显示对话框
                        }
                    }
                })
                .setNegativeButton("64位沙盒", new DialogInterface.OnClickListener() {  // 设置对话框的反面按钮及其点击事件
                    public void onClick(DialogInterface dialog, int which) {  // 定义按钮点击时的回调方法
                        // Mirrors the 32-bit branch, with a different package and the BOX64.apk
                        // asset.
                        if (isAppInstalled("io.busniess.va.b")) {  // 检查特定包名的应用是否已经安装
                            Intent intent = new Intent();  // 创建一个Intent对象
                            intent.setComponent(new ComponentName("io.busniess.va.b", "io.busniess.va.splash.API"));  // 设置Intent要启动的组件
                            intent.putExtra("param_key1", "openbox");  // 向Intent传递参数
                            startActivity(intent);  // 启动指定的Activity
                        } else {  // 如果应用未安装
                            new AlertDialog.Builder(requireContext())  // 创建另外一个AlertDialog的Builder对象
                                    .setTitle("64位沙盒未安装")  // 设置对话框的标题
                                    .setMessage("是否安装64位沙盒？")  // 设置对话框的消息
                                    .setPositiveButton("安装", new DialogInterface.OnClickListener() {  // 设置对话框的正面按钮及其点击事件
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {  // 定义按钮点击时的回调方法
                                            installPluginApk("BOX64.apk");  // 调用安装APK的方法
                                        }
                                    })
                                    .setNegativeButton("取消", null)  // 设置对话框的反面按钮
                                    .show();  // 显示对话框
                        }
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {  // 设置对话框的中性按钮及其点击事件
                    public void onClick(DialogInterface dialog, int which) {  // 定义按钮点击时的回调方法
                        dialog.dismiss();  // 关闭对话框
                    }
                });
        AlertDialog dialog = builder.create();  // 创建并获取AlertDialog对象
        dialog.show();  // 显示对话框
    }

    /**
     * Copies the named APK from assets into internal storage, checks that it parses as a package,
     * then starts the system installer on it. The copy must finish and the streams must close
     * before the parse check, or the archive could be read while incomplete.
     */
    private void installPluginApk(String fileName) {  // 定义一个私有方法，用于安装插件APK
        try {
            InputStream is = getActivity().getAssets().open(fileName);  // 打开assets中指定文件的输入流
            // Same name as the asset inside getFilesDir(). FileOutputStream truncates any earlier
            // copy, so each install writes a fresh file.
            File file = new File(getActivity().getFilesDir(), fileName);  // 创建一个文件对象，指向应用目录下的指定文件
            // Putting the already-opened stream `is` in the resource list (allowed since Java 9
            // for effectively final variables) closes it together with fos, even when a read or
            // write fails.
            try (is; FileOutputStream fos = new FileOutputStream(file)) {  // 创建一个文件输出流, 结束或出错时关闭两个流
                byte[] buffer = new byte[1024];  // 创建一个缓冲区
                int length;  // 定义变量用于存储读取的长度
                // read returns -1 at end of stream. A positive length is the number of bytes
                // actually filled, so only buffer[0..length) is written; the last chunk is usually
                // shorter than 1024.
                while ((length = is.read(buffer)) > 0) {  // 循环读取输入流中的数据
                    fos.write(buffer, 0, length);  // 将读取的数据写入文件输出流
                }
            }

            // 验证APK文件
            PackageManager pm = getActivity().getPackageManager();  // 获取PackageManager对象
            // Returns null when the file is not a parseable package. A truncated copy therefore
            // ends in the warning dialog instead of a failed install.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);  // 获取APK文件的包信息
            if (packageInfo == null) {  // 如果包信息为空
                new AlertDialog.Builder(getActivity())  // 创建一个AlertDialog的Builder对象
                        .setTitle("提示")  // 设置对话框的标题
                        .setMessage("此应用包存在问题，请重新下载")  // 设置对话框的消息
                        .setPositiveButton("确定", null)  // 设置对话框的正面按钮
                        .show();  // 显示对话框
                return;  // 如果包信息为空，直接返回
            }

            // 安装APK
            Intent intent = new Intent(Intent.ACTION_VIEW);  // 创建一个Intent对象
            Uri apkUri;  // 定义一个Uri变量用于存储APK文件的Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // 如果API版本大于或等于24（Android 7.0）
                apkUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);  // 使用FileProvider获取APK文件的Uri
                // setFlags replaces any earlier flags. Without the read grant, the installer could
                // not open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);  // 设置Intent的标志
            } else {  // 如果API版本小于24
                apkUri = Uri.fromFile(file);  // 直接获取APK文件的Uri
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // 添加Intent的标志
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");  // 设置Intent的数据和类型
            startActivity(intent);  // 启动Activity以安装APK
        } catch (IOException e) {  // 捕获IOException异常
            e.printStackTrace();  // 打印异常的堆栈信息
            Toast.makeText(getActivity(), "安装失败，无法访问 APK 文件", Toast.LENGTH_SHORT).show();  // 显示Toast消息，提示安装失败
        }
    }


    /**
     * Decides installation by whether the package manager can return info for the name: success
     * means true, NameNotFoundException means false. On Android 11 and later, a package hidden by
     * package-visibility rules also reports false.
     */
    public boolean isAppInstalled(String packageName) {  // 定义一个公共方法，用于检查指定包名的应用是否已安装
        PackageManager packageManager = requireContext().getPackageManager();  // 获取PackageManager对象
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);  // 尝试获取指定包名的包信息
            return true;  // 如果成功获取包信息，说明应用已安装，返回true
        } catch (PackageManager.NameNotFoundException e) {  // 捕获NameNotFoundException异常
            return false;  // 如果没有找到指定包名的应用，返回false
        }
    }

    /**
     * Pull-to-refresh handler. The worker thread only posts to mainHandler, so the whole decision
     * runs on the main thread. When logged in, the spinner is stopped later by getUserProfile;
     * otherwise it is stopped here.
     */
    private void checkLoginAndRefresh() {
        new Thread(() -> {
            try {
                mainHandler.post(() -> {

                    Log.d("登录状态", "状态为:" + prefsStorage.getString("login_success","")+"状态码:" + prefsStorage.getString("profile_status_code", ""));  // 记录登录状态
                    // Only the stored code exactly "200" counts as logged in. An empty value,
                    // meaning never fetched or a failed fetch, or any other server code takes the
                    // logged-out path.
                    if ("200".equals(prefsStorage.getString("profile_status_code", ""))) {
                        // 已登录
                        getUserProfile();
                        // Clears the one-shot flag so onResume does not fetch the profile a second
                        // time.
                        prefsStorage.remove("login_success");
                    } else {
                        // 未登录
                        CardView2.setVisibility(View.GONE);
                        CardView3.setVisibility(View.GONE);
                        imageView15.setVisibility(View.GONE);
                        imageView16.setVisibility(View.GONE);
                        imageView17.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "未登录", Toast.LENGTH_SHORT).show();
                        // Posted again rather than called directly, so the spinner stops in a
                        // later main-thread message, after the toast has been queued.
                        mainHandler.post(() -> swipeRefreshLayout.setRefreshing(false));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> swipeRefreshLayout.setRefreshing(false));
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Runs on every resume. Only a stored "login_success" of "true" triggers a refetch, and
        // the flag is removed right after, so each time it is set leads to exactly one refresh.
        Log.d("登录状态", "状态为:" + prefsStorage.getString("login_success","")+"状态码:" + prefsStorage.getString("profile_status_code", ""));  // 记录登录状态
        if ("true".equals(prefsStorage.getString("login_success", ""))) {
            getUserProfile();
            prefsStorage.remove("login_success");
        }
    }

    /**
     * Public, and it can run several times at once (creation, resume, refresh); each call starts
     * its own thread. Every outcome, including parse and network errors, ends in
     * handleProfileResponse and in stopping the refresh spinner.
     */
    public  void getUserProfile() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 发起网络请求并处理响应
                    Network network = new Network();
                    // With no saved token this sends "Bearer " with an empty value, and the
                    // server's non-200 code then drives the logged-out UI.
                    String token = prefsStorage.getString("token", "");
                    // The installed app version is sent as a query parameter. requireContext()
                    // throws IllegalStateException if the fragment is detached while this thread
                    // starts; the catch below then treats it as a failed fetch.
                    String url = apiUrl + "/api/index.php?module=profile&action=getUserProfile"+"&version=" + getpack.getAppVersionName(requireContext());

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + token);

                    // Only element 0 of the returned array is used, as the JSON body. A non-JSON
                    // body makes the JSONObject constructor throw, which is handled as a failed
                    // fetch.
                    String[] response = network.makeRequest(url, "GET", headers, null, null);
                    JSONObject jsonResponse = new JSONObject(response[0]);
                    handleProfileResponse(jsonResponse);
                    mainHandler.post(() -> swipeRefreshLayout.setRefreshing(false));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Null is the signal for "no usable response": handleProfileResponse resets
                    // the header and clears the stored status code.
                    handleProfileResponse(null);
                    mainHandler.post(() -> swipeRefreshLayout.setRefreshing(false));
                }
            }
        }).start();
    }

    /**
     * Always defers its work to the main thread, so callers on any thread may use it. Every
     * failure path hides the badge and member views, restores the "please log in" header and,
     * except for a non-200 code, empties "profile_status_code".
     */
    private void handleProfileResponse(JSONObject jsonResponse) {
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (jsonResponse == null) {
                        CardView2.setVisibility(View.GONE);
                        CardView3.setVisibility(View.GONE);
                        imageView15.setVisibility(View.GONE);
                        imageView16.setVisibility(View.GONE);
                        imageView17.setVisibility(View.GONE);
                        // An empty code makes handleLoginStatus and checkLoginAndRefresh treat the
                        // user as logged out.
                        prefsStorage.putString("profile_status_code", "");

                        textView20.setText("点击登录");
                        textView21.setText("请先登录");
                        imageView5.setImageResource(R.drawable.user);
                        return;
                    }
                    int code = jsonResponse.getInt("code");  // 获取响应中的状态代码
                    Log.d(TAG, "Response code: " + code);  // 记录 Response code，使用统一标签
                    // The code is stored before it is checked, so a reply such as 401 leaves "401"
                    // saved, which every reader of this key treats as logged out.
                    prefsStorage.putString("profile_status_code", String.valueOf(code));
                    if (code != 200) {
                        CardView2.setVisibility(View.GONE);
                        CardView3.setVisibility(View.GONE);
                        imageView15.setVisibility(View.GONE);
                        imageView16.setVisibility(View.GONE);
                        imageView17.setVisibility(View.GONE);
                        textView20.setText("点击登录");
                        textView21.setText("请先登录");
                        imageView5.setImageResource(R.drawable.user);
                        return;
                    }
                    // A code of 200 with no "data" object throws JSONException here. The catch
                    // then overwrites the "200" just saved with "", so the user counts as logged
                    // out.
                    JSONObject data = jsonResponse.getJSONObject("data");  // 获取响应中的 data 对象
                    Log.d(TAG, "Response data: " + data.toString());  // 记录 Response data，使用统一标签

                    String nickname = data.optString("nickname", "未知用户");  // 获取昵称，如果没有则默认为 "未知用户"
                    String signature = data.optString("signature", "未知用户");
                    textView20.setText(nickname);  // 设置文本视图显示昵称
                    textView21.setText(signature);  // 设置文本视图显示签名

                    // optString gives "" when "points" is missing, leaving the label blank.
                    title2.setText((data.optString("points")));

                    // A flag shows only when its value converts to the exact string "1"; a JSON
                    // number 1 converts to "1" as well. Any other value or a missing key hides the
                    // badge.
                    if(data.optString("is_admin").equals("1")) {
                        imageView15.setVisibility(View.VISIBLE);
                    } else {
                        imageView15.setVisibility(View.GONE);
                    }
                    if(data.optString("is_developer").equals("1")) {
                        imageView17.setVisibility(View.VISIBLE);
                    } else {
                        imageView17.setVisibility(View.GONE);
                    }

                    String membershipExpiresStr = data.optString("membership_expires");
                    // The expiry must match this pattern exactly and is read in the device's
                    // default time zone. For example, "2099-01-01 00:00:00" is later than now, so
                    // the membership badge shows.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        Date membershipExpires = dateFormat.parse(membershipExpiresStr);
                        Date currentDate = new Date();
                        // A missing key gives "", which throws ParseException and hides the badge,
                        // the same as a past date.
                        if (membershipExpires != null && membershipExpires.after(currentDate)) {
                            imageView16.setVisibility(View.VISIBLE);
                        } else {
                            imageView16.setVisibility(View.GONE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        imageView16.setVisibility(View.GONE);
                    }

                    // The two cards appear only when parsing reached this point with code 200.
                    CardView2.setVisibility(View.VISIBLE);
                    CardView3.setVisibility(View.VISIBLE);
                    // 处理头像

                    String avatarUrl =data.optString("avatar_url", null);
                    // optString with a null fallback yields null only when the key is absent. Both
                    // null and "" show the default avatar.
                    if (avatarUrl != null && !avatarUrl.isEmpty()) {
                        // 构造完整的头像URL
                        String fullAvatarUrl = apiUrl + "/avatars/get.php?filename="  +avatarUrl;
                        Log.d(TAG, "Response code: " + fullAvatarUrl);

                        // 使用 Picasso 加载头像
                        Picasso.get()
                                .load(fullAvatarUrl)
                                .placeholder(R.drawable.user) // 占位符图片
                                .error(R.drawable.user) // 加载失败时显示的图片
                                .into(imageView5);

                        Log.d(TAG, "头像加载完成: " + fullAvatarUrl); // 记录头像加载完成
                    } else {
                        // 如果没有头像 URL，显示默认头像
                        imageView5.setImageResource(R.drawable.user); // 默认头像
                        Log.d(TAG, "头像加载失败");
                    }

                    // 保存用户信息到 PrefsStorage
                    prefsStorage.putString("user_id", data.optString("id", ""));
                    // These saved fields are what handleLoginStatus later passes to
                    // UserProfileActivity. The id is saved too but not forwarded.
                    prefsStorage.putString("username", data.optString("username", ""));
                    prefsStorage.putString("nickname", nickname);
                    prefsStorage.putString("email", data.optString("email", ""));
                    prefsStorage.putString("phone", data.optString("phone", ""));
                    prefsStorage.putString("role", data.optString("role", ""));
                    // points and is_developer are stored as ints via optInt, defaulting to 0,
                    // while the header above shows points as text.
                    prefsStorage.putInt("points", data.optInt("points", 0));
                    prefsStorage.putInt("is_developer", data.optInt("is_developer", 0));
                    prefsStorage.putString("signature", data.optString("signature", ""));
                    prefsStorage.putString("membership_expires", data.optString("membership_expires", ""));
                    // When the server sent no avatar_url, avatarUrl is null at this point.
                    prefsStorage.putString("avatar_url",avatarUrl);

                } catch (Exception e) {
                    Log.e(TAG, "Error in handleProfileResponse", e);  // 记录异常信息，使用统一标签
                    e.printStackTrace();

                    // Any runtime or JSON error during the update leads to the same reset as a
                    // missing response, including clearing the stored status code.
                    CardView2.setVisibility(View.GONE);
                    CardView3.setVisibility(View.GONE);
                    imageView15.setVisibility(View.GONE);
                    imageView16.setVisibility(View.GONE);
                    imageView17.setVisibility(View.GONE);
                    prefsStorage.putString("profile_status_code", "");
                    textView20.setText("点击登录");
                    textView21.setText("请先登录");
                    imageView5.setImageResource(R.drawable.user);
                }
            }
        });
    }



    //处理登录状态
    private void handleLoginStatus() {
        // 检查用户是否已登录
        // prefsStorage 用于存储登录状态
        boolean isLoggedIn = "200".equals(prefsStorage.getString("profile_status_code", ""))  ;

        // The login state comes only from the stored code, so it reflects the last profile fetch
        // rather than a live check.
        if (isLoggedIn) {
// 打开 UserProfileActivity 并传递必要的信息
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            // Each extra comes from the values the last successful handleProfileResponse saved;
            // keys never written give empty strings or 0.
            intent.putExtra("username", prefsStorage.getString("username", ""));
            intent.putExtra("nickname", prefsStorage.getString("nickname", ""));
            intent.putExtra("email", prefsStorage.getString("email", ""));
            intent.putExtra("phone", prefsStorage.getString("phone", ""));
            intent.putExtra("role", prefsStorage.getString("role", ""));
            intent.putExtra("points", prefsStorage.getInt("points", 0));
            intent.putExtra("is_developer", prefsStorage.getInt("is_developer", 0));
            intent.putExtra("signature", prefsStorage.getString("signature", ""));
            intent.putExtra("membership_expires", prefsStorage.getString("membership_expires", ""));
            intent.putExtra("avatar_url", prefsStorage.getString("avatar_url", ""));
            startActivity(intent);
        } else {
// 调用登录方法
            openLoginActivity();
        }

    }
    // 打开登录页面的方法
    private void openLoginActivity() {
        // 创建一个 Intent 对象，用于启动 login 活动
        Intent intent = new Intent(getActivity(), login.class);
        // 启动 login 活动
        startActivity(intent);
    }
    /**
     * Opens the set activity with no extras.
     */
    private void openSettingsActivity() {
        Intent intent = new Intent(getActivity(), set.class);
        startActivity(intent);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the self-reposting carousel runnable. Without this it would keep calling
        // smoothScrollToPosition on a RecyclerView whose view has been destroyed.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
