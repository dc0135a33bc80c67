/*
 * Fills RecyclerView rows from the item_article2 layout with Appinfo9 posts and handles taps and
 * long presses on them. onBindViewHolder sets the texts, a relative time from formatEventTime, up
 * to three post images and the avatar through Picasso, and the badge visibility; a tap opens
 * DetailsActivity with the post's three extra parameters. A long press by the post's own author
 * leads to showDeleteConfirmationDialog and then deletePost, which sends the request on a worker
 * thread and, on success, removes the post on the UI thread. The adapter works on the caller's
 * list itself, so removals made here change that list.
 */
package com.pritatec.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pritatec.models.Appinfo9;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.details.DetailsActivity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class App9Adapter extends RecyclerView.Adapter<App9Adapter.ArticleViewHolder> {

    /**
     * Kept by reference, not copied: deletePost removes entries from this same list, and
     * getItemCount reads its size, so the two stay in step.
     */
    private List<Appinfo9> articleList;
    /**
     * Used for inflating, dialogs, prefs, toasts and starting DetailsActivity; deletePost casts it
     * to AppCompatActivity to reach runOnUiThread, so deletion needs an activity of that type
     * here.
     */
    private Context context;

    public App9Adapter(List<Appinfo9> articleList, Context context) {
        this.articleList = articleList;
        this.context = context;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_article2, parent, false);
        return new ArticleViewHolder(view);
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" time into a label relative to the device's current local time,
     * picking the first matching bucket from minutes up to years; both times are treated as the
     * same zone.
     */
    public static String formatEventTime(String eventTimeStr) {

        // java.time needs API 26 (O), so older devices get the input string back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A string not matching the pattern makes parse throw DateTimeParseException, which is
            // not caught here, so binding that row fails.
            LocalDateTime eventTime = LocalDateTime.parse(eventTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            LocalDateTime now = LocalDateTime.now();

            Duration duration = Duration.between(eventTime, now);

            // Each unit truncates toward zero, and weeks, months and years come from whole days
            // with fixed lengths of 7, 30 and 365; for example 45 days gives months 1, and 20 days
            // gives weeks 2.
            long minutes = duration.toMinutes();
            long hours = duration.toHours();
            long days = duration.toDays();
            long weeks = days / 7;
            long months = days / 30;
            long years = days / 365;

            // A negative duration means the event time is later than now.
            if (minutes < 0) {
                return "未来";
            } else if (minutes < 1) {
                return "刚刚";
            } else if (minutes < 60) {
                return minutes + "分钟前";
            } else if (hours < 24 && now.getDayOfMonth() == eventTime.getDayOfMonth()) {
                return hours + "小时前";
            } else if (days <= 1) {
                return "昨天 " + eventTime.format(DateTimeFormatter.ofPattern("HH:mm"));
            } else if (days == 2) {
                return "前天 " + eventTime.format(DateTimeFormatter.ofPattern("HH:mm"));
            } else if (days < 7) {
                return days + "天前 " + eventTime.format(DateTimeFormatter.ofPattern("yy年MM月dd日"));
            } else if (days < 30) {
                return weeks + "周前 " + eventTime.format(DateTimeFormatter.ofPattern("yy年MM月dd日"));
            } else if (days < 365) {
                return months + "个月前 " + eventTime.format(DateTimeFormatter.ofPattern("yy年MM月dd日"));
            } else {
                return years + "年前 " + eventTime.format(DateTimeFormatter.ofPattern("yy年MM月dd日"));
            }
        } else {
            return eventTimeStr;
        }
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        Appinfo9 articleItem = articleList.get(position);
        holder.title.setText(articleItem.getTitle());
        Log.e("正文内容", articleItem.getSummary());

        // An empty summary collapses the view with GONE so it takes no space; the visible branch
        // resets VISIBLE because a recycled holder may have been hidden.
        if (!articleItem.getSummary().isEmpty()) {
            holder.summary.setText(articleItem.getSummary());
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.summary.setVisibility(View.GONE);
        }

        holder.date.setText(formatEventTime(articleItem.getDate()));
        // comment_count is a String and goes to setText as text, while the int view count below is
        // wrapped in String.valueOf because setText(int) would look it up as a resource id.
        holder.textView25.setText(articleItem.comment_count());
        holder.author.setText(articleItem.getAuthor());
        holder.viewCount.setText(String.valueOf(articleItem.getViewCount()));

        // A post image is shown only when its URL is non-null, non-empty and different from the
        // avatar URL, so an avatar repeated as a post image stays hidden; the else branch resets
        // the drawable because the holder may still show a recycled row's picture. The same rule
        // applies to image2 and image3.
        if (articleItem.getImageUrl() != null && !articleItem.getImageUrl().isEmpty()&& !Objects.equals(articleItem.getImageUrl(), articleItem.getAuthorImageUrl())) {
            Picasso.get().load(articleItem.getImageUrl()).into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setImageResource(R.drawable.applogo);
            holder.image.setVisibility(View.GONE);
        }

        if (articleItem.getImageUrl2() != null && !articleItem.getImageUrl2().isEmpty() && !Objects.equals(articleItem.getImageUrl2(), articleItem.getAuthorImageUrl())) {
            Picasso.get().load(articleItem.getImageUrl2()).into(holder.image2);
            holder.image2.setVisibility(View.VISIBLE);
        } else {
            holder.image2.setImageResource(R.drawable.applogo);
            holder.image2.setVisibility(View.GONE);
        }

        if (articleItem.getImageUrl3() != null && !articleItem.getImageUrl3().isEmpty() && !Objects.equals(articleItem.getImageUrl3(), articleItem.getAuthorImageUrl())) {
            Picasso.get().load(articleItem.getImageUrl3()).into(holder.image3);
            holder.image3.setVisibility(View.VISIBLE);
        } else {
            holder.image3.setImageResource(R.drawable.applogo);
            holder.image3.setVisibility(View.GONE);
        }

        // Unlike the post images, the avatar is never hidden; with no URL it shows applogo
        // instead.
        if (articleItem.getAuthorImageUrl() != null && !articleItem.getAuthorImageUrl().isEmpty()) {
            Picasso.get().load(articleItem.getAuthorImageUrl()).into(holder.authorImage);
        } else {
            holder.authorImage.setImageResource(R.drawable.applogo);
        }

        // Flags are strings and count as set only when equal to "1"; null or any other value hides
        // the badge, and both branches set visibility because holders are recycled.
        if (Objects.equals(articleItem.getrecommend(), "1")) {
            holder.recommend.setVisibility(View.VISIBLE);
        } else {
            holder.recommend.setVisibility(View.GONE);
        }

        if (Objects.equals(articleItem.is_admin(), "1")) {
            holder.imageView12.setVisibility(View.VISIBLE);
        } else {
            holder.imageView12.setVisibility(View.GONE);
        }

        if (Objects.equals(articleItem.is_developer(), "1")) {
            holder.imageView13.setVisibility(View.VISIBLE);
        } else {
            holder.imageView13.setVisibility(View.GONE);
        }

        // extraParam1 and extraParam2 carry meaning elsewhere too: deletePost uses the first as
        // the post id and the long press compares the second with the stored user id.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, DetailsActivity.class);
            intent.putExtra("EXTRA_PARAM1", articleItem.getExtraParam1());
            intent.putExtra("EXTRA_PARAM2", articleItem.getExtraParam2());
            intent.putExtra("EXTRA_PARAM3", articleItem.getExtraParam3());
            context.startActivity(intent);
        });

        // Returning true in every case consumes the long press, so the tap listener above does not
        // also fire.
        holder.itemView.setOnLongClickListener(v -> {
            // 使用当前位置，避免删除其他帖子后位置失效
            int currentPosition = holder.getAdapterPosition();
            // NO_POSITION occurs when the holder is being removed or not yet laid out; the press
            // is swallowed without a dialog.
            if (currentPosition == RecyclerView.NO_POSITION) {
                return true;
            }
            // A missing user_id reads as the empty string, which the check below treats as not
            // logged in.
            PrefsStorage prefs = new PrefsStorage(context);
            String userId = prefs.getString("user_id", "");
            String authorId = articleItem.getExtraParam2();

            Log.d("删帖", "长按事件触发");
            Log.d("删帖", "当前用户ID: " + userId);
            Log.d("删帖", "发帖人ID: " + authorId);

            // Deletion is only offered when the stored user_id matches the poster id in
            // extraParam2, and only to a logged-in user.
            if (!userId.isEmpty() && userId.equals(authorId)) {
                Log.d("删帖", "用户可以删除该帖子");
                showDeleteConfirmationDialog(currentPosition);
            } else {
                Log.d("删帖", "用户无法删除他人的帖子");
            }

            return true;
        });
    }

    // 显示删除确认对话框
    private void showDeleteConfirmationDialog(int position) {
        // The item object is taken now, so the confirmed delete targets that post even if
        // positions shift before the button is pressed.
        Appinfo9 item = articleList.get(position);
        new AlertDialog.Builder(context)
                .setTitle("删除帖子")
                .setMessage("确定要删除该帖子吗？")
                .setPositiveButton("确定", (dialog, which) -> deletePost(item))
                .setNegativeButton("取消", null)
                .show();
    }

    // 删除帖子
    private void deletePost(Appinfo9 item) {
        // The post id is appended to the query string as it is.
        String postId = item.getExtraParam1();
        String apiUrl = context.getString(R.string.api_url);
        String token = new PrefsStorage(context).getString("token", "");

        String url = apiUrl + "/api/index.php?module=Post&action=deletePost&id=" + postId;

        Map<String, String> headers = new HashMap<>();
        // The stored token goes in a Cookie header; an empty string is sent when none is stored.
        headers.put("Cookie", "token=" + token);

        // Android forbids network calls on the main thread, so the request runs on a new thread
        // and every UI change goes back through runOnUiThread.
        new Thread(() -> {
            try {
                Network network = new Network();
                // The first element of the returned array is parsed as the JSON body; success
                // means its code field equals 200.
                String[] response = network.makeRequest(url, "POST", headers, null, null);

                JSONObject jsonResponse = new JSONObject(response[0]);
                // A missing or non-numeric code makes getInt throw JSONException, which ends in
                // the network-error toast below.
                if (jsonResponse.getInt("code") == 200) {
                    ((AppCompatActivity) context).runOnUiThread(() -> {
                        // The list change and notifyItemRemoved must stay together on the UI
                        // thread so RecyclerView sees a consistent count. The post is looked up
                        // again, as the list may have changed while the request ran.
                        int position = articleList.indexOf(item);
                        if (position >= 0) {
                            articleList.remove(position);
                            notifyItemRemoved(position);
                        }
                        Toast.makeText(context, "帖子已删除", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    // optString falls back to the default text when the server sends no message
                    // field.
                    String message = jsonResponse.optString("message", "删除失败");
                    ((AppCompatActivity) context).runOnUiThread(() -> {
                        Toast.makeText(context, "删除失败: " + message, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (JSONException | IOException e) {
                // Both parse and I/O failures lead to the same toast.
                Log.e("删帖", "删除帖子时出错: " + e.getMessage());
                ((AppCompatActivity) context).runOnUiThread(() -> {
                    Toast.makeText(context, "网络错误，无法删除帖子", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return articleList.size();
    }

    /**
     * Views are looked up once when the holder is created, so binding a recycled row repeats no
     * findViewById calls.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView summary;
        TextView date;
        TextView author;
        TextView viewCount;
        ImageView image;
        ImageView image2;
        ImageView image3;
        ImageView authorImage;
        ImageView recommend;
        ImageView imageView12;
        ImageView imageView13;
        TextView textView25;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.article_title);
            summary = itemView.findViewById(R.id.article_summary);
            date = itemView.findViewById(R.id.article_date);
            author = itemView.findViewById(R.id.article_author);
            viewCount = itemView.findViewById(R.id.view_count);
            image = itemView.findViewById(R.id.image);
            image2 = itemView.findViewById(R.id.image2);
            image3 = itemView.findViewById(R.id.image3);
            authorImage = itemView.findViewById(R.id.article_author_image);
            // The recommend badge lives under the view id imageView8.
            recommend = itemView.findViewById(R.id.imageView8);
            imageView12 = itemView.findViewById(R.id.imageView12);
            imageView13 = itemView.findViewById(R.id.imageView13);
            textView25 = itemView.findViewById(R.id.textView25);
        }
    }
}
