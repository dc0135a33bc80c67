/*
 * Shows one post and its paged comments, loading each from the server on a new worker thread and
 * handing results to the UI thread through runOnUiThread. onCreate wires the buttons,
 * pull-to-refresh and a scroll listener, then starts the first post and comment loads. Refresh and
 * a successful new comment both rerun loadPost and loadComments(1). Comment paging state
 * (currentPage, totalPages, isLoading) is set on the UI thread when a page arrives and read by the
 * scroll listener to decide whether to fetch the next page. Picking an image uploads it at once
 * and keeps its url in commentImageUrl until the next comment is sent, which clears it.
 */
package com.pritatec.myapplication.ui.details;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.pritatec.adapters.App9Adapter;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.databinding.WindowDetailsBinding;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressUtil;
import com.pritatec.myapplication.public_function.UploadFile;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.appinfo.AppInfoActivity;
import com.pritatec.myapplication.ui.login.login;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post details opened from a post row (App9Adapter). EXTRA_PARAM1 is the post id. Shows the post
 * with its content markup as NewDetailsActivity writes it (text, img, a and app tags), the like
 * button and the comments, 20 a page, with an optional uploaded image on a new comment.
 */
public class DetailsActivity extends AppCompatActivity {

    private static final String TAG = "DetailsActivity";
    /**
     * Request code for the gallery pick; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * One tag of the content: group 1 an img src, groups 2-3 a link's href and text, groups 4-5 an
     * app tag's id and text.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile(
            "<img\\s[^>]*?src=\"([^\"]*)\"[^>]*>"
                    + "|<a\\s[^>]*?href=\"([^\"]*)\"[^>]*>(.*?)</a>"
                    + "|<app\\s[^>]*?id=\"([^\"]*)\"[^>]*>(.*?)</app>",
            Pattern.DOTALL);

    private WindowDetailsBinding binding;
    private PrefsStorage prefsStorage;
    private Network network;
    /**
     * Base url read from the string resources; every request and avatar url is built on it.
     */
    private String apiUrl;
    /**
     * Read once from the intent and sent with every post, like and comment request.
     */
    private String postId;
    // 评论附带的图片地址, "" 表示没有图片
    private String commentImageUrl = "";
    /**
     * Last comment page shown; the scroll listener asks for currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * total_pages from the latest comment response. It starts at 1, so the scroll listener fetches
     * nothing until the first page has arrived.
     */
    private int totalPages = 1;
    /**
     * Set before a comment request starts and cleared on the UI thread once it is handled, so
     * scrolling cannot start a second request for the same page.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated and set as content before any listener below touches its
        // views.
        binding = WindowDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        postId = getIntent().getStringExtra("EXTRA_PARAM1");
        prefsStorage = new PrefsStorage(this);
        network = new Network();
        apiUrl = getString(R.string.api_url);

        binding.backButton.setOnClickListener(v -> finish());
        binding.likeButton.setOnClickListener(v -> likePost());
        binding.commentButton.setOnClickListener(v -> addComment());
        binding.addButton.setOnClickListener(v -> {
            // The picked image comes back through onActivityResult with PICK_IMAGE.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_IMAGE);
        });
        // 点击全屏图片关闭
        binding.fullscreenImageLayout.setOnClickListener(v -> binding.fullscreenImageLayout.setVisibility(View.GONE));
        binding.fullscreenImage.setOnClickListener(v -> binding.fullscreenImageLayout.setVisibility(View.GONE));

        // The spinner is stopped by loadComments, or by loadPost only when it fails, so a refresh
        // ends when the comment page arrives.
        binding.swipeRefreshLayout.setOnRefreshListener(() -> {
            loadPost();
            loadComments(1);
        });

        // 滚动到底部时加载下一页评论
        binding.scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // The scroll view's single child holds the whole page; its height is the scrollable
            // length.
            View child = binding.scrollView.getChildAt(0);
            // No request while one is running or after the last page. Before anything is laid out,
            // child can be null.
            if (child == null || isLoading || currentPage >= totalPages) {
                return;
            }
            // Bottom reached when scroll offset plus visible height covers the child. Example:
            // scrollY 1200 plus height 800 reaches a child of height 2000, so page currentPage + 1
            // is requested.
            if (binding.scrollView.getScrollY() + binding.scrollView.getHeight() >= child.getHeight()) {
                loadComments(currentPage + 1);
            }
        });

        // The spinner is turned on by hand because the first load is started in code, not by a
        // swipe.
        binding.swipeRefreshLayout.setRefreshing(true);
        loadPost();
        loadComments(1);
    }

    private String token() {
        // Empty when no token is stored, so requests then carry "token=" with no value.
        return prefsStorage.getString("token", "");
    }

    private String avatarUrl(String fileName) {
        // The server keeps only a file name. Example: "a.png" becomes apiUrl +
        // "/avatars/get.php?filename=a.png".
        return apiUrl + "/avatars/get.php?filename=" + fileName;
    }

    private String formatTime(String time) {
        // Falls back to the raw server string when App9Adapter.formatEventTime throws an unchecked
        // exception, for example on a format it cannot parse.
        try {
            return App9Adapter.formatEventTime(time);
        } catch (RuntimeException e) {
            return time;
        }
    }

    /**
     * The token on these calls goes as a cookie, as discuss sends it.
     */
    private void loadPost() {
        new Thread(() -> {
            try {
                // The app version name is appended to every api call here.
                String requestUrl = apiUrl + "/api/index.php?module=Post&action=getPostDetails&id=" + postId + "&version=" + getpack.getAppVersionName(this);
                Log.d(TAG, "Request URL: " + requestUrl);
                // The last argument is the cookie; element 0 of the result is the response body
                // parsed below.
                String[] responseData = network.makeRequest(requestUrl, "GET", null, null, "token=" + token());
                Log.d(TAG, "Response: " + responseData[0]);
                JSONObject jsonResponse = new JSONObject(responseData[0]);
                // A missing code makes getInt throw JSONException, which ends in the network error
                // toast.
                int code = jsonResponse.getInt("code");
                if (code == 200) {
                    JSONObject post = jsonResponse.getJSONObject("data");
                    // Views may only be touched on the UI thread, so the parsed post is handed
                    // over.
                    runOnUiThread(() -> showPost(post));
                } else if (code == 401) {
                    // token无效或过期，重定向到登录界面
                    startActivity(new Intent(this, login.class));
                    finish();
                } else {
                    // A 404 closes the screen after the toast; other codes leave it open with
                    // whatever is shown.
                    String message = jsonResponse.optString("message", "加载失败");
                    runOnUiThread(() -> {
                        binding.swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        if (code == 404) {
                            finish();
                        }
                    });
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Network or JSON parsing error: ", e);
                runOnUiThread(() -> {
                    binding.swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(this, "网络错误，加载失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void showPost(JSONObject post) {
        // optString gives "" and optInt gives 0 for missing keys, so absent fields show as empty
        // or zero instead of failing.
        binding.title.setText(post.optString("title"));
        binding.userNickname.setText(post.optString("nickname"));
        binding.userSignature.setText(post.optString("signature"));
        binding.postTime.setText(formatTime(post.optString("posted_at")));
        binding.postViews.setText("浏览 " + post.optInt("view_count"));
        binding.postComments.setText("评论 " + post.optString("comment_count", "0"));
        // The like count and state from the post fill the same views likePost updates later.
        showLikes(post.optInt("likes"), post.optBoolean("is_liked"));

        String avatar = post.optString("avatar_url");
        // With no avatar name, the bundled drawable is set and no image is requested.
        if (avatar.isEmpty()) {
            binding.userAvatarImage.setImageResource(R.drawable.user);
        } else {
            Glide.with(this).load(avatarUrl(avatar)).placeholder(R.drawable.user).error(R.drawable.user).into(binding.userAvatarImage);
        }
        renderContent(post.optString("content"));
    }

    private void showLikes(int likes, boolean isLiked) {
        binding.postLikes.setText(String.valueOf(likes));
        // zan2 marks the liked state, zan the unliked one.
        binding.likeButton.setImageResource(isLiked ? R.drawable.zan2 : R.drawable.zan);
    }

    /**
     * Plain text becomes TextViews, each img an ImageView (tap for full screen), each link and app
     * tag a TextView of its own that opens the link or the app's details.
     */
    private void renderContent(String content) {
        LinearLayout container = binding.postContent;
        // Cleared first, so a refresh re-renders instead of appending a second copy.
        container.removeAllViews();
        Matcher matcher = TAG_PATTERN.matcher(content);
        int last = 0;
        // Text before each tag becomes its own view, then the tag. Example: "Hi<img src=\"u\">Bye"
        // gives text "Hi", image u, then text "Bye".
        while (matcher.find()) {
            addText(container, content.substring(last, matcher.start()));
            // Only the groups of the alternative that matched are non-null, which picks the
            // branch.
            if (matcher.group(1) != null) {
                addImage(container, matcher.group(1));
            } else if (matcher.group(2) != null) {
                String href = matcher.group(2);
                // A link with empty text shows its href instead.
                String text = matcher.group(3).isEmpty() ? href : matcher.group(3);
                addLink(container, text, v -> {
                    try {
                        // The catch also covers the case where no installed app can open the uri.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
                    } catch (Exception e) {
                        Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                String appId = matcher.group(4);
                // An app tag with empty text gets a fixed default label.
                String text = matcher.group(5).isEmpty() ? "点击下载" : matcher.group(5);
                addLink(container, text, v -> {
                    Intent intent = new Intent(this, AppInfoActivity.class);
                    // Only the app id is taken from the tag; the other extras are fixed values.
                    intent.putExtra("getParam1", appId);
                    intent.putExtra("getParam2", "");
                    intent.putExtra("getParam3", "");
                    intent.putExtra("install", "true");
                    startActivity(intent);
                });
            }
            // Next text piece starts right after this tag.
            last = matcher.end();
        }
        // Text after the last tag, or the whole content when there is no tag.
        addText(container, content.substring(last));
    }

    private void addText(LinearLayout container, String text) {
        // 去掉首尾换行和其余标签(如<br>)
        text = text.replaceAll("<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replaceAll("^\\n+|\\n+$", "");
        // Whitespace-only gaps between tags add no view.
        if (text.trim().isEmpty()) {
            return;
        }
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(16);
        textView.setTextIsSelectable(true);
        container.addView(textView);
    }

    private void addLink(LinearLayout container, String text, View.OnClickListener listener) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(16);
        // Blue underlined text marks the view as tappable; the listener decides what opens.
        textView.setTextColor(getResources().getColor(R.color.blue_500, null));
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(listener);
        container.addView(textView);
    }

    /**
     * Used both for images in the post content and for comment images.
     */
    private void addImage(LinearLayout container, String url) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins in LayoutParams are in pixels.
        params.topMargin = 8;
        params.bottomMargin = 8;
        imageView.setLayoutParams(params);
        // With a wrap-content height, adjustViewBounds lets the view take the image's aspect
        // ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(this).load(url).into(imageView);
        imageView.setOnClickListener(v -> showFullscreen(url));
        container.addView(imageView);
    }

    private void showFullscreen(String url) {
        // The overlay stays visible until tapped; onCreate's listeners hide it again.
        Glide.with(this).load(url).into(binding.fullscreenImage);
        binding.fullscreenImageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The server toggles the like and answers with the new count and state, so the same call likes
     * and unlikes.
     */
    private void likePost() {
        new Thread(() -> {
            try {
                String requestUrl = apiUrl + "/api/index.php?module=Post&action=likePost&version=" + getpack.getAppVersionName(this);
                Map<String, String> headers = new HashMap<>();
                // Here the token goes as a Cookie header, so makeRequest's cookie argument is
                // null.
                headers.put("Cookie", "token=" + token());
                JSONObject body = new JSONObject();
                body.put("id", postId);
                String[] response = network.makeRequest(requestUrl, "POST", headers, body.toString(), null);
                Log.d(TAG, "Like response: " + response[0]);
                JSONObject jsonResponse = new JSONObject(response[0]);
                int code = jsonResponse.getInt("code");
                if (code == 200) {
                    JSONObject data = jsonResponse.getJSONObject("data");
                    // getInt and getBoolean throw on missing fields, which lands in the error
                    // toast, not a wrong count.
                    int likes = data.getInt("likes");
                    boolean isLiked = data.getBoolean("is_liked");
                    runOnUiThread(() -> {
                        showLikes(likes, isLiked);
                        Toast.makeText(this, isLiked ? "点赞成功" : "已取消点赞", Toast.LENGTH_SHORT).show();
                    });
                } else if (code == 401) {
                    // The login screen opens but this screen stays open.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, login.class));
                    });
                } else {
                    String message = jsonResponse.optString("message", "操作失败");
                    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Like error: ", e);
                runOnUiThread(() -> Toast.makeText(this, "网络错误，操作失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Page 1 replaces the rows, later pages append; the refresh spinner stops here.
     */
    private void loadComments(int page) {
        // Set on the calling thread before the request starts, so the scroll listener sees it at
        // once.
        isLoading = true;
        new Thread(() -> {
            try {
                String requestUrl = apiUrl + "/api/index.php?module=Post&action=getPostComments&id=" + postId + "&page=" + page + "&version=" + getpack.getAppVersionName(this);
                Log.d(TAG, "Request URL: " + requestUrl);
                String[] response = network.makeRequest(requestUrl, "GET", null, null, "token=" + token());
                Log.d(TAG, "Comments response: " + response[0]);
                JSONObject jsonResponse = new JSONObject(response[0]);
                int code = jsonResponse.getInt("code");
                if (code == 200) {
                    JSONObject data = jsonResponse.getJSONObject("data");
                    JSONArray list = data.getJSONArray("list");
                    // A response without total_pages is taken as a single page.
                    int pages = data.optInt("total_pages", 1);
                    runOnUiThread(() -> {
                        // Page 1 replaces the rows; later pages append below.
                        if (page == 1) {
                            binding.commentSection.removeAllViews();
                        }
                        for (int i = 0; i < list.length(); i++) {
                            // Entries that are not JSON objects are skipped.
                            JSONObject comment = list.optJSONObject(i);
                            if (comment != null) {
                                addCommentRow(comment);
                            }
                        }
                        // Page and total are stored only after a successful response, so a failed
                        // page is asked for again on the next scroll.
                        currentPage = page;
                        totalPages = pages;
                        // Counts the rows on screen. Example: page 1 with an empty list leaves
                        // zero rows and shows the no-comments title.
                        binding.commentsTitle.setText(binding.commentSection.getChildCount() == 0 ? "暂无评论" : "全部评论");
                        binding.swipeRefreshLayout.setRefreshing(false);
                        // Cleared last, after the rows are added, so the scroll listener cannot
                        // ask for the next page earlier.
                        isLoading = false;
                    });
                } else if (code == 401) {
                    startActivity(new Intent(this, login.class));
                    finish();
                } else {
                    Log.e(TAG, "Server returned error: " + jsonResponse.optString("message"));
                    runOnUiThread(() -> {
                        binding.swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    });
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Network or JSON parsing error: ", e);
                runOnUiThread(() -> {
                    binding.swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                });
            }
        }).start();
    }

    private void addCommentRow(JSONObject comment) {
        // Inflated with the section as parent but not attached, so the row gets proper layout
        // params; it is added at the end.
        View row = LayoutInflater.from(this).inflate(R.layout.comment_item, binding.commentSection, false);
        ImageView avatar = row.findViewById(R.id.comment_avatar);
        TextView nickname = row.findViewById(R.id.comment_nickname);
        TextView time = row.findViewById(R.id.comment_time);
        TextView content = row.findViewById(R.id.comment_content);
        LinearLayout container = row.findViewById(R.id.comment_content_container);

        String avatarName = comment.optString("avatar_url");
        if (avatarName.isEmpty()) {
            avatar.setImageResource(R.drawable.user);
        } else {
            Glide.with(this).load(avatarUrl(avatarName)).placeholder(R.drawable.user).error(R.drawable.user).into(avatar);
        }
        nickname.setText(comment.optString("nickname"));
        time.setText(formatTime(comment.optString("time")));
        String text = comment.optString("content");
        content.setText(text);
        // Image-only comments hide the empty text view.
        content.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        String imageUrl = comment.optString("image_url");
        if (!imageUrl.isEmpty()) {
            // Comment images use the same view and full-screen tap as content images.
            addImage(container, imageUrl);
        }
        binding.commentSection.addView(row);
    }

    private void addComment() {
        String content = binding.commentInput.getText().toString().trim();
        // Captured before the thread starts, so an upload finishing later does not change the
        // comment being sent.
        String imageUrl = commentImageUrl;
        // A comment needs text, an uploaded image, or both.
        if (content.isEmpty() && imageUrl.isEmpty()) {
            Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until the server answers, to stop duplicate posts; every handled outcome below
        // enables it again.
        binding.commentButton.setEnabled(false);
        new Thread(() -> {
            try {
                String requestUrl = apiUrl + "/api/index.php?module=Post&action=addPostComment&version=" + getpack.getAppVersionName(this);
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "token=" + token());
                JSONObject body = new JSONObject();
                body.put("id", postId);
                body.put("content", content);
                body.put("image_url", imageUrl);
                String[] response = network.makeRequest(requestUrl, "POST", headers, body.toString(), null);
                Log.d(TAG, "Comment response: " + response[0]);
                JSONObject jsonResponse = new JSONObject(response[0]);
                int code = jsonResponse.getInt("code");
                runOnUiThread(() -> {
                    binding.commentButton.setEnabled(true);
                    if (code == 200) {
                        Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
                        binding.commentInput.setText("");
                        // The image is used for one comment only; the preview is cleared with it.
                        commentImageUrl = "";
                        binding.uploadedImage.setImageDrawable(null);
                        binding.uploadedImage.setVisibility(View.GONE);
                        // The post is reloaded so its comment count updates, and page 1 so the new
                        // comment shows.
                        loadPost();
                        loadComments(1);
                    } else if (code == 401) {
                        Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, login.class));
                    } else {
                        Toast.makeText(this, jsonResponse.optString("message", "评论失败"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Comment error: ", e);
                runOnUiThread(() -> {
                    binding.commentButton.setEnabled(true);
                    Toast.makeText(this, "网络错误，评论失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns no data and uploads nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadImage(data.getData());
        }
    }

    /**
     * Copies the picked image into the cache and uploads it as NewDetailsActivity does (part
     * "file", the answer's "url"); the url is sent with the next comment.
     */
    private void uploadImage(Uri imageUri) {
        // The progress indicator is hidden again in both the success and the error path below.
        ProgressUtil.loading(this, true);
        new Thread(() -> {
            try {
                // The picked uri is copied to a cache file because the upload takes a File.
                File imageFile = UploadFile.copyToCache(this, imageUri);
                Map<String, String> headers = new HashMap<>();
                // This endpoint takes the token as a Bearer header, unlike the cookie on the api
                // calls.
                headers.put("Authorization", "Bearer " + token());
                String[] response = new UploadFile().upload(apiUrl + "/avatars/image_api/index.php", headers, imageFile, "file");
                Log.d("图片上传", "Response: " + response[0]);
                JSONObject responseJson = new JSONObject(response[0]);
                int code = responseJson.getInt("code");
                // Read before the UI hop; "" when the answer has no url.
                String url = responseJson.optString("url");
                String message = responseJson.optString("message", "图片上传失败");
                runOnUiThread(() -> {
                    ProgressUtil.loading(this, false);
                    if (code == 200) {
                        // Picking another image before sending replaces this url; only the latest
                        // upload goes with the comment.
                        commentImageUrl = url;
                        binding.uploadedImage.setVisibility(View.VISIBLE);
                        Glide.with(this).load(url).into(binding.uploadedImage);
                        Toast.makeText(this, "图片上传成功", Toast.LENGTH_SHORT).show();
                    } else if (code == 401) {
                        startActivity(new Intent(this, login.class));
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException | JSONException e) {
                Log.e("图片上传", "Error uploading image: " + e.getMessage());
                runOnUiThread(() -> {
                    ProgressUtil.loading(this, false);
                    Toast.makeText(this, "图片上传失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

}
