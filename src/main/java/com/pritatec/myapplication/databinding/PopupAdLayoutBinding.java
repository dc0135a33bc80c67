/*
 * Holds the popup_ad_layout view tree: its ConstraintLayout root plus a button, a text label, an
 * image and a LinearLayout container. Callers either inflate the layout, which passes the new tree
 * to bind, or hand an already inflated root straight to bind. bind finds all four children by id
 * before the private constructor runs, so a holder is never built with a missing view. The fields
 * are final and public, and no other state is kept.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

// 视图绑定类，用于将 popup_ad_layout 布局文件与代码关联
public final class PopupAdLayoutBinding implements ViewBinding {

    // 根视图，即整个布局的容器
    @NonNull
    private final ConstraintLayout rootView;

    // 关闭按钮
    @NonNull
    public final Button closeButton;

    // 显示文本标签
    @NonNull
    public final TextView labelText;

    // 显示弹出广告图像
    @NonNull
    public final ImageView popupAdImageView;

    // 弹出层的布局容器
    @NonNull
    public final LinearLayout popupLayout;

    // 构造函数，初始化所有绑定的视图
    private PopupAdLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull Button closeButton,
            @NonNull TextView labelText, @NonNull ImageView popupAdImageView, @NonNull LinearLayout popupLayout) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.labelText = labelText;
        this.popupAdImageView = popupAdImageView;
        this.popupLayout = popupLayout;
    }

    // 返回根视图，外部可以通过此方法获取视图根节点
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    // 提供一种便捷方式来填充布局（不附加到父布局）
    @NonNull
    public static PopupAdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    // 提供一种便捷方式来填充布局（可选择是否附加到父布局）
    @NonNull
    public static PopupAdLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Giving the parent while keeping attach false makes the inflater create layout params
        // from the parent but return the layout root, which bind needs.
        View root = inflater.inflate(R.layout.popup_ad_layout, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, because the view is added here by
            // hand.
            parent.addView(root);
        }
        return bind(root);
    }

    // 将视图绑定到视图根节点
    @NonNull
    public static PopupAdLayoutBinding bind(@NonNull View rootView) {
        // 按照ID绑定视图
        int id;
        // Each step stores its id before searching, so a break leaves id naming the first view not
        // found and skips the later lookups.
        missingId: {
            // 绑定 closeButton
            id = R.id.closeButton;
            // ViewBindings.findChildViewById searches the views beneath rootView, not rootView
            // itself.
            Button closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            // 绑定 labelText
            id = R.id.labelText;
            TextView labelText = ViewBindings.findChildViewById(rootView, id);
            if (labelText == null) {
                break missingId;
            }

            // 绑定 popupAdImageView
            id = R.id.popupAdImageView;
            ImageView popupAdImageView = ViewBindings.findChildViewById(rootView, id);
            if (popupAdImageView == null) {
                break missingId;
            }

            // 绑定 popupLayout
            id = R.id.popupLayout;
            LinearLayout popupLayout = ViewBindings.findChildViewById(rootView, id);
            if (popupLayout == null) {
                break missingId;
            }

            // 创建并返回绑定对象
            return new PopupAdLayoutBinding((ConstraintLayout) rootView, closeButton, labelText, popupAdImageView,
                    popupLayout);
        }
        // getResourceName gives the package:type/name form of the id. For example, if closeButton
        // is found but labelText is not, id still holds R.id.labelText and the message names that
        // entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
