package com.pritatec.myapplication.public_function;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One modal loading indicator at a time, owned by the activity that showed it. Calls may come from
 * any thread; the work is posted to that activity's UI thread.
 */
public class ProgressUtil {

    private static ProgressDialog dialog;

    // show 为 true 显示加载框, false 隐藏; activity 为空时什么也不做
    public static void loading(final Activity activity, final boolean show) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    show(activity);
                } else {
                    hide(activity);
                }
            }
        });
    }

    private static void show(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (dialog != null) {
            // 已经在这个页面显示时不重复显示
            if (dialog.getOwnerActivity() == activity && dialog.isShowing()) {
                return;
            }
            dismiss();
        }
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        dialog = progressDialog;
    }

    private static void hide(Activity activity) {
        // 只关闭这个页面自己显示的加载框
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            dismiss();
        }
    }

    private static void dismiss() {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // 页面已销毁, 窗口已不存在
            e.printStackTrace();
        }
        dialog = null;
    }
}
