/*
 * A BaseAdapter for a list of Appinfo8.Comment entries, with each row inflated from comment_list1.
 * getView reuses convertView when it is given one and keeps the row's view references in a
 * ViewHolder stored in the view's tag. The avatar is loaded with Picasso using applogo as both the
 * placeholder and the error image, and the rating is shown as the first N of five star views.
 * clear and addAll change the caller's list in place and then refresh the whole list.
 */
package com.pritatec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatec.models.Appinfo8;
import com.pritatec.myapplication.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class App8Adapter extends BaseAdapter {

    private Context context;
    private List<Appinfo8.Comment> comments;

    public App8Adapter(Context context, List<Appinfo8.Comment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are added or removed and are not
        // stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates a row and looks up its views only when there is no recycled view. After that,
        // the tag carries the holder so later calls skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_list1, parent, false);

            holder = new ViewHolder();
            holder.userAvatar = convertView.findViewById(R.id.comment_avatar);
            holder.userName = convertView.findViewById(R.id.comment_username);
            holder.commentTime = convertView.findViewById(R.id.comment_time);
            holder.commentText = convertView.findViewById(R.id.comment_content);
            holder.commentRatingStars = new ImageView[]{
                    convertView.findViewById(R.id.comment_rating_star_1),
                    convertView.findViewById(R.id.comment_rating_star_2),
                    convertView.findViewById(R.id.comment_rating_star_3),
                    convertView.findViewById(R.id.comment_rating_star_4),
                    convertView.findViewById(R.id.comment_rating_star_5)
            };

            convertView.setTag(holder);
        } else {
            // The cast relies on every convertView having been created by this method, since only
            // those views carry a ViewHolder tag.
            holder = (ViewHolder) convertView.getTag();
        }

        Appinfo8.Comment comment = comments.get(position);

        // 使用Picasso加载用户头像
        Picasso.get()
                .load(comment.getAvatarUrl()) // 使用Comment对象中的avatarUrl
                .placeholder(R.drawable.applogo) // 加载中显示的占位图
                .error(R.drawable.applogo) // 加载失败时显示的图片
                .into(holder.userAvatar);

        holder.userName.setText(comment.getUserName());
        holder.commentTime.setText(comment.getTime());
        holder.commentText.setText(comment.getText());

        // 根据评分(rating)设置对应的星级显示
        for (int i = 0; i < holder.commentRatingStars.length; i++) {
            // Shows the first stars up to the rating and hides the rest. For example, rating 3
            // makes indexes 0, 1 and 2 visible and 3 and 4 GONE. A rating of 5 or more shows all
            // five, and 0 or less hides them all.
            if (i < comment.getRating()) {
                // 如果索引小于评分，显示星级
                holder.commentRatingStars[i].setVisibility(View.VISIBLE);
            } else {
                // 如果索引大于等于评分，隐藏星级
                holder.commentRatingStars[i].setVisibility(View.GONE);
            }
        }


        return convertView;
    }

    static class ViewHolder {
        ImageView userAvatar;
        TextView userName;
        TextView commentTime;
        TextView commentText;
        ImageView[] commentRatingStars;
    }

    public void clear() {
        // This is the caller's list itself, so the caller's copy is emptied too.
        comments.clear();
        notifyDataSetChanged();
    }

    // 添加新的评论到适配器的数据源
    public void addAll(List<Appinfo8.Comment> newComments) {
        // Appends to the end of the list and redraws every row, since BaseAdapter has no range
        // notification.
        comments.addAll(newComments);
        notifyDataSetChanged();
    }


}
