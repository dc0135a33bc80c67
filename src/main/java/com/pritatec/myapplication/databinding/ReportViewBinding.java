/*
 * Binds the report_view layout: a ConstraintLayout root holding an app icon, an app name label,
 * two editable fields for contact and details, a report button and a report type spinner. Either
 * inflate builds the view tree and passes it to bind; bind looks up all six children by id in a
 * fixed order and only then calls the private constructor. Because the fields are public and
 * final, callers read the views directly after a single bind, and no other state is shared.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

// 视图绑定类，用于将 report_view 布局文件与代码关联
public final class ReportViewBinding implements ViewBinding {

    // 根视图，即整个布局的容器
    @NonNull
    private final ConstraintLayout rootView;

    // 应用图标
    @NonNull
    public final ImageView appIcon;

    // 应用名称报告
    @NonNull
    public final TextView appNameReport;

    // 联系方式
    @NonNull
    public final EditText contactInfo;

    // 详情描述
    @NonNull
    public final EditText detailDescription;

    // 报告按钮
    @NonNull
    public final Button reportButton;

    // 报告类型选择器
    @NonNull
    public final Spinner reportTypeSpinner;

    // 构造函数，初始化所有绑定的视图
    private ReportViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView appIcon,
            @NonNull TextView appNameReport, @NonNull EditText contactInfo, @NonNull EditText detailDescription,
            @NonNull Button reportButton, @NonNull Spinner reportTypeSpinner) {
        this.rootView = rootView;
        this.appIcon = appIcon;
        this.appNameReport = appNameReport;
        this.contactInfo = contactInfo;
        this.detailDescription = detailDescription;
        this.reportButton = reportButton;
        this.reportTypeSpinner = reportTypeSpinner;
    }

    // 返回根视图，外部可以通过此方法获取视图根节点
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    // 提供一种便捷方式来填充布局（不附加到父布局）
    @NonNull
    public static ReportViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater makes no layout params for the root, so a caller who
        // adds the view later must supply them.
        return inflate(inflater, null, false);
    }

    // 提供一种便捷方式来填充布局（可选择是否附加到父布局）
    @NonNull
    public static ReportViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so that layout params come from it; attach stays false so the
        // call returns the layout root rather than the parent.
        View root = inflater.inflate(R.layout.report_view, parent, false);
        if (attachToParent) {
            // Attaching by hand here means attachToParent true is only valid with a non-null
            // parent.
            parent.addView(root);
        }
        return bind(root);
    }

    // 将视图绑定到视图根节点
    @NonNull
    public static ReportViewBinding bind(@NonNull View rootView) {
        // 按照ID绑定视图
        int id;
        // id is set before each search, so breaking out leaves it holding the id of the first
        // missing view; checking stops there.
        missingId: {
            // 绑定 appIcon
            id = R.id.app_icon;
            // The search runs through the children beneath rootView, so an id placed on the root
            // itself would not be found.
            ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
            if (appIcon == null) {
                break missingId;
            }

            // 绑定 appNameReport
            id = R.id.app_name_report;
            TextView appNameReport = ViewBindings.findChildViewById(rootView, id);
            if (appNameReport == null) {
                break missingId;
            }

            // 绑定 contactInfo
            id = R.id.contact_info;
            EditText contactInfo = ViewBindings.findChildViewById(rootView, id);
            if (contactInfo == null) {
                break missingId;
            }

            // 绑定 detailDescription
            id = R.id.detail_description;
            EditText detailDescription = ViewBindings.findChildViewById(rootView, id);
            if (detailDescription == null) {
                break missingId;
            }

            // 绑定 reportButton
            id = R.id.report_button;
            Button reportButton = ViewBindings.findChildViewById(rootView, id);
            if (reportButton == null) {
                break missingId;
            }

            // 绑定 reportTypeSpinner
            id = R.id.report_type_spinner;
            // The spinner is the last required view; once it is found, every field for the
            // constructor is non-null.
            Spinner reportTypeSpinner = ViewBindings.findChildViewById(rootView, id);
            if (reportTypeSpinner == null) {
                break missingId;
            }

            // 创建并返回绑定对象
            return new ReportViewBinding((ConstraintLayout) rootView, appIcon, appNameReport, contactInfo,
                    detailDescription, reportButton, reportTypeSpinner);
        }
        // For example, if the first four views exist but report_button does not, id still equals
        // R.id.report_button and its full resource name is put in the message.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException rather than returning a partly
        // filled holder.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
