/*
 * Shows the image URL of each AppInfo6 item in rows inflated from my_list1, loading each image
 * with Glide into the row's single ImageView. The context passed to the constructor is used both
 * for inflation and for the Glide requests.
 */
package com.pritatec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pritatec.models.AppInfo6;
import com.pritatec.myapplication.R;

import java.util.List;

public class App6Adapter extends RecyclerView.Adapter<App6Adapter.ViewHolder> {
    public App6Adapter(Context context, List<AppInfo6> appInfoList) {
        // This context is used in place of parent.getContext() for inflating rows and for Glide,
        // so it should be the one hosting the RecyclerView.
        this.context = context;
        this.appInfoList = appInfoList;
    }

    private Context context;
    private List<AppInfo6> appInfoList;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_list1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppInfo6 appInfo = appInfoList.get(position);
        // Glide.with(context) ties the request's lifecycle to the constructor's context rather
        // than to the row view. Calling into() on a recycled ImageView replaces its previous
        // request.
        Glide.with(context)
                .load(appInfo.getImageUrl())
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        // The count comes from the stored list reference, and the adapter has no notify methods of
        // its own for changes to that list.
        return appInfoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }
}
