/*
 * Shows the about screen: it inflates the window_about layout, closes the activity when the back
 * button is tapped, and fills the version label from the installed package's versionName.
 */
package com.pritatec.myapplication.ui.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pritatec.myapplication.R;

public class about extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_about);

        // 设置返回按钮点击事件
        findViewById(R.id.button_back).setOnClickListener(v -> finish());

        // 设置版本号
        setAppVersion();
    }

    private void setAppVersion() {
        TextView appVersion = findViewById(R.id.app_version);
        try {
            PackageManager packageManager = getPackageManager();
            // Flag 0 asks PackageManager only for the basic info of this app's own package; if the
            // lookup throws NameNotFoundException, the label shows the unknown-version text
            // instead of staying unset.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            appVersion.setText("版本: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion.setText("版本: 未知");
        }
    }
}
