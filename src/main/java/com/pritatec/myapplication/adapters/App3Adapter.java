/*
 * Feeds a list of strings to a RecyclerView, one chip per string. setCustomDataList replaces the
 * data and asks for a full redraw. onCreateViewHolder inflates app_info_list1, and
 * onBindViewHolder writes the string at each position into that row's tagText.
 */
package com.pritatec.myapplication.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pritatec.myapplication.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of tag chips on the app details screen. It keeps its own copy of the list, so the caller
 * may pass the same list again after each change.
 */
public class App3Adapter extends RecyclerView.Adapter<App3Adapter.ViewHolder> {
    private Context context;
    private List<String> customDataList = new ArrayList<>();

    public App3Adapter(Context context) {
        this.context = context;
    }

    // 设置标签数据并刷新
    public void setCustomDataList(List<String> list) {
        // Because of the copy, later edits to the caller's list do not reach getItemCount until
        // this is called again; a null list throws here.
        customDataList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    // 清空标签数据
    public void clearCustomDataList() {
        // Only the adapter's private copy is cleared, never a list the caller passed in.
        customDataList.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_info_list1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position stays in range because getItemCount reports the size of this same list.
        holder.tagText.setText(customDataList.get(position));
    }

    @Override
    public int getItemCount() {
        return customDataList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // app_info_list1 must contain a view with id tagText, otherwise tagText is null and
            // setText fails during binding.
            tagText = itemView.findViewById(R.id.tagText);
        }
    }
}
