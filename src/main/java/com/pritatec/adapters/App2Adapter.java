/*
 * Binds a list of AppInfo2 items to rows inflated from home_list2: Glide loads a large image and
 * an icon, and three text views are filled. Tapping the install button or the row opens
 * AppInfoActivity with the same three param extras. The only difference is the "install" extra,
 * "true" for the button and "false" for the row. The adapter works on the caller's list in place,
 * and addItems, removeItem and clear each send the matching RecyclerView notification so the views
 * stay in step with the list.
 */
package com.pritatec.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pritatec.models.AppInfo2;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.ui.appinfo.AppInfoActivity;

import java.util.List;

public class App2Adapter extends RecyclerView.Adapter<App2Adapter.AppViewHolder> {

    /**
     * This is the caller's list object itself, not a copy, so addItems, removeItem and clear
     * change it for the caller as well. Changes made elsewhere are not shown until some notify
     * call is made.
     */
    private List<AppInfo2> appList;

    public App2Adapter(List<AppInfo2> appList) {
        this.appList = appList;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 使用自定义的布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list2, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // The position comes from RecyclerView and lies in 0 to getItemCount()-1, so the list must
        // not be changed without a matching notify call.
        AppInfo2 appInfo = appList.get(position);
        // 使用 Glide 从 URL 加载图片
        Glide.with(holder.itemView.getContext())
                .load(appInfo.getLargeImageUrl()) // 获取 URL
                .into(holder.imageView); // 设置大图

        // Calling into() on a recycled holder's ImageView replaces the Glide request from its
        // previous item, so a late image from an old row does not show up here.
        Glide.with(holder.itemView.getContext())
                .load(appInfo.getIconUrl()) // 获取 URL
                .into(holder.iconView); // 设置小图标

        holder.titleTextView.setText(appInfo.getName()); // 设置应用标题文本
        holder.descriptionTextView.setText(appInfo.getDescription()); // 设置应用描述
        holder.subtitleTextView.setText(appInfo.getappinfo()); // 设置应用副标题

        // 设置Button的点击事件，用于安装
        holder.appInstall.setOnClickListener(v -> {
            // Listeners are set again on every bind and capture this bind's appInfo, so a recycled
            // holder launches the item it now shows, not the one it showed before.
            Context context = v.getContext();
            Intent intent = new Intent(context, AppInfoActivity.class);
            intent.putExtra("getParam1", appInfo.getParam1());
            intent.putExtra("getParam2", appInfo.getParam2());
            intent.putExtra("getParam3", appInfo.getParam3());
            // The flag is sent as a String, not a boolean, so the receiving activity has to read
            // it as a string extra.
            intent.putExtra("install", "true"); // 传递"install"字段并设置为"true"
            context.startActivity(intent);
        });

        // 设置整个项目的点击事件，排除Button的点击
        holder.itemView.setOnClickListener(v -> {
            // The button is a clickable child that consumes its own taps, so this row listener
            // only fires for taps outside the button.
            Context context = v.getContext();
            Intent intent = new Intent(context, AppInfoActivity.class);
            intent.putExtra("getParam1", appInfo.getParam1());
            intent.putExtra("getParam2", appInfo.getParam2());
            intent.putExtra("getParam3", appInfo.getParam3());
            intent.putExtra("install", "false"); // 传递"install"字段并设置为"false"
            context.startActivity(intent);
        });

    }


    @Override
    public int getItemCount() {
        // This count must match the list at the moment of each notify call, because RecyclerView
        // checks the notified ranges against it.
        return appList.size();
    }

    public void addItems(List<AppInfo2> newAppList) {
        // 计算原始列表的大小
        int initialSize = appList.size();
        // 将新数据添加到原始列表中
        appList.addAll(newAppList);
        // 通知RecyclerView数据已插入
        notifyItemRangeInserted(initialSize, newAppList.size());
    }

    /**
     * Looks up the row's views once when it is inflated, so binding does not call findViewById
     * again.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView; // 大图视图
        ImageView iconView; // 小图标视图
        TextView titleTextView; // 应用标题文本
        TextView descriptionTextView; // 应用描述文本
        TextView subtitleTextView; // 应用副标题文本
        Button appInstall;

        public AppViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView); // 获取大图视图
            iconView = itemView.findViewById(R.id.imageView2); // 获取小图标视图
            titleTextView = itemView.findViewById(R.id.app_name); // 获取应用标题文本视图
            descriptionTextView = itemView.findViewById(R.id.app_description); // 获取应用描述文本视图
            subtitleTextView = itemView.findViewById(R.id.app_info); // 获取应用副标题文本视图
            appInstall=itemView.findViewById(R.id.app_install);
        }
    }

    public void removeItem(int position) {
        // Out-of-range positions, including negative ones, are ignored without any notification.
        if (position >= 0 && position < appList.size()) {
            appList.remove(position);
            notifyItemRemoved(position); // 通知Adapter删除了一个项目
            // Adapter会自动更新列表视图，无需调用notifyDataSetChanged
        }
    }

    // 该方法用于清空数据列表
    public void clear() {
        // The size is taken before clearing so the removal range covers every old row. For
        // example, 7 items gives notifyItemRangeRemoved(0, 7), and an empty list gives (0, 0).
        int size = appList.size();
        appList.clear();
        notifyItemRangeRemoved(0, size); // 通知Adapter所有项目已移除
    }


}
