/*
 * Downloads one file over HTTP into a fixed subdirectory of external storage, shows its progress
 * in a custom notification, and then hands the file to the system package installer. The
 * constructor registers the instance with FileDownloaderManager under a random notificationId and
 * runs the permission checks. When those checks pass, it builds the notification and starts a
 * background thread that reads the body in chunks, resuming with Range requests after dropped
 * connections. The nested DownloadReceiver turns notification button taps back into calls on the
 * registered instance through that id. Those calls talk to the download thread only through the
 * volatile isPaused and isCancelled flags, and the instance reports state through
 * SharedPreferences entries and broadcasts.
 */
package com.pritatec.myapplication.public_function;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pritatec.myapplication.MainActivity;
import com.pritatec.myapplication.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class FileDownloader {
    /**
     * Static so that the static DownloadReceiver and installApk can log under the same tag.
     */
    private static final String TAG = "下载类";
    /**
     * ACTION_DOWNLOAD_COMPLETED is also sent by updateNotificationFailed, but without
     * EXTRA_FILE_PATH, so a listener can only tell success from failure by whether that extra is
     * present.
     */
    public static final String ACTION_DOWNLOAD_COMPLETED = "com.pritatec.myapplication.ACTION_DOWNLOAD_COMPLETED";
    public static final String ACTION_DOWNLOAD_CANCELLED = "com.pritatec.myapplication.ACTION_DOWNLOAD_CANCELLED";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.pritatec.myapplication.ACTION_DOWNLOAD_PROGRESS";

    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_FILE_PATH = "filePath";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_SPEED = "speed";

    private Context context;
    private String appId;
    private String iconUrl;
    private String fileName;
    private String downloadUrl;
    /**
     * One value serves as the notification id, the FileDownloaderManager key, the request code of
     * every PendingIntent, and the suffix of the SharedPreferences keys.
     */
    private int notificationId;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private NotificationCompat.Builder builder;
    /**
     * Storage, notification and battery-optimization requests all reuse this code, so an Activity
     * result handler cannot tell them apart by code alone.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 101;
    private Handler mainHandler;
    private File downloadedFile;
    /**
     * Written by the download thread at most about once per second and read through getProgress
     * and getSpeed without locking.
     */
    private int progress;
    private long speed;

    /**
     * Per-download keys are the constant plus the id, so notificationId -12345 gives
     * "progress-12345" and "paused-12345" in this preferences file.
     */
    public static final String PREFS_NAME = "FileDownloaderPrefs";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_PAUSED = "paused";

    // 下载状态标志
    private volatile boolean isPaused = false;
    /**
     * Volatile because cancelDownload and pauseResumeDownload run on the receiver's thread while
     * the download thread polls these flags between chunks.
     */
    private volatile boolean isCancelled = false;  // 是否已取消下载

    // 构造FileDownloader
    public FileDownloader(Context context, String appId, String iconUrl, String fileName, String downloadUrl) {
        this.context = context;
        this.appId = appId;
        this.iconUrl = iconUrl;
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        // hashCode folds the random UUID into an int, which may be negative.
        this.notificationId = UUID.randomUUID().hashCode();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Registration happens before any permission check, so the receiver can find this instance
        // as soon as the notification exists.
        FileDownloaderManager.getInstance().addDownloader(this.notificationId, this);
        // On success this call builds the notification and starts the download thread before the
        // constructor returns.
        checkPermissionsAndStartDownload();
    }

    /**
     * Requires a notification that startDownload and every update method then rewrite in place
     * through the shared remoteViews and builder fields.
     */
    private void initNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "download_channel" must match the one passed to the builder below or the
            // notification is not shown on API 26 and later.
            NotificationChannel channel = new NotificationChannel("download_channel", "Download Channel", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_download);
        remoteViews.setTextViewText(R.id.title, fileName + " 正在下载中");
        remoteViews.setProgressBar(R.id.progress_bar, 100, 0, false);
        remoteViews.setTextViewText(R.id.progress_text, "0%");
        remoteViews.setTextViewText(R.id.speed_text, "0 KB/s");

        // 设置暂停/恢复按钮点击事件
        Intent pauseResumeIntent = new Intent(context, DownloadReceiver.class);
        pauseResumeIntent.setAction("PAUSE_RESUME");
        pauseResumeIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // The cancel intent below uses the same request code, but the two stay separate
        // PendingIntents because their actions differ, and FLAG_UPDATE_CURRENT refreshes the
        // extras.
        PendingIntent pauseResumePendingIntent = PendingIntent.getBroadcast(context, notificationId, pauseResumeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.pause_resume_button, pauseResumePendingIntent);

        // 设置取消按钮点击事件
        Intent cancelIntent = new Intent(context, DownloadReceiver.class);
        cancelIntent.setAction("CANCEL_DOWNLOAD");
        cancelIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, notificationId, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.cancel_button, cancelPendingIntent);

        // 设置通知点击事件
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body opens MainActivity in a fresh task, because CLEAR_TASK
        // drops any existing activities of the app.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // 构建通知
        builder = new NotificationCompat.Builder(context, "download_channel")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContent(remoteViews)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        // Posted at once with a blank icon, because the icon fetch below can take as long as the
        // network allows.
        notificationManager.notify(notificationId, builder.build());

        // 异步加载图标
        new Thread(() -> {
            // Runs off the main thread because Android rejects network I/O on the main thread; a
            // null result just leaves the icon unset.
            Bitmap bitmap = getBitmapFromURL(iconUrl);
            if (bitmap != null) {
                remoteViews.setImageViewBitmap(R.id.icon, bitmap);
                notificationManager.notify(notificationId, builder.build());
            }
        }).start();
    }

    /**
     * Returns null instead of throwing for any failure, including a null or malformed URL, an HTTP
     * error or undecodable bytes.
     */
    private Bitmap getBitmapFromURL(String imageUrl) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return bitmap;
    }

    /**
     * Runs the permission checks and then, if none of them returned early, builds the notification
     * and starts the download, in that order.
     */
    private void checkPermissionsAndStartDownload() {
        Log.d(TAG, "检查权限...");
        // From Android 11 the download directory needs all-files access, and when it is missing
        // this only shows the dialog and returns, with no notification and no download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Log.d(TAG, "请求 MANAGE_EXTERNAL_STORAGE 权限...");
                showManageStoragePermissionDialog();
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "请求存储和网络权限...");
                // If the context is not an Activity, nothing can be requested, so execution falls
                // through and starts the download without the permissions.
                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.INTERNET
                    }, PERMISSION_REQUEST_CODE);
                    return;
                }
            }
        }
        // The notification request and battery dialog are asynchronous, so the notification and
        // download below start without waiting for the user's answers.
        checkNotificationPermission();
        checkAndRequestBatteryOptimizationPermission();
        initNotification();  // 生成通知
        startDownload();
    }

    /**
     * Shows the explanation dialog only on API 23 and later, and only when the app is not already
     * exempt from battery optimization.
     */
    private void checkAndRequestBatteryOptimizationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                showBatteryOptimizationPermissionDialog();
            }
        }
    }

    /**
     * Only the positive button goes on to the system settings request; the negative button shows a
     * toast and the download keeps running.
     */
    private void showBatteryOptimizationPermissionDialog() {
        new AlertDialog.Builder(context)
                .setTitle("电池优化权限请求")
                .setMessage("为了确保程序在后台运行时能正常下载，请将电池优化权限设为无限制。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkBatteryOptimizationPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, "电池优化权限被拒绝，下载可能会被中断。", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Checks the exemption again at click time, since it may have been granted while the dialog
     * was open.
     */
    private void checkBatteryOptimizationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // startActivityForResult exists only on Activity, so with any other context this
                // does nothing.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * The positive button casts the context to Activity, so this dialog assumes an Activity
     * context, as AlertDialog itself requires.
     */
    private void showManageStoragePermissionDialog() {
        new AlertDialog.Builder(context)
                .setTitle("权限请求")
                .setMessage("此应用需要访问所有文件的权限用于储存下载的安装包，请授予所有文件访问权限。")
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        ((Activity) context).startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, "权限被拒绝", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Called from the download thread, so the dialog is posted to the main looper, and only while
     * the Activity is not finishing.
     */
    private void showInstallPermissionDialog(File file) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            mainHandler.post(() -> {
                new AlertDialog.Builder(context)
                        .setTitle("权限请求")
                        .setMessage("此应用需要安装未知来源的应用权限，请授予此权限。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                ((Activity) context).startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(context, "安装权限被拒绝", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            });
        } else {
            Log.e("DialogError", "Context is not valid or activity is finishing.");
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
     * check.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            PERMISSION_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Depends on initNotification having set remoteViews, builder and notificationManager, and
     * otherwise throws NullPointerException on the first line.
     */
    public void startDownload() {
        // 初始化进度条为0并显示进度条
        remoteViews.setProgressBar(R.id.progress_bar, 100, 1, false); // 显示进度条
        // Resets the bar and labels so a restarted download begins from a clean display.
        remoteViews.setProgressBar(R.id.progress_bar, 100, 0, false); // 进度设置为0
        remoteViews.setTextViewText(R.id.progress_text, "0%");
        remoteViews.setTextViewText(R.id.speed_text, "0 KB/s");

        notificationManager.notify(notificationId, builder.build());

        // The whole transfer, the retries, completion and failure handling run on this thread,
        // while pause and cancel arrive from outside through the volatile flags.
        new Thread(() -> {
            FileOutputStream fos = null;
            InputStream is = null;
            HttpURLConnection connection = null;

            try {
                Log.d(TAG, "开始下载...");
                URL url = new URL(downloadUrl);
                // The name is appId, a dot, fileName, then the URL's extension, so appId "42",
                // fileName "game" and URL ".../game.apk?v=3" give "42.game.apk".
                downloadedFile = new File(getDownloadDirectory(), appId + '.' + fileName + getFileExtension(downloadUrl));
                // An existing file of the same name is treated as a partial download and resumed
                // from its length.
                long downloadedLength = downloadedFile.exists() ? downloadedFile.length() : 0;

                Log.d(TAG, "计算已下载的长度: " + downloadedLength);
                // Counts attempts in a row that ended without the file growing, and resets on any
                // attempt that added bytes.
                int failures = 0; // 连续没有下载到数据的次数
                // 连接断开时重试
                while (true) {
                    try {
                        Log.d(TAG, "正在建立下载连接并获取下载的文件大小");
                        if (downloadedFile != null && downloadedFile.exists()) {
                            // Read again on every attempt so a retry resumes after the bytes
                            // written before the previous connection broke.
                            downloadedLength = downloadedFile.length(); // 重新计算已下载的字节数
                        }
                        Log.d(TAG, "建立下载字节位置: " + downloadedLength);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);

                        // Asks for the rest of the file, e.g. "bytes=4194304-" when 4 MB are
                        // already on disk.
                        if (downloadedLength > 0) {
                            connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
                        }

                        connection.setRequestMethod("GET");
                        connection.connect();

                        int responseCode = connection.getResponseCode();
                        // Any other status throws RuntimeException, which the inner catch does not
                        // handle, so it goes straight to the outer catch with no retry.
                        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                            throw new RuntimeException("Server responded with code: " + responseCode);
                        }

                        // For a 206 reply the content length covers only the remaining bytes, so
                        // the offset is added; 4 MB on disk plus a 6 MB reply gives 10 MB. With no
                        // length and no offset, fileSize stays -1 and no progress is reported.
                        int fileSize = connection.getContentLength();
                        if (downloadedLength > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            fileSize += downloadedLength;
                        }

                        is = new BufferedInputStream(connection.getInputStream(), 512 * 1024);

                        // 服务器忽略 Range 返回完整文件(200)时从头写入
                        fos = new FileOutputStream(downloadedFile, responseCode == HttpURLConnection.HTTP_PARTIAL);

                        // A read returns at most this many bytes, so the cancel and pause checks
                        // run at least once per 512 KB.
                        byte[] buffer = new byte[512 * 1024];
                        int len;
                        // A 200 reply restarts the count from zero, matching the non-append stream
                        // opened above.
                        long total = responseCode == HttpURLConnection.HTTP_PARTIAL ? downloadedLength : 0;
                        long downloadedBytes = 0;
                        long currentTime = System.currentTimeMillis();

                        while ((len = is.read(buffer)) != -1) {
                            // Cancellation is seen only between reads, so one more blocking read
                            // can happen after cancelDownload sets the flag.
                            if (isCancelled) {  // 检查是否取消下载
                                is.close();
                                downloadedFile.delete();  // 删除未完成的文件
                                notificationManager.cancel(notificationId);  // 移除通知
                                return;  // 终止下载线程
                            }

                            // Waits in 100 ms steps while paused; the chunk already read is kept
                            // and written after resuming, and a cancel during the pause also ends
                            // the wait.
                            while (isPaused && !isCancelled) {
                                Thread.sleep(100); // 暂停下载
                            }

                            total += len;
                            downloadedBytes += len;

                            if (fileSize > 0) {
                                // For example, 5,242,880 bytes of 10,485,760 gives 50.
                                progress = (int) (total * 100 / fileSize);
                                long newTime = System.currentTimeMillis();
                                long timeDiff = newTime - currentTime;

                                // Limits notification updates, preference writes and broadcasts to
                                // about one per second.
                                if (timeDiff > 1000) {
                                    // Dividing before multiplying truncates, so 3,000,000 bytes in
                                    // 1,500 ms gives 2,000,000 B/s, while 1,500 bytes in 1,001 ms
                                    // gives only 1,000 B/s.
                                    speed = (downloadedBytes / timeDiff) * 1000;
                                    updateNotificationProgress(progress, speed);
                                    downloadedBytes = 0;
                                    currentTime = newTime;
                                }
                            }

                            // The write comes after the progress update, so the reported value can
                            // run up to one chunk ahead of the disk.
                            fos.write(buffer, 0, len);
                        }

                        // The stream reached end of file, so the download counts as complete and
                        // the retry loop ends.
                        fos.flush();
                        fos.close();
                        is.close();

                        updateNotificationCompleted(downloadedFile.getAbsolutePath());

                        getFileExtension(downloadUrl);
                        // Hands the finished file to the installer path, which may rename it.
                        checkInstallPermissionAndInstall(downloadedFile);
                        break;

                    } catch (IOException e) {
                        Log.d(TAG, "连接断开: " + e.getMessage());
                        Log.d(TAG, "断开时的下载字节位置: " + downloadedLength);
                        e.printStackTrace();
                        Log.e(TAG, "下载中断: " + e.getMessage());

                        downloadedFile.exists();
                        // A cancel that broke the stream ends the thread without a retry or a
                        // failure notice.
                        if (isCancelled) return; // 已取消，不再重试
                        // 连续5次没有下载到数据时视为下载失败
                        failures = downloadedFile.length() > downloadedLength ? 0 : failures + 1;
                        // Rethrowing sends the error to the outer catch, which deletes the partial
                        // file and shows the failure notice.
                        if (failures >= 5) throw e;

                        // Waits a second before reconnecting; an interrupt here also ends in the
                        // outer catch.
                        Thread.sleep(1000);
                    } finally {
                        // Runs after every attempt, including the return on cancel and the break
                        // on success, so each connection is released before the next one is
                        // opened.
                        try {
                            if (is != null)
                                is.close();
                            if (fos != null)
                                fos.close();
                            if (connection != null)
                                connection.disconnect();
                        } catch (IOException e) {
                            Log.e(TAG, "关闭资源失败: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "下载失败: " + e.getMessage());
                e.printStackTrace();
                if (downloadedFile != null && downloadedFile.exists()) {
                    downloadedFile.delete();
                }
                updateNotificationFailed();
            }
        }).start();

    }

    /**
     * Without install permission the dialog is queued on the main thread, yet installApk is still
     * called at once in both branches.
     */
    private void checkInstallPermissionAndInstall(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstallPackages = context.getPackageManager().canRequestPackageInstalls();
            if (!canInstallPackages) {
                showInstallPermissionDialog(file);
                installApk(context, file);
            } else {
                installApk(context, file);
            }
        } else {
            installApk(context, file);

        }
    }

    /**
     * Returns the directory even when mkdirs fails, and the output stream then fails with an
     * IOException inside the retry loop.
     */
    private File getDownloadDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(), "Mofang");

        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            if (created) {
                Log.d(TAG, "下载目录已创建: " + directory.getAbsolutePath());
            } else {
                Log.e(TAG, "无法创建下载目录: " + directory.getAbsolutePath());
            }
        } else {
            Log.d(TAG, "下载目录已存在: " + directory.getAbsolutePath());
        }

        Log.d(TAG, "获取下载目录: " + directory.getAbsolutePath());
        return directory;
    }

    private String getFileExtension(String url) {
        String filenameWithExtension = url.substring(url.lastIndexOf('/') + 1);
        if (filenameWithExtension.contains("?")) {
            filenameWithExtension = filenameWithExtension.substring(0, filenameWithExtension.indexOf('?'));
        }
        return filenameWithExtension.contains(".") ? filenameWithExtension.substring(filenameWithExtension.lastIndexOf('.')) : "";
    }

    /**
     * Called only from the download thread; it updates the notification, saves progress and the
     * paused flag under this download's keys, and broadcasts the same values.
     */
    private void updateNotificationProgress(int progress, long speed) {
        if (remoteViews == null) return;

        remoteViews.setProgressBar(R.id.progress_bar, 100, progress, false);
        remoteViews.setTextViewText(R.id.progress_text, progress + "%");
        remoteViews.setTextViewText(R.id.speed_text, formatSpeed(speed));

        notificationManager.notify(notificationId, builder.build());

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saves on each throttled update, so a reader of these keys sees values up to about a
        // second old.
        editor.putInt(KEY_PROGRESS + notificationId, progress);
        editor.putBoolean(KEY_PAUSED + notificationId, isPaused);
        editor.apply();

        // 发送广播，通知进度更新
        Intent progressIntent = new Intent(ACTION_DOWNLOAD_PROGRESS);
        progressIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        progressIntent.putExtra(EXTRA_PROGRESS, progress);
        progressIntent.putExtra(EXTRA_SPEED, speed);
        progressIntent.putExtra("appId", appId); // 包含appId

        context.sendBroadcast(progressIntent);
    }

    /**
     * The limits are strict, so exactly 1024 gives "1024 B/s" and 1,572,864 gives "1.50 MB/s";
     * String.format follows the default locale and may print a decimal comma.
     */
    private String formatSpeed(long speed) {
        if (speed > 1024 * 1024) {
            return String.format("%.2f MB/s", speed / (1024.0 * 1024.0));
        } else if (speed > 1024) {
            return String.format("%.2f KB/s", speed / 1024.0);
        } else {
            return speed + " B/s";
        }
    }

    /**
     * Turns the ongoing notification into a dismissible one whose left button installs the file,
     * then clears the saved state and broadcasts the path.
     */
    private void updateNotificationCompleted(String filePath) {
        if (remoteViews == null) return;
        remoteViews.setTextViewText(R.id.title, fileName + " 下载完成");
        remoteViews.setTextViewText(R.id.speed_text, "已下载完成");
        remoteViews.setTextViewText(R.id.progress_text, "😁");
        remoteViews.setProgressBar(R.id.progress_bar, 100, 100, false);

        // The pause/resume button is reused, with a new label and a new intent that asks
        // DownloadReceiver to install the file.
        remoteViews.setTextViewText(R.id.pause_resume_button, "安装");
        PendingIntent installPendingIntent = createInstallPendingIntent(filePath);
        remoteViews.setOnClickPendingIntent(R.id.pause_resume_button, installPendingIntent);

        // 隐藏取消按钮
        remoteViews.setViewVisibility(R.id.cancel_button, View.GONE);

        builder.setOngoing(false); // 允许移除通知
        notificationManager.notify(notificationId, builder.build());

        // 在主线程显示 Toast
        mainHandler.post(() -> Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show());

        // 清除记录的进度
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes this download's keys so that stale progress for the id does not remain.
        editor.remove(KEY_PROGRESS + notificationId);
        editor.remove(KEY_PAUSED + notificationId);
        editor.apply();

        // 发送广播，通知下载完成
        Intent completedIntent = new Intent(ACTION_DOWNLOAD_COMPLETED);
        completedIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        completedIntent.putExtra(EXTRA_FILE_PATH, filePath);
        completedIntent.putExtra("appId", appId);

        // 发送广播
        context.sendBroadcast(completedIntent);
    }

    /**
     * Builds the INSTALL_APK broadcast; it shares notificationId as request code with the pause
     * intent but differs in action, so it is a separate PendingIntent.
     */
    private PendingIntent createInstallPendingIntent(String filePath) {
        Intent installIntent = new Intent(context, DownloadReceiver.class);
        installIntent.setAction("INSTALL_APK");
        installIntent.putExtra(EXTRA_FILE_PATH, filePath);

        // Unlike the other PendingIntents, FLAG_IMMUTABLE is added here only from Android 12,
        // where a mutability flag is required.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(context, notificationId, installIntent, flags);
    }

    // 获取appId
    public String getAppId() {
        return appId;
    }

    // 获取当前进度
    public int getProgress() {
        return progress;
    }

    // 获取当前下载速度
    public long getSpeed() {
        return speed;
    }

    /**
     * The pause button is disabled through RemoteViews.setBoolean, and the cancel button keeps its
     * CANCEL_DOWNLOAD intent, so "close" still reaches cancelDownload while this instance stays
     * registered.
     */
    private void updateNotificationFailed() {
        if (remoteViews == null) return;
        remoteViews.setTextViewText(R.id.title, fileName + " 下载失败");
        remoteViews.setTextViewText(R.id.speed_text, "下载失败");
        remoteViews.setTextViewText(R.id.progress_text, "😣");
        remoteViews.setProgressBar(R.id.progress_bar, 100, 0, false);
        remoteViews.setBoolean(R.id.pause_resume_button, "setEnabled", false);
        remoteViews.setTextViewText(R.id.cancel_button, "关闭");

        builder.setOngoing(false); // 允许移除通知
        notificationManager.notify(notificationId, builder.build());
        mainHandler.post(() -> Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show());

        // 发送广播，通知下载失败
        Intent failedIntent = new Intent(ACTION_DOWNLOAD_COMPLETED);
        failedIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        failedIntent.putExtra("appId", appId);

        // 发送广播
        context.sendBroadcast(failedIntent);
    }

    // 暂停或恢复下载
    public void pauseResumeDownload() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (isPaused) {
            isPaused = false;
            // 恢复下载
            remoteViews.setTextViewText(R.id.pause_resume_button, "⏸️暂停");
            editor.putBoolean(KEY_PAUSED + notificationId, isPaused); // 更新暂停状态
            editor.apply();
        } else {
            isPaused = true;
            // 暂停下载
            remoteViews.setTextViewText(R.id.pause_resume_button, "▶️继续");
            editor.putBoolean(KEY_PAUSED + notificationId, isPaused); // 更新暂停状态
            editor.apply();
        }

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Sets the flag first so the download thread stops at its next check, then deletes the file,
     * unregisters the id and removes the notification.
     */
    public void cancelDownload() {
        isCancelled = true; // 设置取消标志
        if (downloadedFile != null && downloadedFile.exists()) {
            boolean deleted = downloadedFile.delete();
            if (deleted) {
                Log.d(TAG, "未完成的下载文件已删除: " + downloadedFile.getAbsolutePath());
            } else {
                Log.e(TAG, "未能删除未完成的下载文件: " + downloadedFile.getAbsolutePath());
            }
        }
        // After this, later button broadcasts for this id find no downloader and are ignored.
        FileDownloaderManager.getInstance().removeDownloader(notificationId);

        remoteViews.setTextViewText(R.id.title, fileName + " 下载已取消");
        remoteViews.setViewVisibility(R.id.cancel_button, View.GONE);

        builder.setOngoing(false); // 允许移除通知
        notificationManager.notify(notificationId, builder.build());
        // Removes the notification right after the update, so the "cancelled" title is not left on
        // screen.
        notificationManager.cancel(notificationId); // 取消通知

        // 清除记录的进度
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_PROGRESS + notificationId);
        editor.remove(KEY_PAUSED + notificationId);
        editor.apply();

        // 发送广播，通知下载取消
        Intent cancelledIntent = new Intent(ACTION_DOWNLOAD_CANCELLED);
        cancelledIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        cancelledIntent.putExtra("appId", appId);

        // 发送广播
        context.sendBroadcast(cancelledIntent);
    }

    /**
     * Receives the explicit broadcasts built in initNotification and createInstallPendingIntent
     * and routes them by action.
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 stands for a missing id; INSTALL_APK intents carry no id and are handled first,
            // without needing one.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            String action = intent.getAction();

            if ("INSTALL_APK".equals(action)) {
                String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
                if (filePath != null && !filePath.isEmpty()) {
                    File file = new File(filePath);
                    // Only files whose canonical path lies under the download directory are
                    // installed, because canonical resolution removes ".." parts and follows
                    // symlinks before the prefix test.
                    if (!isInDownloadDirectory(file)) {
                        Log.e(TAG, "文件路径无效: " + filePath);
                    } else if (file.exists()) {
                        installApk(context, file);
                    } else {
                        Log.e(TAG, "文件不存在: " + filePath);
                    }
                } else {
                    Log.e(TAG, "文件路径无效: " + filePath);
                }
            } else if ("PAUSE_RESUME".equals(action) && notificationId != -1) {
                // The lookup returns null once the download was cancelled and unregistered, and
                // the tap is then ignored.
                FileDownloader downloader = FileDownloaderManager.getInstance().getDownloader(notificationId);
                if (downloader != null) {
                    downloader.pauseResumeDownload();
                }
            } else if ("CANCEL_DOWNLOAD".equals(action) && notificationId != -1) {
                FileDownloader downloader = FileDownloaderManager.getInstance().getDownloader(notificationId);
                if (downloader != null) {
                    downloader.cancelDownload();
                }
            } else if (notificationId != -1) {
                // 可能是其他通知点击事件
                if (action.equals(ACTION_DOWNLOAD_COMPLETED)
                        || action.equals(ACTION_DOWNLOAD_CANCELLED)
                        || action.equals(ACTION_DOWNLOAD_PROGRESS)) {
                    // 启动应用到前台
                    if (!isAppInForeground(context)) {
                        // Reached only for the three download action names carrying an id, and
                        // only when no foreground process of this package is found.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        if (launchIntent != null) {
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(launchIntent);
                        }
                    }
                }
            }
        }

        /**
         * Checks against the same directory as getDownloadDirectory; the trailing separator keeps
         * a sibling directory whose name only starts the same way from matching.
         */
        private static boolean isInDownloadDirectory(File file) {
            try {
                String base = new File(Environment.getExternalStorageDirectory(), "Mofang").getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Matches a foreground process whose name equals the package name, which is the app's
         * default process.
         */
        private boolean isAppInForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }

            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Checks that the file parses as an APK, gives it an .apk name if needed, and starts the
     * system installer; any exception is logged and swallowed.
     */
    public static void installApk(Context context, File file) {
        try {
            // 获取 APK 文件的包信息
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo == null || packageInfo.packageName == null) {
                Log.e(TAG, "文件不是标准的APK文件，无法解析包名");
                return;
            }

            // 尝试重命名文件为 .apk
            File apkFile = new File(file.getParent(), file.getName().replaceAll("\\.\\w+$", ".apk"));
            if (!file.getName().endsWith(".apk")) {
                if (apkFile.exists() && !apkFile.delete()) {
                    Log.e(TAG, "无法删除已经存在的文件: " + apkFile.getAbsolutePath());
                    return;
                }
                boolean renamed = file.renameTo(apkFile);
                if (!renamed) {
                    Log.e(TAG, "文件重命名失败");
                    return;
                }
                Log.d(TAG, "文件重命名为: " + apkFile.getAbsolutePath());
                // Later steps must use the renamed file, because the old path no longer exists
                // after renameTo.
                file = apkFile;
            }

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                fileUri = Uri.fromFile(file);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");

            context.startActivity(installIntent);

        } catch (Exception e) {
            Log.e(TAG, "安装失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
