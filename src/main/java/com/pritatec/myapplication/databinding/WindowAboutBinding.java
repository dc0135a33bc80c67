/*
 * Holds the window_about view tree: a ConstraintLayout root with four text views (app name,
 * version, developer info, title) and a back button. Both inflate overloads create the tree and
 * pass it to bind; bind fetches the five children by id in a fixed order and calls the private
 * constructor only when all are found. Callers then use the public final fields directly; the
 * class keeps no other state.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

// 视图绑定类，用于将 window_about 布局文件与代码关联
public final class WindowAboutBinding implements ViewBinding {

    // 根视图，即整个布局的容器
    @NonNull
    private final ConstraintLayout rootView;

    // 显示应用程序名称
    @NonNull
    public final TextView appName;

    // 显示应用程序版本号
    @NonNull
    public final TextView appVersion;

    // 返回按钮
    @NonNull
    public final Button buttonBack;

    // 显示开发者信息
    @NonNull
    public final TextView developerInfo;

    // 关于页面的标题
    @NonNull
    public final TextView titleAbout;

    // 构造函数，初始化所有绑定的视图
    private WindowAboutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appName,
            @NonNull TextView appVersion, @NonNull Button buttonBack, @NonNull TextView developerInfo,
            @NonNull TextView titleAbout) {
        this.rootView = rootView;
        this.appName = appName;
        this.appVersion = appVersion;
        this.buttonBack = buttonBack;
        this.developerInfo = developerInfo;
        this.titleAbout = titleAbout;
    }

    // 返回根视图，外部可以通过此方法获取视图根节点
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    // 提供一种便捷方式来填充布局（不附加到父布局）
    @NonNull
    public static WindowAboutBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflated root gets no layout params, so whoever adds it to a
        // container supplies them.
        return inflate(inflater, null, false);
    }

    // 提供一种便捷方式来填充布局（可选择是否附加到父布局）
    @NonNull
    public static WindowAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is given only so that layout params are derived from it; attach stays false
        // so the layout root is returned for bind.
        View root = inflater.inflate(R.layout.window_about, parent, false);
        if (attachToParent) {
            // This path requires a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    // 将视图绑定到视图根节点
    @NonNull
    public static WindowAboutBinding bind(@NonNull View rootView) {
        // 按照ID绑定视图
        int id;
        // id is assigned before each lookup, so breaking out leaves it holding the id of the first
        // view that was not found; later views are not checked.
        missingId: {
            // 绑定 appName
            id = R.id.app_name;
            // ViewBindings.findChildViewById searches beneath rootView, so the root's own id is
            // never matched here.
            TextView appName = ViewBindings.findChildViewById(rootView, id);
            if (appName == null) {
                break missingId;
            }

            // 绑定 appVersion
            id = R.id.app_version;
            TextView appVersion = ViewBindings.findChildViewById(rootView, id);
            if (appVersion == null) {
                break missingId;
            }

            // 绑定 buttonBack
            id = R.id.button_back;
            Button buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            // 绑定 developerInfo
            id = R.id.developer_info;
            TextView developerInfo = ViewBindings.findChildViewById(rootView, id);
            if (developerInfo == null) {
                break missingId;
            }

            // 绑定 titleAbout
            id = R.id.title_about;
            // titleAbout is the last check; passing it means every constructor argument is
            // non-null.
            TextView titleAbout = ViewBindings.findChildViewById(rootView, id);
            if (titleAbout == null) {
                break missingId;
            }

            // 创建并返回绑定对象
            return new WindowAboutBinding((ConstraintLayout) rootView, appName, appVersion, buttonBack,
                    developerInfo, titleAbout);
        }

        // 如果某个ID未找到，抛出异常
        String missingId = rootView.getResources().getResourceName(id);
        // For example, if app_name and app_version exist but button_back does not, id stays
        // R.id.button_back and the message ends with that entry's package:type/name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
