/*
 * Binds AppInfo7 items to rows from item_community_list, showing an icon loaded by Glide, a title,
 * a subtitle, and a badge that is visible only when the item reports unread messages. Row taps are
 * handed to the OnItemClickListener given at construction, which receives the bound item itself.
 */
package com.pritatec.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pritatec.models.AppInfo7;
import com.pritatec.myapplication.R;

import java.util.List;

public class App7Adapter extends RecyclerView.Adapter<App7Adapter.ViewHolder> {

    private List<AppInfo7> itemList;
    /**
     * May be null. In that case row taps are ignored instead of failing.
     */
    private OnItemClickListener listener;

    public App7Adapter(List<AppInfo7> itemList, OnItemClickListener listener) {
        this.itemList = itemList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_community_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppInfo7 itemInfo = itemList.get(position);
        Glide.with(holder.itemView.getContext())
                .load(itemInfo.getIconUrl())
                .into(holder.icon);
        holder.title.setText(itemInfo.getTitle());
        holder.subtitle.setText(itemInfo.getSubtitle());

        // 动态更新角标的可见性
        if (itemInfo.hasUnreadMessages()) {
            // Both branches set the visibility on every bind, so a recycled holder never keeps the
            // badge state of its previous item.
            holder.titleBadge.setVisibility(View.VISIBLE);
        } else {
            holder.titleBadge.setVisibility(View.GONE);
        }

        // The lambda captures this bind's itemInfo, so the listener receives the item currently
        // shown, not a stale one from before the holder was recycled.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(itemInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView titleBadge;
        TextView title;
        TextView subtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            titleBadge = itemView.findViewById(R.id.title_badge);
        }
    }

    /**
     * Implemented by the owner of the list to react to a row tap. It receives the AppInfo7 object
     * from the adapter's list.
     */
    public interface OnItemClickListener {
        void onItemClick(AppInfo7 itemInfo);
    }
}
