/*
 * Wraps the inflated pop_dialog layout in a holder that exposes only its LinearLayout root. Both
 * inflate overloads end in bind, which looks up no child views and only checks for null and casts
 * the root.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pritatec.myapplication.R;

// 视图绑定类，用于将 pop_dialog 布局文件与代码关联
public final class PopDialogBinding implements ViewBinding {

    // 根视图，即整个布局的容器
    @NonNull
    private final LinearLayout rootView;

    // 构造函数，初始化根视图
    private PopDialogBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    // 返回根视图，外部可以通过此方法获取视图根节点
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    // 提供一种便捷方式来填充布局（不附加到父布局）
    @NonNull
    public static PopDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    // 提供一种便捷方式来填充布局（可选择是否附加到父布局）
    @NonNull
    public static PopDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing the parent with attach set to false lets the inflater build layout params from
        // the parent, yet still returns the layout's own root instead of the parent.
        View root = inflater.inflate(R.layout.pop_dialog, parent, false);
        if (attachToParent) {
            // With attachToParent true the parent must not be null; the root is added here by hand
            // after inflation.
            parent.addView(root);
        }
        return bind(root);
    }

    // 将视图绑定到视图根节点
    @NonNull
    public static PopDialogBinding bind(@NonNull View rootView) {
        // 根布局不需要查找子视图，直接返回绑定对象
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a LinearLayout fails here with a ClassCastException.
        return new PopDialogBinding((LinearLayout) rootView);
    }
}
