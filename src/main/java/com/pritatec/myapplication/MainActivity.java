/*
 * Runs the app's startup sequence. It gets storage access and, through the permission callbacks,
 * the install-unknown-apps permission. Then, on a worker thread, it asks the server for version
 * data, shows popup and splash ads, and chooses between a forced update, an optional update and a
 * normal start that builds a four-tab bottom-navigation screen. Permission results flow from
 * onRequestPermissionsResult or onActivityResult into checkInstallPermission and then
 * checkVersionInfo, and a refusal finishes the activity. Dialogs and view changes made from the
 * worker thread are posted back with runOnUiThread, and update downloads report through broadcasts
 * caught by the inner receiver, which launches the installer on completion.
 */
package com.pritatec.myapplication;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.pritatec.myapplication.public_function.FileDownloader;
import com.pritatec.myapplication.public_function.NoticeDialog;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.home.HomeFragment;
import com.pritatec.myapplication.ui.my.MyFragment;
import com.pritatec.myapplication.ui.notifications.NotificationsFragment;
import com.pritatec.myapplication.ui.window_load.SplashAdActivity;
import com.pritatec.myapplication.ui.window_type.DashboardFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Runtime storage permission requests use this code, and both onRequestPermissionsResult and
     * onActivityResult branch on it.
     */
    private static final int PERMISSION_REQUEST_CODE = 100; // 请求码
    /**
     * Makes onActivityResult recheck canRequestPackageInstalls when the user returns from the
     * unknown-sources settings screen opened below Android 11.
     */
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 101; // 安装权限请求码
    /**
     * The four tab fragments are either found by tag or created in initializeUI, and
     * switchFragment swaps between them.
     */
    private Fragment dashboardFragment;
    private Fragment notificationsFragment;
    private Fragment homeFragment;
    private FragmentManager fragmentManager;
    /**
     * Holds the tab currently shown, which switchFragment hides before showing the next one; it is
     * first set at the end of initializeUI.
     */
    private Fragment activeFragment;

    /**
     * Written from requested_version on the worker thread in checkVersionInfo and read later on
     * the UI thread in initializeUI; it stays null when the response has no requested_version.
     */
    private String notice;
    private Fragment myFragment;
    /**
     * Created in onCreate before any version check, because checkVersionInfo, saveVersionInfo and
     * the dialogs read and write keys such as ignored_version, auto_update and notice through it.
     */
    private PrefsStorage prefsStorage;



    /**
     * Prevents the download receiver from being registered twice; startDownload sets it and
     * onDestroy clears it after unregistering.
     */
    private boolean isReceiverRegistered = false;
    private DownloadProgressReceiver downloadProgressReceiver;



    /**
     * Receives the two custom download broadcasts. A progress update moves the horizontal bar, and
     * completion dismisses the dialog, launches the installer and, for a forced update, closes the
     * activity.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        private ProgressDialog progressDialog;
        private boolean isMandatory;

        /**
         * Keeps the dialog shown by startDownload and whether the update is forced, so that
         * completion can decide whether to finish the activity.
         */
        public DownloadProgressReceiver(ProgressDialog progressDialog, boolean isMandatory) {
            this.progressDialog = progressDialog;
            this.isMandatory = isMandatory;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritatec.myapplication.ACTION_DOWNLOAD_PROGRESS".equals(action)) {
                // A missing progress extra defaults to 0, which leaves the bar at its start.
                int progress = intent.getIntExtra("progress", 0);
                progressDialog.setProgress(progress);
            } else if ("com.pritatec.myapplication.ACTION_DOWNLOAD_COMPLETED".equals(action)) {
                progressDialog.dismiss();
                String filePath = intent.getStringExtra("filePath");
                if (filePath == null) return; // 下载失败的广播不带文件路径
                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                // 启动安装 APK
                FileDownloader.installApk(context, new File(filePath));

                // 如果是强制更新，下载完成后立即退出应用
                if (isMandatory) {
                    // Finishes only when the delivering context is this activity; with any other
                    // context the installer still opens but the app stays open.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).finish();
                    }
                }
            }
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Makes sure the Mofang folder under external storage exists before a download. It returns
     * true if the folder already existed or mkdirs succeeded and false otherwise, and its caller
     * in checkVersionInfo does not use the result.
     */
    private boolean createDownloadDirectory() {
        File downloadDir = new File(Environment.getExternalStorageDirectory(), "Mofang");
        if (!downloadDir.exists()) {
            boolean created = downloadDir.mkdirs();
            if (created) {
                Log.d("创建目录", "下载目录已创建: " + downloadDir.getAbsolutePath());
            } else {
                Log.e("创建目录", "无法创建下载目录: " + downloadDir.getAbsolutePath());
            }
            return created;
        } else {
            Log.d("创建目录", "下载目录已存在: " + downloadDir.getAbsolutePath());
            return true; // 目录已存在，视为成功
        }
    }

    /**
     * Deletes plain files in the Mofang folder whose last-modified time is more than fourteen days
     * old; subfolders are skipped and a missing folder does nothing. It is called only from
     * onCreate, when the delete_package preference is the string true.
     */
    public void cleanOldFiles() {
        // 获取指定目录
        File directory = new File(Environment.getExternalStorageDirectory(), "Mofang");

        // 确保目录存在且是目录
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles(); // 获取目录下的所有文件和文件夹
            if (files == null || files.length == 0) {
                return; // 如果文件夹为空或没有文件，直接返回
            }

            long currentTime = System.currentTimeMillis(); // 获取当前时间

            // 遍历目录下的所有文件
            for (File file : files) {
                // 检查是否为文件（非目录）
                if (file.isFile()) {
                    long fileLastModified = file.lastModified(); // 获取文件最后修改时间

                    // 如果文件的最后修改时间超过14天（1209600000毫秒）
                    if (currentTime - fileLastModified > 14 * 24 * 60 * 60 * 1000) {
                        boolean deleted = file.delete(); // 删除文件
                        if (deleted) {
                            Log.d("cleanOldFiles", "Deleted file: " + file.getName());
                        } else {
                            Log.d("cleanOldFiles", "Failed to delete file: " + file.getName());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is only a warning; startup continues below Android 9.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Toast.makeText(this, "您的安卓系统版本过低，可能无法正常使用", Toast.LENGTH_SHORT).show();
        }

        // Forces light mode and removes the title bar. requestWindowFeature must run before
        // setContentView, or the window rejects the request.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        prefsStorage = new PrefsStorage(this);
        // 检查并请求权限
        if (!checkAndRequestPermissions()) {
            checkVersionInfo(); // 请求了权限时, 由授权结果接着检查版本
        }

        // Old-package cleanup runs on every launch while delete_package holds the string true; any
        // other value, including the default false, skips it.
        if(Objects.equals(prefsStorage.getString("delete_package", "false"), "true")){
            cleanOldFiles();
        }
    }

    // 检查并请求权限
    private boolean checkAndRequestPermissions() {
        // Android 11+ (API 30+) 需要额外权限请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11+ the all-files-access state is checked instead of runtime permissions.
            // The dialog only opens settings, and the method then falls through to return false.
            if (!Environment.isExternalStorageManager()) {
                showManageStoragePermissionDialog();
            }
        } else {
            // Android 10及以下版本
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {

                // Both permissions are requested together under PERMISSION_REQUEST_CODE, and the
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        PERMISSION_REQUEST_CODE);
                return true;
            }
        }
        return false;
    }

    // 检查安装权限
    private void checkInstallPermission() {
        // 安装权限在 Android 8.0+ 需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the install permission the settings dialog is shown, and the version check
            // waits for a later callback. When the permission is already granted, and on versions
            // below Android 8 where no such permission exists, startup goes straight to
            // checkVersionInfo.
            if (!getPackageManager().canRequestPackageInstalls()) {
                showInstallPermissionDialog();
            }
            else{
                checkVersionInfo();
            }
        }
        else{
        checkVersionInfo();
        }
    }

    private void showManageStoragePermissionDialog() {
        // The dialog cannot be cancelled, so the user must either go to settings or leave the app.
        // The confirm button opens settings with startActivity rather than for a result, so no
        // callback in this class resumes startup from it.
        new AlertDialog.Builder(this)
                .setTitle("权限请求")
                .setMessage("此应用需要访问所有文件的权限，请授予所有文件访问权限。\n主要用作下载应用文件的时候储存")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        } else {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                        }
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(); // 用户拒绝权限，关闭应用
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showInstallPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("权限请求")
                .setMessage("此应用需要安装未知来源的应用权限，请授予此权限。\n主要用作下载应用文件的时候安装")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI scopes the settings screen to this app. Only the path
                        // below Android 11 waits for a result.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            startActivity(intent);
                        }else {
                            startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE); // Android 11以下通过 onActivityResult 获取结果
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(); // 用户拒绝权限，关闭应用
                    }
                })
                .setCancelable(false)
                .show();
    }

    // 处理权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PERMISSION_REQUEST_CODE is handled. A grant moves on to the install-permission
        // step, which in turn leads to checkVersionInfo.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // grantResults follows the order of the requested array, so index 0 is
            // WRITE_EXTERNAL_STORAGE and the read result is not checked. An empty array, which the
            // platform returns when the request is interrupted, counts as a denial and finishes
            // the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkInstallPermission();
            } else {
                // 如果用户拒绝了权限，可以退出应用
                finish();
            }
        }
    }

    // 处理安装权限请求结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches recheck the live permission state instead of reading resultCode. Below the
        // API level each one checks, the branch does nothing.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Android 11+ 处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    checkInstallPermission();
                } else {
                    // 权限不足，退出应用
                    finish();
                }
            }
        }else if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            // Android 8.0+ 处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // If the user enabled installs from unknown sources, startup continues with the
                // version check; otherwise the app closes.
                if (getPackageManager().canRequestPackageInstalls()) {
                    checkVersionInfo();
                } else {
                    // 安装权限未授予，退出应用
                    finish();
                }
            }
        }
    }

    /**
     * The whole server round trip runs on a new thread, because network I/O is not allowed on the
     * main thread. Any exception, including a key missing from the JSON response, ends in the
     * catch block and an error dialog that closes the app.
     */
    private void checkVersionInfo() {
        new Thread(() -> {
            try {
                createDownloadDirectory();
                // 1. 获取本地应用版本号
                String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String urlString = getString(R.string.api_url) + "/api/index.php?module=version&action=getVersionInfo&version=" + currentVersion;

                // 2. 使用 HttpURLConnection 发起网络请求
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                // 3. 检查请求是否成功
                int responseCode = connection.getResponseCode();
                // Any HTTP status other than 200 shows an alert whose confirm button finishes the
                // activity, and the return ends the worker thread.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    showAlert("网络错误", "请检查网络啊",true);
                    return;
                }

                // 4. 读取服务器返回的 JSON 数据
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // The body is read line by line and joined without separators. JSON parsing
                // accepts this because line breaks between tokens are only whitespace.
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();

                // 显示整个响应的 JSON 数据
                String responseJson = responseBuilder.toString();
                Log.d("checkVersionInfo", "响应的JSON: " + responseJson);

                // 5. 解析 JSON 响应数据
                JSONObject jsonObject = new JSONObject(responseJson);
                // Besides the HTTP status, the body carries its own code field, and only 200 there
                // lets startup continue. getInt throws if the field is absent, which leads to the
                // catch block.
                int code = jsonObject.getInt("code");
                if (code != 200) {
                    showAlert("网络错误","请检查网络",true);
                    return; // 返回错误消息
                }

                // "data" 是一个对象，不是数组，获取 data 字段
                JSONObject data = jsonObject.getJSONObject("data");

                // 获取 "requested_version" 和 "latest_version" 字段
                JSONObject requestedVersion = data.optJSONObject("requested_version");
                JSONObject latestVersion = data.optJSONObject("latest_version");
                JSONObject openAd = data.optJSONObject("open_ad");
                JSONArray popAd = data.optJSONArray("pop_ad");
                // The ignore button in showUpdateDialog writes this value, and it is compared with
                // latest_version further down.
                String ignoredVersion = prefsStorage.getString("ignored_version", "");

                // Popup ads are built on the UI thread while the worker keeps going. Each array
                // entry gets its own non-cancellable dialog, so several entries stack on screen at
                // once.
                if ( popAd != null && popAd.length() > 0) {
                    // 处理 pop_ad 数据
                    runOnUiThread(() -> {
                        try {
                            // 遍历 popAd 数组
                            for (int i = 0; i < popAd.length(); i++) {
                                JSONObject adData = popAd.getJSONObject(i);

                                // 创建 Dialog
                                Dialog dialog = new Dialog(MainActivity.this);
                                dialog.setContentView(R.layout.popup_ad_layout); // 使用自定义 XML 布局
                                dialog.setCancelable(false); // 设置为不可取消

                                // 获取弹窗中的控件
                                ImageView popupAdImageView = dialog.findViewById(R.id.popupAdImageView);
                                Button closeButton = dialog.findViewById(R.id.closeButton);
                                TextView labelText = dialog.findViewById(R.id.labelText);  // Label Text

                                // 检查是否存在 img_url 和 jump_url
                                if (adData.has("img_url") && adData.has("jump_url")) {
                                    String imgUrlList = adData.getString("img_url");
                                    String jumpUrlList = adData.getString("jump_url");
                                    String labelContent = adData.optString("extend3", "");

                                    // 设置标签文本（如果 extend3 存在且不为空）
                                    if (!labelContent.isEmpty()) {
                                        labelText.setText(labelContent);
                                    }

                                    // 随机加载图片
                                    if (!imgUrlList.isEmpty()) {
                                        // img_url and jump_url may each hold a comma-separated
                                        // list. One entry is picked from each with separate random
                                        // indexes, so the image and the link need not come from
                                        // the same position; for example, img_url a,b and jump_url
                                        // x,y,z may pair b with x.
                                        String[] imgUrls = imgUrlList.split(",");
                                        Random random = new Random();
                                        String randomImgUrl = imgUrls[random.nextInt(imgUrls.length)];
                                        Glide.with(MainActivity.this).load(randomImgUrl).into(popupAdImageView);

                                        // 随机选择 jump_url
                                        String[] jumpUrls = jumpUrlList.split(",");
                                        String randomJumpUrl = jumpUrls[random.nextInt(jumpUrls.length)];

                                        // 设置点击图片时的跳转
                                        popupAdImageView.setOnClickListener(v -> {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(randomJumpUrl));
                                            startActivity(intent);
                                        });
                                    } else {
                                        Log.e("checkVersionInfo", "img_url 字段为空或无效");
                                    }
                                } else {
                                    Log.e("checkVersionInfo", "pop_ad 中没有 img_url 或 jump_url 字段");
                                }

                                // extend1 是倒计时的时间（秒），如果未配置，设置为 2 秒
                                String extend1Value = adData.optString("extend1", "2");
                                int countdownTime;
                                try {
                                    countdownTime = Integer.parseInt(extend1Value);
                                } catch (NumberFormatException e) {
                                    countdownTime = 2; // 为空或不是数字, 同未配置
                                }
                                countdownTime = Math.max(countdownTime, 2); // 最小 2 秒

                                // extend2 控制倒计时结束后是否自动关闭弹窗
                                boolean autoClose = "1".equals(adData.optString("extend2", "0"));

                                // 设置倒计时时间，按钮显示 "x秒" 而不是 "x"
                                closeButton.setText(countdownTime + "秒");
                                // The close button stays disabled during the countdown, so the
                                // non-cancellable dialog cannot be dismissed before the countdown
                                // ends.
                                closeButton.setEnabled(false); // 设置为不可点击

                                // 倒计时处理
                                new CountDownTimer(countdownTime * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // 显示剩余时间，每秒更新
                                        closeButton.setText((millisUntilFinished / 1000) + "秒");
                                    }

                                    @Override
                                    public void onFinish() {
                                        // 当倒计时结束时，按钮变为 "关闭"
                                        closeButton.setText("关闭");
                                        closeButton.setEnabled(true); // 设置为可点击

                                        // 如果 extend2 == 1，倒计时结束后自动关闭弹窗
                                        if (autoClose) {
                                            dialog.dismiss(); // 自动关闭弹窗
                                        }
                                    }
                                }.start();

                                // 设置按钮点击事件，关闭弹窗
                                closeButton.setOnClickListener(v -> dialog.dismiss());
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            // A malformed entry stops the loop, so no dialogs are created for
                            // later entries; dialogs already shown stay on screen.
                            e.printStackTrace();
                            Log.e("checkVersionInfo", "JSON 解析错误: " + e.getMessage());
                        }
                    });
                }


//                打开开屏广告

                if (openAd != null){
                    // The splash ad activity receives seven fields as strings. getString throws
                    // when any of these keys is missing, which sends the whole check to the catch
                    // block and the closing error dialog; otherwise the splash opens on top while
                    // version handling continues below.
                    Intent intent = new Intent(this, SplashAdActivity.class);
                    intent.putExtra("img_url", openAd.getString("img_url"));
                    intent.putExtra("jump_url", openAd.getString("jump_url"));
                    intent.putExtra("extend1", openAd.getString("extend1"));  // 自定义字段1
                    intent.putExtra("extend2", openAd.getString("extend2"));  // 自定义字段2
                    intent.putExtra("extend3", openAd.getString("extend3"));  // 自定义字段3
                    intent.putExtra("extend4", openAd.getString("extend4"));  // 自定义字段4
                    intent.putExtra("extend5", openAd.getString("extend5"));  // 自定义字段5
                    startActivity(intent);
                    Log.d("checkVersionInfo", "有开屏广告" + openAd.getString("img_url"));
                }
                // Decision rules: requested_version with is_disabled 0 forces an update.
                // requested_version with any other is_disabled value saves flags and builds the
                // UI, and may offer an optional update. Only latest_version forces an update.
                // Neither ends the app.
                if (
                        (requestedVersion != null && !"null".equals(requestedVersion.toString())) ||
                        (latestVersion != null && !"null".equals(latestVersion.toString()))
                ) {
                    // 5.1 处理 requested_version
                    if (requestedVersion != null && !"null".equals(requestedVersion.toString())) {
                        notice = requestedVersion.getString("notice");
                        // When is_disabled is 0, the forced-update dialog uses latest_version, and
                        // the main UI is never built on this path.
                        int isDisabled = requestedVersion.getInt("is_disabled");
                        if (isDisabled == 0) {
                            showUpdateDialog(latestVersion,true);
                            return;
                        } else {
                            // 将必要的版本信息存储起来（k/v 对）
                            saveVersionInfo(requestedVersion, latestVersion);
                            String requestedVersionString = requestedVersion.getString("version");

                            // 确保 latestVersion 不为 null
                            String latestVersionString = latestVersion != null
                                    ? latestVersion.getString("version")
                                    : null;

                            // 检查是否需要检测 latest_version 并存在更新
                            if (latestVersionString != null &&
                                    !requestedVersionString.equals(latestVersionString) &&
                                    !latestVersionString.equals(ignoredVersion)) {
                                // 5.2 调用 UI 加载逻辑
                                initializeUI();
                                // When auto_update is the string true, this path shows no dialog
                                // and starts no download.
                                String autoUpgrade = prefsStorage.getString("auto_update", "false");
                                if (!"true".equals(autoUpgrade)) {
                                    showUpdateDialog(latestVersion, false);
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                // 如果 latestVersionString 为 null 或相等，直接加载 UI
                                initializeUI();
                                return;
                            }
                        }
                    } else {
                        // 如果 requestedVersion 为 null，直接显示 latestVersion 的更新
                        showUpdateDialog(latestVersion, true);
                        return;
                    }
                } else {
                    // 请求和最新版本都不可用，退出应用
                    runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                            .setTitle("提示")
                            .setMessage("无可用的版本")
                            .setPositiveButton("确定", (dialog, which) -> finish())
                            .setCancelable(false)
                            .show());
                    return;
                }
            } catch (Exception e) {
                // 获取堆栈跟踪信息
                StackTraceElement[] stackTraceElements = e.getStackTrace();
                if (stackTraceElements.length > 0) {
                    StackTraceElement element = stackTraceElements[0]; // 获取最顶层的堆栈信息
                    String className = element.getClassName(); // 类名
                    String methodName = element.getMethodName(); // 方法名
                    int lineNumber = element.getLineNumber(); // 行号

                    // 将详细信息拼接到错误消息中
                    String errorDetail = "出错啦！\n类名: " + className + "\n方法: " + methodName + "\n行号: " + lineNumber + "\n错误信息: " + e.getMessage();
                    showAlert("出错啦", errorDetail, true);
                } else {
                    // 如果没有堆栈跟踪信息，返回默认错误信息
                    showAlert("出错啦", e.getMessage(), true);
                }
            }

        }).start();
    }

    /**
     * Stores the three flags as the string form of their integer values, plus latest version data
     * when present. getInt and getString throw JSONException on missing keys, and the exception
     * propagates to the catch block in checkVersionInfo.
     */
    private void saveVersionInfo(JSONObject requestedVersion, JSONObject latestVersion) throws JSONException {
        prefsStorage.putString("can_login", String.valueOf(requestedVersion.getInt("can_login")));
        prefsStorage.putString("can_download", String.valueOf(requestedVersion.getInt("can_download")));
        prefsStorage.putString("can_register", String.valueOf(requestedVersion.getInt("can_register")));
        // latest_version 可能缺失
        if (latestVersion != null) {
            prefsStorage.putString("latest_version", latestVersion.getString("version"));
            prefsStorage.putString("latest_download_url", latestVersion.getString("download_url"));
            prefsStorage.putString("latest_content", latestVersion.optString("content", ""));
        }
    }

    // 封装弹出 AlertDialog 的代码
    private void showAlert(String title, String message, boolean finishOnConfirm) {
        // Can be called from the worker thread because the dialog is built inside runOnUiThread.
        // With finishOnConfirm true the confirm button closes the activity; otherwise it only
        // dismisses the dialog.
        runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (finishOnConfirm) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show());
    }

    // 显示更新弹出框
    private void showUpdateDialog(JSONObject latestVersion, boolean isMandatory) {
        // Builds the update dialog on the UI thread. A null latestVersion, or a missing version
        // field, produces an error alert that closes the app instead.
        runOnUiThread(() -> {
            if (latestVersion == null) {
                showAlert("更新错误", "无法获取最新版本信息", true);
                return;
            }

            try {
                String version = latestVersion.getString("version");
                // content is optional and falls back to a default text, while version is required.
                String content = latestVersion.optString("content", "无更新说明");

                String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                // 弹出更新对话框
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("更新提示")
                        .setMessage("有新版本: " + version +  "\n更新说明: " + content)
                        .setPositiveButton("一键更新", (dialog, which) -> {
                            // 一键更新操作，检查APK是否已存在并验证
                            File apkDir = new File(Environment.getExternalStorageDirectory(), "Mofang");
                            // Looks for an earlier download named after the version, so version
                            // 2.1 maps to 2.1.Mofang.apk in the Mofang folder, and reuses it if
                            // PackageManager can parse it.
                            File apkFile = new File(apkDir, version + ".Mofang.apk");
                            if (apkFile.exists()) {
                                if (isValidApkFile(apkFile)) {
                                    FileDownloader.installApk(MainActivity.this, apkFile);
                                    // A forced update finishes the activity right after launching
                                    // the installer; an optional one leaves it open.
                                    if (isMandatory) {
                                        finish(); // 强制更新且文件已下载，直接退出应用
                                    }
                                } else {
                                    // APK文件校验失败，删除并重新下载
                                    apkFile.delete();
                                    startDownload(latestVersion, isMandatory);
                                }
                            } else {
                                startDownload(latestVersion, isMandatory);
                            }
                        })
                        .setNegativeButton(isMandatory ? "退出程序" : "忽略此版本", (dialog, which) -> {
                            // For a forced update this button quits. For an optional one the
                            // version is saved as ignored_version, so later checks skip the dialog
                            // for that same version; the main UI was already built on that path.
                            if (isMandatory) {
                                finish();
                            } else {
                                prefsStorage.putString("ignored_version", version);
                            }
                        })
                        .setCancelable(false) // 禁止外部点击关闭对话框
                        .show();

            } catch (PackageManager.NameNotFoundException e) {
                showAlert("更新错误", "无法获取当前版本信息", true);
            } catch (JSONException e) {
                showAlert("更新错误", "版本信息解析错误", true);
            }
        });
    }


    /**
     * An APK counts as valid when getPackageArchiveInfo can read package info from it, and a file
     * it cannot parse yields null. No version or signature comparison is made.
     */
    private boolean isValidApkFile(File apkFile) {
        // 使用 PackageManager 校验 APK 文件
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                apkFile.getAbsolutePath(),
                PackageManager.GET_ACTIVITIES
        );
        return packageInfo != null;
    }

    /**
     * Shows a progress dialog, registers the receiver if needed, and then creates the
     * FileDownloader; for a forced update the dialog cannot be cancelled. A missing download_url
     * or version gives an alert that closes the app.
     */
    private void startDownload(JSONObject latestVersion, boolean isMandatory) {
        try {
            String downloadUrl = latestVersion.getString("download_url");
            String version = latestVersion.getString("version");
            String imgUrl = "图标url";
            String appName = "Mofang";
            ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("下载中");
            progressDialog.setMessage("正在下载新版本...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(!isMandatory); // 强制更新时不允许取消
            progressDialog.show();

            // 注册广播接收器, 到 onDestroy 才注销: 离开界面时下载的进度和完成广播也要收到
            if (!isReceiverRegistered) {
                downloadProgressReceiver = new DownloadProgressReceiver(progressDialog, isMandatory);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.pritatec.myapplication.ACTION_DOWNLOAD_PROGRESS");
                filter.addAction("com.pritatec.myapplication.ACTION_DOWNLOAD_COMPLETED");
                // Android 13 added the exported flag to registerReceiver. RECEIVER_NOT_EXPORTED
                // limits these custom actions to broadcasts from this app, and ContextCompat
                // applies the same limit on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(downloadProgressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ContextCompat.registerReceiver(this, downloadProgressReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
                isReceiverRegistered = true;
            }
            new FileDownloader(this,version,imgUrl,appName,downloadUrl);  // 先注册接收器再开始下载, 否则很快结束的下载的广播会丢失
        } catch (JSONException e) {
            e.printStackTrace();
            showAlert("下载错误", "下载链接无效", true);
        }
    }

    /**
     * Builds the main screen on the UI thread. It shows the server notice unless it matches the
     * stored one, then attaches the four tab fragments and sets up the bottom navigation; it is
     * called only from the non-forced branches of checkVersionInfo.
     */
    private void initializeUI() {
        runOnUiThread(() -> {
            // 显示公告
            Log.d("公告",notice);
            // A notice that is null, the literal text null, or empty is skipped. A text equal to
            // the stored notice value is not shown again, while any different text opens the
            // dialog.
            if(notice != null && !notice.equals("null") && !notice.isEmpty()){
                String ignoredNotice = prefsStorage.getString("notice", "");
                if (!notice.equals(ignoredNotice)) {
                    NoticeDialog.newInstance(notice).show(getSupportFragmentManager(), "NoticeDialog");
                }else{
                    Log.d("公告", "公告和忽略的公告一致,不弹出");
                }
            }

            BottomNavigationView navView = findViewById(R.id.nav_view);
            fragmentManager = getSupportFragmentManager();
            // Looking fragments up by tag first reuses instances the FragmentManager restored
            // after recreation, so a rotation does not add a second copy of each tab.
            homeFragment = fragmentManager.findFragmentByTag("home");
            dashboardFragment = fragmentManager.findFragmentByTag("dashboard");
            notificationsFragment = fragmentManager.findFragmentByTag("notifications");
            myFragment = fragmentManager.findFragmentByTag("my");

            // 初始化 Fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Only home is added visible. The other three are added hidden in the same
            // transaction, so switching tabs keeps their views instead of recreating them.
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                transaction.add(R.id.nav_host_fragment_activity_main, homeFragment, "home");
            }

            if (dashboardFragment == null) {
                dashboardFragment = new DashboardFragment();
                transaction.add(R.id.nav_host_fragment_activity_main, dashboardFragment, "dashboard").hide(dashboardFragment);
            }

            if (notificationsFragment == null) {
                notificationsFragment = new NotificationsFragment();
                transaction.add(R.id.nav_host_fragment_activity_main, notificationsFragment, "notifications").hide(notificationsFragment);
            }

            if (myFragment == null) {
                myFragment = new MyFragment();
                transaction.add(R.id.nav_host_fragment_activity_main, myFragment, "my").hide(myFragment);
            }

            // commitAllowingStateLoss allows the commit even after the activity state has been
            // saved, which can happen because this runs from a posted runnable; such a change may
            // then be lost on restore.
            transaction.commitAllowingStateLoss();
            // activeFragment becomes the first visible fragment in the order home, dashboard,
            // notifications, my, which is home when the fragments are new.
            if (homeFragment != null && !homeFragment.isHidden()) {
                activeFragment = homeFragment;
            } else if (dashboardFragment != null && !dashboardFragment.isHidden()) {
                activeFragment = dashboardFragment;
            } else if (notificationsFragment != null && !notificationsFragment.isHidden()) {
                activeFragment = notificationsFragment;
            } else if (myFragment != null && !myFragment.isHidden()) {
                activeFragment = myFragment;
            }

            // 设置底部导航栏的监听器
            navView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Returning true marks the item as selected. An unknown item ID returns false
                    // and leaves the current tab in place.
                    int itemId = item.getItemId();
                    if (itemId == R.id.navigation_home) {
                        switchFragment("home", homeFragment);
                        return true;
                    } else if (itemId == R.id.navigation_dashboard) {
                        switchFragment("dashboard", dashboardFragment);
                        return true;
                    } else if (itemId == R.id.navigation_notifications) {
                        switchFragment("notifications", notificationsFragment);
                        return true;
                    } else if (itemId == R.id.navigation_my) {
                        switchFragment("my", myFragment);
                        return true;
                    }
                    return false;
                }
            });
        });
    }
    /**
     * Hides the current tab and shows the target in one transaction, adding the given fragment
     * under the tag only if the manager has none with that tag. activeFragment must already be
     * set, which initializeUI does, and choosing the current tab again hides and shows it in the
     * same transaction.
     */
    private void switchFragment(String tag, Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(activeFragment);

        Fragment targetFragment = fragmentManager.findFragmentByTag(tag);
        if (targetFragment == null) {
            transaction.add(R.id.nav_host_fragment_activity_main, fragment, tag);
            targetFragment = fragment;
        } else {
            transaction.show(targetFragment);
        }

        transaction.commitAllowingStateLoss();
        activeFragment = targetFragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if startDownload registered the receiver, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (isReceiverRegistered) {
            unregisterReceiver(downloadProgressReceiver);
            isReceiverRegistered = false;
        }
    }
}
