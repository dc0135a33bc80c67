/*
 * Shows one app's detail page and runs its download. onCreate wires the buttons and the overflow
 * menu, registers a receiver for download broadcasts, and calls getappinfo. getappinfo fetches the
 * details on a background thread, stores iconUrl, name, iscopy and appPrice in fields, and fills
 * the views, tags and screenshots on the UI thread; the download, copy, comment and report
 * handlers later read those fields. A download goes from checkLoginStatusAndDownload (file and
 * price checks) to downloadApp, which asks the server for a URL and hands it to FileDownloader.
 * Progress broadcasts and the saved state read in onResume switch the UI between the button and an
 * animated bar, and all of them share currentProgress.
 */
package com.pritatec.myapplication.ui.appinfo;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.adapters.App3Adapter;
import com.pritatec.myapplication.adapters.App4Adapter;
import com.pritatec.myapplication.models.AppInfo4;
import com.pritatec.myapplication.public_function.FileDownloader;
import com.pritatec.myapplication.public_function.FileDownloaderManager;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressDrawable;
import com.pritatec.myapplication.public_function.ProgressUtil;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.comment.CommentActivity;
import com.pritatec.myapplication.ui.login.login;
import com.pritatec.myapplication.ui.report.report;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoActivity extends AppCompatActivity {

    // 主页面响应
    private String appId;
    /**
     * Null until downloadApp stores the server's URL. The copy menu action checks it for null, the
     * text "null" and empty before reusing it without a new request or charge.
     */
    private String downloadUrl;
    /**
     * iconUrl and name are assigned by getappinfo on its worker thread. They stay null until that
     * request succeeds, and they feed the comment and report intents, the local APK file name and
     * FileDownloader.
     */
    private String iconUrl;
    private String name;
    /**
     * Holds the server's is_copy value, which defaults to "0" when absent. Only "1" lets the
     * copy-link menu action proceed.
     */
    private String iscopy;
    /**
     * Points charged per download, set by getappinfo. A missing price or the text "null" gives 0,
     * and any value above 0 makes both the download flow and the copy flow ask for confirmation
     * first.
     */
    private int appPrice;

    /**
     * Source of api_url, token and can_download. Throughout the class, comparing the stored
     * api_url with the built-in R.string.api_url separates the default source from a third-party
     * one; an absent preference falls back to the default and so counts as default.
     */
    private PrefsStorage prefsStorage;

    //顶部分类
    private RecyclerView recyclerView;
    /**
     * app3Adapter shows the tag strings collected in customDataList. addCustomData appends to the
     * list and then pushes it to the adapter.
     */
    private App3Adapter app3Adapter;
    private List<String> customDataList;

    //主题图片
    private RecyclerView recyclerView2;
    /**
     * app4Adapter shows one AppInfo4 per screenshot URL collected in appInfo4List, filled through
     * addImage.
     */
    private App4Adapter app4Adapter;
    private List<AppInfo4> appInfo4List;


    //进度条

    private ProgressDrawable progressDrawable;

    // 进度条界面
    private Button downloadButton;
    /**
     * While a download is running, progressLayout takes the place of downloadButton.
     * showProgressBar and showDownloadButton each make one of the two visible and hide the other.
     */
    private FrameLayout progressLayout;
    /**
     * updateProgress sets this view's width to a fraction of progressLayout's width, which draws
     * the filled part of the bar.
     */
    private View progressForeground;
    private TextView progressText;

    /**
     * The running width animation. It is cancelled before a new one starts, so two animators never
     * write to the same layout params.
     */
    private ValueAnimator currentAnimator;
    private ClipDrawable clipDrawable;
    /**
     * The last percentage the bar was animated to. updateProgress ignores any lower value, so
     * every reset path sets this back to 0; otherwise a new download's early percentages would be
     * dropped.
     */
    private int currentProgress = 0;

    //网络请求
    private Network network;

    //广播
    private BroadcastReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_info);

        // One Network instance serves both background requests, the details fetch and the
        // download-URL fetch.
        network = new Network();
        prefsStorage = new PrefsStorage(this);

        downloadButton = findViewById(R.id.button);
        // A click runs the gate checks, the local file check and the price check before any
        // request is made.
        downloadButton.setOnClickListener(v -> checkLoginStatusAndDownload());

        progressDrawable = new ProgressDrawable();

        // 初始化进度条组件
        progressText = findViewById(R.id.progressText);
        progressForeground = findViewById(R.id.progressForeground);
        progressLayout = findViewById(R.id.progressLayout);

        // The ProgressDrawable becomes the button's background, so progressDrawable.setProgress
        // repaints the button itself. View.setBackground needs API 16, which is why the version
        // check is here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            downloadButton.setBackground(progressDrawable);
        }

        TextView commentTextView = findViewById(R.id.textView4);
        TextView commenttextview5 = findViewById(R.id.textView5);
        // One listener serves both rating views. The comment screen opens only for the default
        // source, and it receives the app's name, id and icon from the fields that getappinfo
        // filled.
        View.OnClickListener commentClickListener = v -> {
            if (Objects.equals(prefsStorage.getString("api_url", getString(R.string.api_url)), getString(R.string.api_url))) {
                Intent intent = new Intent(this, CommentActivity.class);
                intent.putExtra("app_name", name);
                intent.putExtra("app_id", appId);
                intent.putExtra("app_icon", iconUrl);
                startActivity(intent);
            } else {
                // For a third-party source a notice is shown instead; its button only dismisses
                // the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("第三方源的应用不支持评论")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        };

        // 为不同的 TextView 设置点击事件
        commentTextView.setOnClickListener(commentClickListener);
        commenttextview5.setOnClickListener(commentClickListener);

        ImageView imageView4 = findViewById(R.id.imageView4);
        imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overflow menu with copy-link, review and report items. Returning true marks the
                // item as handled, and unknown items return false.
                PopupMenu popupMenu = new PopupMenu(AppInfoActivity.this, v);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.menu_copy) {
                            // Copying is allowed only when the server sent is_copy "1".
                            if (Objects.equals(iscopy, "1")) {
                                // A URL already fetched by an earlier downloadApp call is copied
                                // directly, with no new request.
                                if (downloadUrl != null && !downloadUrl.equals("null")&& !downloadUrl.isEmpty()) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("download_url", downloadUrl);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(AppInfoActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                                }  else {
                                    //（提示是否要扣分复制链接）
                                    if (appPrice > 0) {
                                        new AlertDialog.Builder(AppInfoActivity.this)
                                                .setTitle("确认复制")
                                                .setMessage("获取下载连接需要扣除 "+appPrice+" 分，是否继续？(若15天内重复下载不会二次扣费)")
                                                .setPositiveButton("继续", (dialog, which) -> {
                                                    downloadApp(false, "copy");
                                                })
                                                .setNegativeButton("取消", null)
                                                .show();
                                    } else {
                                        downloadApp(false, "copy");
                                    }

                                }
                            } else {
                                Toast.makeText(AppInfoActivity.this, "该应用不支持复制下载链接", Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        } else if (itemId == R.id.menu_review) {
                            // Review follows the same default-source rule as the two rating views.
                            if (Objects.equals(prefsStorage.getString("api_url", getString(R.string.api_url)), getString(R.string.api_url))) {
                                Intent intent = new Intent(AppInfoActivity.this, CommentActivity.class);
                                intent.putExtra("app_name", name);
                                intent.putExtra("app_id", appId);
                                intent.putExtra("app_icon", iconUrl);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(AppInfoActivity.this)
                                        .setTitle("提示")
                                        .setMessage("第三方源的应用不支持评论")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                            }
                            return true;
                        } else if (itemId == R.id.menu_report) {
                            // Reporting also needs the default source. Otherwise the dialog shows
                            // the configured source URL so the user knows whom to contact.
                            if (Objects.equals(prefsStorage.getString("api_url", getString(R.string.api_url)), getString(R.string.api_url))) {
                                Intent intent = new Intent(AppInfoActivity.this, report.class);
                                intent.putExtra("app_name", name);
                                intent.putExtra("app_id", appId);
                                intent.putExtra("app_icon", iconUrl);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(AppInfoActivity.this)
                                        .setTitle("提示")
                                        .setMessage("第三方源不支持举报,该源由\n" + prefsStorage.getString("api_url", "") + "提供\n请联系该源的提供者")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        // The receiver is registered before the details request starts and stays registered until
        // onDestroy. Broadcasts for this appId therefore update the page for its whole life.
        registerDownloadReceiver();

        Intent intent = getIntent();
        // appId keys everything else: the broadcast filter, the download-status lookup, both API
        // calls and the APK file name.
        appId = intent.getStringExtra("getParam1");
        String appversion = intent.getStringExtra("getParam2");
        String appcustom = intent.getStringExtra("getParam3");
        String install = intent.getStringExtra("install");

        // 初始化 RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        // Horizontal tag row. customDataList starts empty and is filled once the details arrive.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));        // 初始化数据
        customDataList = new ArrayList<>();
        app3Adapter = new App3Adapter(this);
        recyclerView.setAdapter(app3Adapter);

        // Horizontal screenshot row, filled the same way from the comma-separated screenshots
        // field.
        recyclerView2 = findViewById(R.id.recyclerView2);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // 初始化数据
        appInfo4List = new ArrayList<>();
        app4Adapter = new App4Adapter(this);
        recyclerView2.setAdapter(app4Adapter);

        ImageView backButton = findViewById(R.id.imageView3);
        // The back image finishes with the shared-element transition only on API 21+. On older
        // devices it gets no click listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backButton.setOnClickListener(v -> finishAfterTransition());
        }
        Button button = findViewById(R.id.button);
        button.setOnClickListener(v -> checkLoginStatusAndDownload());
        // Starts the asynchronous details fetch; the views stay empty until its UI-thread callback
        // runs.
        getappinfo(appId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the button or bar from the state the downloader saved, so a download that is
        // already running or paused for this app shows correctly whenever the page comes to the
        // front.
        checkDownloadStatus(appId);
    }

    private void registerDownloadReceiver() {
        // Broadcasts whose appId extra differs from this page's appId are ignored. The action
        // string then picks the progress, completed or cancelled branch.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receivedAppId = intent.getStringExtra("appId");
                if (appId.equals(receivedAppId)) {
                    // On progress, the button text shows the percentage and the formatted speed,
                    // the button stops taking clicks, and showProgressBar hides it behind the
                    // animated bar.
                    if ("com.pritatec.myapplication.ACTION_DOWNLOAD_PROGRESS".equals(intent.getAction())) {
                        int progress = intent.getIntExtra("progress", 0);
                        long speed = intent.getLongExtra("speed", 0);
                        downloadButton.setText("正在下载: " + progress + "%  " + formatSpeed(speed));
                        progressDrawable.setProgress(progress);
                        downloadButton.setClickable(false);
                        // 显示进度条
                        showProgressBar(progress, speed);
                    } else if ("com.pritatec.myapplication.ACTION_DOWNLOAD_COMPLETED".equals(intent.getAction())) {
                        // Completion and cancellation both go back to the idle state that
                        // resetDownloadUI also produces. Setting currentProgress to 0 matters
                        // because updateProgress drops values lower than it.
                        downloadButton.setText("下载");
                        progressDrawable.setProgress(0);
                        currentProgress = 0;
                        downloadButton.setClickable(true);
                        // 显示下载按钮
                        showDownloadButton();
                    } else if ("com.pritatec.myapplication.ACTION_DOWNLOAD_CANCELLED".equals(intent.getAction())) {
                        downloadButton.setText("下载");
                        progressDrawable.setProgress(0);
                        currentProgress = 0;
                        downloadButton.setClickable(true);
                        // 显示下载按钮
                        showDownloadButton();
                    }
                }
            }
        };
        // One filter covers the three download actions handled in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pritatec.myapplication.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.pritatec.myapplication.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.pritatec.myapplication.ACTION_DOWNLOAD_CANCELLED");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED); // Android 13+ requires an explicit export flag
        } else {
            registerReceiver(downloadReceiver, filter); // Android 12 and below
        }
    }

    /**
     * Picks the unit with strict comparisons. For example, 1536 gives "1.50 KB/s", while exactly
     * 1048576 is not above the MB threshold and gives "1024.00 KB/s"; exactly 1024 gives "1024
     * B/s". String.format uses the default locale, so the decimal separator follows the device's
     * language.
     */
    private String formatSpeed(long speed) {
        if (speed > 1024 * 1024) { // MB/s
            return String.format("%.2f MB/s", speed / (1024.0 * 1024.0));
        } else if (speed > 1024) { // KB/s
            return String.format("%.2f KB/s", speed / 1024.0);
        } else {
            return speed + " B/s";
        }
    }


    private void checkDownloadStatus(String appId) {
        // FileDownloaderManager maps an appId to the notification id of its active download. A
        // null result means no download is known for this app.
        FileDownloaderManager manager = FileDownloaderManager.getInstance();
        Integer notificationId = manager.getNotificationIdByAppId(appId);
        // 获取当前的进度和暂停状态
        SharedPreferences sharedPreferences = getSharedPreferences("FileDownloaderPrefs", Context.MODE_PRIVATE);
        if (notificationId != null) {
            // The downloader's state is stored in the "FileDownloaderPrefs" file, keyed by
            // notification id; id 7, for example, is read from "progress7" and "paused7".
            int progress = sharedPreferences.getInt("progress" + notificationId, 0);
            boolean isPaused = sharedPreferences.getBoolean("paused" + notificationId, false);
            // The bar is shown when there is progress or when the download is paused. The button's
            // clickability is set to the opposite of paused, although showProgressBar hides the
            // button in both cases.
            if (progress > 0 || isPaused) {
                downloadButton.setText(isPaused ? "下载已暂停" : "正在下载: " + progress + "%");
                progressDrawable.setProgress(progress);
                // The saved state has no speed, so the bar's text shows "0 B/s" until the next
                // broadcast arrives.
                showProgressBar(progress, 0);
                downloadButton.setClickable(!isPaused);
            } else {
                // A known download at 0% that is not paused is treated the same as no download at
                // all.
                resetDownloadUI();
            }
        } else {
            resetDownloadUI();

        }
    }

    /**
     * Idle state: the plain "下载" button, an empty drawable, progress 0, clickable, and the bar
     * hidden.
     */
    private void resetDownloadUI() {
        downloadButton.setText("下载");
        progressDrawable.setProgress(0);
        currentProgress = 0;
        downloadButton.setClickable(true);
        showDownloadButton();
    }

    private void showProgressBar(int progress, long speed) {
        // The button and the bar are never visible together. The bar's width and text are then
        // animated to the given progress.
        downloadButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        updateProgress(progress, speed);
    }

    private void showDownloadButton() {
        // Reverses showProgressBar. It does not touch the bar's width, and the next updateProgress
        // animates from currentProgress.
        downloadButton.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Animates the fill width from currentProgress to the new percentage over 100 ms. For example,
     * from 40 to 55 in an 800 px wide layout, the width moves from 320 to 440 px, since 800 * 55 /
     * 100.0 is 440.
     */
    private void updateProgress(int progress, long speed) {
        // Equal values pass this check and animate over zero distance, which still refreshes the
        // speed text.
        if (progress < currentProgress) {
            // 过滤掉进度回退的情况
            return;
        }

        // The new animation starts from the previous target rather than from where the cancelled
        // one stopped, so the bar may jump forward to that value.
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }

        currentAnimator = android.animation.ValueAnimator.ofInt(currentProgress, progress);
        currentAnimator.setDuration(100); // 设置动画持续时间为100毫秒
        currentAnimator.setInterpolator(new DecelerateInterpolator()); // 使动画平滑

        currentAnimator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressForeground.getLayoutParams();
            // getWidth is 0 before layout, and in that case the fill stays at zero width whatever
            // the percentage.
            layoutParams.width = (int) (progressLayout.getWidth() * animatedValue / 100.0);
            progressForeground.setLayoutParams(layoutParams);
            // The speed is captured per call, so every frame of one animation shows the speed of
            // the update that started it.
            progressText.setText("下载中: " + animatedValue + "%  "+formatSpeed(speed));
        });

        currentAnimator.start();
        // Updated at once, not when the animation ends, so the next call compares against the new
        // target.
        currentProgress = progress;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            // Removes the receiver registered in onCreate. The null check covers a destroy that
            // happens before registration.
            unregisterReceiver(downloadReceiver);
        }
    }

    private void checkLoginStatusAndDownload (){
        // The gate is the can_download preference being exactly "1". A missing preference reads as
        // "" and blocks downloads with a toast.
        if (!"1".equals(prefsStorage.getString("can_download", ""))) {
            Toast.makeText(this, "此版本下载功能不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        // 检查文件是否已经存在本地
        File downloadDir = new File(Environment.getExternalStorageDirectory(), "Mofang");
        // The expected APK is <external storage>/Mofang/<appId>.<name>.apk. For example, app "12"
        // named "Foo" becomes 12.Foo.apk.
        String filename = appId + "." + name + ".apk";
        File apkFile = new File(downloadDir, filename);
        // name comes from the server and could contain path separators or "..". The resolved file
        // must stay inside Mofang, or the flow stops with a failure toast.
        if (!isInsideDir(downloadDir, apkFile)) {
            Toast.makeText(this, "下载失败", Toast.LENGTH_LONG).show();
            return;
        }

        // 检查文件是否存在
        if (apkFile.exists()) {
            // 文件存在，显示提示对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(AppInfoActivity.this);
            builder.setTitle("文件已存在")
                    .setMessage("该应用文件已存在，请选择您的操作。")
                    .setPositiveButton("打开", (dialog, which) -> {
                        // Hands the APK to the package installer through a FileProvider content
                        // URI under the authority packageName + ".provider". The read-permission
                        // flag lets the receiving app open it.
                        Intent openIntent = new Intent(Intent.ACTION_VIEW);
                        openIntent.setDataAndType(FileProvider.getUriForFile(
                                this, getPackageName() + ".provider",
                                apkFile), "application/vnd.android.package-archive");
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(openIntent);
                    })
                    .setNegativeButton("重新下载", (dialog, which) -> {
                        // The old file is deleted without checking the result. The bar is shown at
                        // 0% before the URL request even returns.
                        apkFile.delete();
                        downloadButton.setClickable(false);
                        downloadButton.setText("准备下载");
                        showProgressBar(0,0);
                        downloadApp(true, "");
                    })
                    .setNeutralButton("删除", (dialog, which) -> {
                        boolean deleted = apkFile.delete();
                        if (deleted) {
                            Toast.makeText(this, "文件已删除", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else {
            // A priced app needs confirmation before the request, while a free one starts at once.
            // Both paths switch to the bar at 0% and call downloadApp(true, "").
            if (appPrice > 0) {
                new AlertDialog.Builder(AppInfoActivity.this)
                        .setTitle("确认下载")
                        .setMessage("下载该应用需要扣除 "+appPrice+" 分，是否继续下载？(15天内重复下载不会二次扣费)")
                        .setPositiveButton("继续下载", (dialog, which) -> {
                            downloadButton.setClickable(false);
                            downloadButton.setText("准备下载");
                            showProgressBar(0,0);
                            downloadApp(true, "");
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }else {
                downloadButton.setClickable(false);
                downloadButton.setText("准备下载");
                showProgressBar(0,0);
                downloadApp(true, "");
            }
        }
    }

    /**
     * startDownload true passes the fetched URL to a new FileDownloader. mode "copy" puts it on the
     * clipboard. The copy flow passes false so no download starts.
     */
    private void downloadApp(boolean startDownload, String mode) {
        //获取下载地址
        ProgressUtil.loading(this, true);
        // The button stays unclickable until the response. Every failure branch below re-enables
        // it, and so does the copy branch.
        downloadButton.setText("正在准备下载");
        downloadButton.setClickable(false);
        String token = prefsStorage.getString("token", "");
        String api_url = prefsStorage.getString("api_url", getString(R.string.api_url));
        // The stored source base gets the download endpoint path, with module, action and the
        // current app version name as query parameters.
        String baseUrl = api_url + "/api/index.php?module=download&action=downloadFile&version=" + getpack.getAppVersionName(this);
        Map<String, String> headers = new HashMap<>();
        String authorization;
        String cookie;
        // The user's token is sent as the Bearer value and the token cookie only to the default
        // source. Third-party sources get "Bearer no" and "token=no".
        if (Objects.equals(api_url, getString(R.string.api_url))) {
            authorization = "Bearer " + token;
            cookie = "token=" + token;
        } else {
            authorization = "Bearer no";
            cookie = "token=no";
        }
        // Only the Authorization header is set here; the cookie string is passed to makeRequest
        // separately.
        headers.put("Authorization", authorization);
        // The body is a JSON object holding only app_id. A failed put is only logged, and the
        // request is still sent.
        JSONObject params = new JSONObject();
        try {
            params.put("app_id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The network call runs on its own thread. Every view change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                // response[0] is parsed as the JSON body. A non-JSON body or a missing "code" ends
                // up in the outer catch, which resets the UI.
                String[] response = network.makeRequest(baseUrl, "POST", headers, params.toString(), cookie);
                Log.v("应用信息", "请求地址: "+baseUrl);
                Log.v("应用信息", "请求内容: "+params);
                Log.v("应用信息", "请求头: "+headers.keySet());
                Log.v("应用信息", "请求结果: "+response[0]);
                JSONObject jsonObject = new JSONObject(response[0]);
                int code = jsonObject.getInt("code");

                runOnUiThread(() -> {
                    // The loading indicator is hidden on every path, before any branching.
                    ProgressUtil.loading(this, false);
                    try {
                        if (code == 200) {
                            // A missing "url" throws and is handled by the inner catch, which
                            // shows a failure toast and restores the button.
                            downloadUrl = jsonObject.getString("url");
                            Log.v("应用信息", "下载地址: "+downloadUrl);
                            //解析弹窗广告数据
                            JSONObject ad = jsonObject.optJSONObject("ad");
                            //动态广告
                            if (ad != null) { // 使用 optJSONObject 防止 NullPointerException
                                // 初始化弹窗
                                Dialog popupAdDialog = new Dialog(this);
                                popupAdDialog.setContentView(R.layout.popup_ad_layout);
                                popupAdDialog.setCancelable(false); // 禁止手动关闭

                                ImageView popupAdImageView = popupAdDialog.findViewById(R.id.popupAdImageView);
                                Button closeButton = popupAdDialog.findViewById(R.id.closeButton);
                                TextView popupAdText = popupAdDialog.findViewById(R.id.labelText);

                                // 判断字段是否存在且不为 null 或空字符串
                                if (ad.has("img_url") && ad.has("jump_url")) {
                                    String imgUrl = null;
                                    String jumpUrl = null;
                                    try {
                                        imgUrl = ad.getString("img_url");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    try {
                                        jumpUrl = ad.getString("jump_url");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    String extend3 = null;
                                    try {
                                        extend3 = ad.getString("extend3");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    if (extend3 != null && !extend3.isEmpty()) {
                                        popupAdText.setText(extend3);
                                    }
                                    if (imgUrl != null && !imgUrl.isEmpty()) {
                                        // img_url may hold several comma-separated URLs, and one
                                        // is chosen at random; "a,b,c" gives index 0, 1 or 2.
                                        String[] imgUrls = imgUrl.split(","); // 假设使用逗号分隔多个URL
                                        String selectedImgUrl;
                                        if (imgUrls.length > 1) {
                                            Random random = new Random();
                                            selectedImgUrl = imgUrls[random.nextInt(imgUrls.length)]; // 随机选择一个
                                        } else {
                                            selectedImgUrl = imgUrls[0]; // 只有一个URL，直接使用
                                        }
                                        Glide.with(this).load(selectedImgUrl).into(popupAdImageView);
                                        // The jump URL is drawn separately from its own list, so
                                        // the image and the link target need not share a position.
                                        String[] jumpUrls = jumpUrl.split(","); // 假设使用逗号分隔多个URL
                                        String selectedJumpUrl;
                                        if (jumpUrls.length > 1) {
                                            Random random = new Random();
                                            selectedJumpUrl = jumpUrls[random.nextInt(jumpUrls.length)]; // 随机选择一个
                                        } else {
                                            selectedJumpUrl = jumpUrls[0]; // 只有一个URL，直接使用
                                        }
                                        // 设置图片点击事件，跳转到 jump_url 指定的链接
                                        String finalSelectedJumpUrl = selectedJumpUrl;
                                        popupAdImageView.setOnClickListener(v -> {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalSelectedJumpUrl));
                                            startActivity(intent);
                                        });
                                    } else {
                                        Log.e("checkVersionInfo", "img_url 字段为空或无效");
                                    }
                                } else {
                                    Log.e("checkVersionInfo", "pop_ad 中没有 img_url 或 jump_url 字段");
                                }

// 设置倒计时和自动关闭
                                int countdownTime;
                                boolean autoClose;

// 提取 extend1 字段，使用 optString 避免类型不匹配异常
                                String extend1Str = ad.optString("extend1", "2");
                                // extend1 is the countdown in seconds, with a floor of 2. "0" and
                                // "1" both become 2, "5" stays 5, and a missing key gives "2".
                                countdownTime = Math.max(Integer.parseInt(extend1Str), 2); // 如果小于2，则默认为2

// 提取 extend2 字段，根据值决定是否自动关闭
                                String extend2Str = ad.optString("extend2", "0");
                                // Only the exact string "1" closes the dialog automatically when
                                // the countdown ends. Any other value only enables the close
                                // button.
                                autoClose = "1".equals(extend2Str); // 仅当值为 "1" 时自动关闭

// 开始倒计时
                                closeButton.setText(countdownTime + "秒");
                                closeButton.setEnabled(false);
                                // Runs countdownTime seconds with one-second ticks. Each tick
                                // shows the remaining milliseconds divided by 1000, rounded down.
                                new CountDownTimer(countdownTime * 1000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        closeButton.setText((millisUntilFinished / 1000) + "秒");
                                    }

                                    public void onFinish() {
                                        closeButton.setText("关闭");
                                        closeButton.setEnabled(true);
                                        // 判断是否符合自动关闭条件
                                        if (autoClose) {
                                            popupAdDialog.dismiss(); // 自动关闭窗口
                                        }
                                    }
                                }.start();

// 设置关闭按钮点击事件
                                closeButton.setOnClickListener(v -> popupAdDialog.dismiss());

// 显示弹窗
                                popupAdDialog.show();
                            }
                            if (startDownload) {
                                // FileDownloader receives the icon and name from getappinfo. Its
                                // broadcasts, filtered by appId, then drive the receiver
                                // registered in onCreate.
                                new FileDownloader(this, appId, iconUrl, name, downloadUrl);
                            }
                            // Copy mode starts no download, so nothing else would restore the
                            // button; this branch does it, then copies the URL after the same
                            // null, "null" and empty checks used in the menu.
                            if (mode == "copy") {
                                downloadButton.setText("下载");
                                downloadButton.setClickable(true);
                                if (downloadUrl != null && !downloadUrl.equals("null") && !downloadUrl.isEmpty()) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("download_url", downloadUrl);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(this, "下载地址获取失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (code == 401) {
                            // A 401 saves "401" as profile_status_code, restores the idle UI and
                            // opens the login screen, so the user can try again after logging in.
                            prefsStorage.putString("profile_status_code", "401");
                            downloadButton.setText("下载");
                            progressDrawable.setProgress(0);
                            currentProgress = 0;
                            downloadButton.setClickable(true);
                            showDownloadButton();
                            startActivity(new Intent(this, login.class));
                        } else {
                            // Any other code shows the server's "message". If that key is missing,
                            // the exception falls to the catch below, which shows a generic
                            // failure toast instead.
                            String message = jsonObject.getString("message");
                            downloadButton.setText("下载");
                            progressDrawable.setProgress(0);
                            currentProgress = 0;
                            downloadButton.setClickable(true);
                            // 显示下载按钮
                            showDownloadButton();
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "下载失败", Toast.LENGTH_LONG).show();
                        downloadButton.setText("下载");
                        progressDrawable.setProgress(0);
                        currentProgress = 0;
                        downloadButton.setClickable(true);
                        // 显示下载按钮
                        showDownloadButton();
                    }
                });
            } catch (IOException | JSONException e) {
                // Network errors and unparsable responses restore the idle button and also clear
                // the loading indicator.
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "下载请求失败", Toast.LENGTH_LONG).show();
                    downloadButton.setText("下载");
                    progressDrawable.setProgress(0);
                    currentProgress = 0;
                    downloadButton.setClickable(true);
                    // 显示下载按钮
                    showDownloadButton();
                    ProgressUtil.loading(this, false);
                });
            }
        }).start();
    }

    private void getappinfo(String appid) {
        ProgressUtil.loading(this, true);
        String api_url = prefsStorage.getString("api_url", getString(R.string.api_url));
        // The app id goes in the query string. This request sends no token, only a fixed
        // User-Agent header.
        String baseUrl = api_url + "/api/index.php?module=PublicApp&action=getAppDetails&app_id=" + appid + "&version=" + getpack.getAppVersionName(this);
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "OkHttp Example");
        Log.d("应用信息", "请求URL: " + baseUrl);

        new Thread(() -> {
            try {
                // A GET with no body and an empty cookie string.
                String[] response = network.makeRequest(baseUrl, "GET", headers, null, "");
                Log.d("应用信息", "请求结果: " + response[0]);
                JSONObject jsonObject = new JSONObject(response[0]);
                int code = jsonObject.getInt("code");

                if (code == 200) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    // Fields written on this worker thread are later read by click handlers on the
                    // UI thread. Any missing key in data throws and leads to the failure path,
                    // which closes the activity.
                    iconUrl = dataObject.getString("icon_url");
                    String imageUrl = iconUrl;
                    name = dataObject.getString("name");
                    String version = dataObject.getString("version");
                    String updatedAt = dataObject.getString("updated_at");
                    String size = dataObject.getString("size");
                    String screenshots = dataObject.getString("screenshots");
                    String description = dataObject.getString("description");
                    String shortDescription = dataObject.getString("short_description");
                    // Wrapped in an AtomicReference so the UI lambda, which can only capture
                    // effectively final locals, can replace a "null" rating with "5.0".
                    AtomicReference<String> fen = new AtomicReference<>(dataObject.getString("fen"));
                    String tags = dataObject.getString("tags");
                    String developerid = dataObject.getString("developer_id");
                    String rank = dataObject.getString("rank");
                    String categoryName = dataObject.getString("category_name");
                    String downloadCount = dataObject.getString("download_count");
                    // A download count sent as the text "null" or as empty is shown as "0".
                    if (downloadCount.equals("null") || downloadCount.isEmpty()) {
                        downloadCount = "0";
                    }
                    String recordNumber = dataObject.getString("record_number");
                    String priceStr = dataObject.optString("price", "0");
                    iscopy = dataObject.optString("is_copy", "0");
                    // The text "null" and a missing price both give 0, and "15" gives 15.
                    appPrice = priceStr.equals("null") ? 0 : Integer.parseInt(priceStr);
                    Log.e("应用信息", "复制状态: " + iscopy);
                    String finalDownloadCount = downloadCount;
                    // Views are looked up and filled only here, on the UI thread, after every
                    // field has been parsed.
                    runOnUiThread(() -> {
                        ImageView imageView77 = findViewById(R.id.imageView77);
                        TextView textView2 = findViewById(R.id.textView2);
                        TextView textView3 = findViewById(R.id.textView3);
                        TextView textView8 = findViewById(R.id.textView8);
                        TextView textView6 = findViewById(R.id.textView6);
                        TextView textView13 = findViewById(R.id.textView13);
                        TextView textView14 = findViewById(R.id.textView14);
                        TextView textView16 = findViewById(R.id.textView16);
                        TextView textView10 = findViewById(R.id.textView10);
                        TextView textView11 = findViewById(R.id.textView11);
                        TextView textView4 = findViewById(R.id.textView4);

                        Glide.with(this).load(imageUrl).into(imageView77);
                        textView2.setText(name);
                        textView3.setText(developerid);
                        textView6.setText(finalDownloadCount);
                        textView8.setText(size);
                        String fullText = "版本: " + version + " " + "更新时间: " + updatedAt;
                        textView13.setText(fullText);
                        textView14.setText("备案号: " + recordNumber);
                        // HTML descriptions are rendered with Html.fromHtml; API 24+ needs the
                        // mode argument. Other text is shown as it is.
                        if (isHtml(description)) {
                            // 如果是 HTML，则使用 Html.fromHtml 解析
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                textView16.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
                            } else {
                                textView16.setText(Html.fromHtml(description));
                            }
                        } else {
                            // 如果不是 HTML，则作为纯文本显示
                            textView16.setText(description);
                        }
                        textView10.setText(rank);
                        textView11.setText(categoryName);
                        // A "null" rating is shown as 5.0. Third-party sources show "未知" instead
                        // of a rating, and the concatenation uses AtomicReference.toString, which
                        // yields the held string.
                        if (Objects.equals(fen.get(), "null")) {
                            fen.set("5.0");
                        }
                        if (!Objects.equals(prefsStorage.getString("api_url", getString(R.string.api_url)), getString(R.string.api_url))) {
                            textView4.setText("未知");
                        } else {
                            textView4.setText(fen + "★");
                        }

                        // 解析 tags 并添加到 RecyclerView
                        String[] tagArray = tags.split(",");
                        for (String tag : tagArray) {
                            addCustomData(tag);
                        }
                        // addCustomData already pushes the list after each tag; this final call
                        // passes the same list once more.
                        app3Adapter.setCustomDataList(customDataList);

                        // 解析 screenshots 并添加到 RecyclerView
                        String[] screenshotArray = screenshots.split(",");
                        for (String screenshot : screenshotArray) {
                            addImage(screenshot);
                        }
                        app4Adapter.setAppInfoList(appInfo4List);
                        // The loading indicator is hidden only after every view has been filled.
                        ProgressUtil.loading(this, false);
                    });

                } else {
                    Log.e("应用信息", "获取应用详情失败，代码: " + code);
                    // A non-200 code shows a toast and closes the page, because the page cannot
                    // work without the details.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "获取应用详情失败", Toast.LENGTH_LONG).show();
                        ProgressUtil.loading(this, false);
                        finish();
                    });
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                Log.e("应用信息", "请求过程中发生异常: " + e.getMessage());
                // Network errors and malformed JSON also close the page after a toast.
                runOnUiThread(() -> {
                    Toast.makeText(this, "请求失败,请检查网络", Toast.LENGTH_LONG).show();
                    ProgressUtil.loading(this, false);
                    finish();
                });
            }
        }).start();
    }

    // 判断文件是否位于指定目录内
    private boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as Mofang2 from passing the prefix test:
            // "/…/Mofang2/x.apk" does not start with "/…/Mofang/". Canonical paths resolve ".."
            // and symlinks before the comparison.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory, which blocks the
            // download.
            return false;
        }
    }

    // 判断字符串是否为 HTML
    private boolean isHtml(String text) {
        // Matches when the text contains a "<", then at least one character other than ">", then a
        // ">". DOTALL lets the surrounding ".*" span newlines. "a <b>x</b>" is HTML, while "1 < 2"
        // and "<>" are not.
        Pattern pattern = Pattern.compile(".*<[^>]+>.*", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    private void addCustomData(String data) {
        // Appends to the shared list and then passes the whole list to the adapter again.
        customDataList.add(data);
        app3Adapter.setCustomDataList(customDataList);
    }

    private void clearCustomDataList() {
        // Empties the local list and also clears the adapter through its own method.
        customDataList.clear();
        app3Adapter.clearCustomDataList();
    }

    //图片
    private void addImage(String imageUrl) {
        // 创建新的图片对象并添加到列表
        appInfo4List.add(new AppInfo4(imageUrl));
        // Passes the whole list to the adapter again after each append, like addCustomData.
        app4Adapter.setAppInfoList(appInfo4List);
    }

    private void clearImageList() {
        // Empties the local screenshot list and also clears the adapter through its own method.
        appInfo4List.clear();
        app4Adapter.clearAppInfoList();
    }
}
