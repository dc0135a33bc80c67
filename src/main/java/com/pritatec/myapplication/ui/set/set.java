/*
 * Settings screen that stores two switches in PrefsStorage as the strings "true" and "false",
 * shows the size of the app cache directory and can empty it, and opens the about screen. onCreate
 * restores the switch states before attaching their listeners, so restoring them does not write
 * the preferences back or show toasts. Cache size comes from a recursive walk of the cache
 * directory, formatted with 1024-based units.
 */
package com.pritatec.myapplication.ui.set;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.about.about;

import java.io.File;

public class set extends AppCompatActivity {

    private Switch switchDeletePackage;
    private Switch switchAutoUpdate;
    private LinearLayout clearCache;
    private TextView clearCacheText;
    private LinearLayout checkNewVersion;
    private LinearLayout feedback;
    private LinearLayout about;

    private PrefsStorage prefsStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_set);
        prefsStorage = new PrefsStorage(this);

        // 初始化组件
        switchDeletePackage = findViewById(R.id.switch_delete_package);
        switchAutoUpdate = findViewById(R.id.switch_auto_update);
        clearCache = findViewById(R.id.clear_cache);
        clearCacheText = findViewById(R.id.clear_cache_text);
        checkNewVersion = findViewById(R.id.check_new_version);
        feedback = findViewById(R.id.feedback);
        about = findViewById(R.id.about);

        // 加载开关状态
        switchDeletePackage.setChecked("true".equals(prefsStorage.getString("delete_package", "false")));
        switchAutoUpdate.setChecked("true".equals(prefsStorage.getString("auto_update", "false")));

        // Measured once when the screen opens, not refreshed while it stays open.
        String cacheSize = getCacheSize(getCacheDir());
        clearCacheText.setText("清理缓存 (" + cacheSize + ")");
        // 设置开关监听器
        switchDeletePackage.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefsStorage.putString("delete_package", isChecked ? "true" : "false");
            if (isChecked) {
                Toast.makeText(this , "安装完成后删除安装包已开启", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this , "安装完成后删除安装包已关闭", Toast.LENGTH_SHORT).show();
            }
        });

        switchAutoUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefsStorage.putString("auto_update", isChecked ? "true" : "false");
            if (isChecked) {
                Toast.makeText(this , "已经不再提示新版本", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this , "有新版本将会提醒您", Toast.LENGTH_SHORT).show();
            }
        });

        // 清理缓存
        clearCache.setOnClickListener(view -> {
            clearApplicationCache();
            // The label is set straight to zero instead of measuring the directory again.
            clearCacheText.setText("清理缓存 (0 B)");
            Toast.makeText(this , "缓存已清理", Toast.LENGTH_SHORT).show();
        });

        // 检查新版本
        checkNewVersion.setOnClickListener(view -> {
            Toast.makeText(this , "此功能等待实现", Toast.LENGTH_SHORT).show();
        });

        // 反馈
        feedback.setOnClickListener(view -> {
            Toast.makeText(this , "此功能等待实现", Toast.LENGTH_SHORT).show();
        });

        // 关于
        about.setOnClickListener(view -> {
            Intent intent = new Intent(this , about.class);
            startActivity(intent);
        });

    }

    /**
     * Exceptions during deletion are caught and printed, so the click handler still updates the
     * label and shows its toast.
     */
    private void clearApplicationCache() {
        try {
            File dir = getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, because File.delete removes only empty directories; it stops at the
     * first child that fails and returns false, leaving later siblings in place. The directory
     * passed in is itself deleted at the end.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete(); // 删除目录本身
    }


    /**
     * If the walk throws, size stays 0 and the result is "0.00 B".
     */
    private String getCacheSize(File dir) {
        long size = 0;
        try {
            size = getDirSize(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatSize(size);
    }

    /**
     * Sums file lengths recursively; directories add nothing of their own, and a path that is
     * neither a file nor a directory counts as 0.
     */
    private long getDirSize(File dir) {
        long size = 0;
        if (dir != null && dir.isDirectory()) {
            for (String child : dir.list()) {
                size += getDirSize(new File(dir, child));
            }
        } else if (dir != null && dir.isFile()) {
            size += dir.length();
        }
        return size;
    }

    private String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double readableSize = size;
        int unitIndex = 0;

        // The strict comparison keeps exactly 1024 bytes as "1024.00 B", while 1536 becomes 1.5
        // and prints "1.50 KB"; division stops at TB however large the size.
        while (readableSize > 1024 && unitIndex < units.length - 1) {
            readableSize /= 1024;
            unitIndex++;
        }

        return String.format("%.2f %s", readableSize, units[unitIndex]);
    }
}
