/*
 * Asks PackageManager for this package's version name. A lookup failure and a missing name both
 * give an empty string instead of null.
 */
package com.pritatec.myapplication.public_function;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads this app's own package information.
 */
public class getpack {

    // 获取当前应用的版本名; 读取失败时返回空字符串
    public static String getAppVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when none is declared. Callers append the result to request
            // URLs, where null would become the text "null".
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
