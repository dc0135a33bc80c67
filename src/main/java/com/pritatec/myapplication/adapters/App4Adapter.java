/*
 * Shows a horizontal list of screenshots: setAppInfoList replaces the private list and redraws,
 * onCreateViewHolder inflates app_info_list2, and onBindViewHolder passes each entry's image URL
 * to Glide for the row's ImageView. Clearing empties only the adapter's copy.
 */
package com.pritatec.myapplication.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.models.AppInfo4;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of screenshots on the app details screen, loaded with Glide. It keeps its own copy of
 * the list, so the caller may pass the same list again after each change.
 */
public class App4Adapter extends RecyclerView.Adapter<App4Adapter.ViewHolder> {
    private Context context;
    private List<AppInfo4> appInfoList = new ArrayList<>();

    public App4Adapter(Context context) {
        this.context = context;
    }

    // 设置截图数据并刷新
    public void setAppInfoList(List<AppInfo4> list) {
        // After the copy, changes to the caller's list stay invisible until the next call; passing
        // null throws.
        appInfoList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    // 清空截图数据
    public void clearAppInfoList() {
        // Clears the internal copy only; the list last passed in is untouched.
        appInfoList.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_info_list2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide cancels any earlier request on a recycled ImageView before it starts this one, so
        // fast scrolling does not leave another row's screenshot in view.
        Glide.with(context)
                .load(appInfoList.get(position).getImageUrl())
                .into(holder.screenshotImageView);
    }

    @Override
    public int getItemCount() {
        return appInfoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView screenshotImageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // app_info_list2 must define screenshotImageView, or every bind fails on a null view.
            screenshotImageView = itemView.findViewById(R.id.screenshotImageView);
        }
    }
}
