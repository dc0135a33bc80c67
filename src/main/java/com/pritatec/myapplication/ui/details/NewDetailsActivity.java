/*
 * Lets a user write a forum post with a title and an HTML-style body, preview the body as rendered
 * HTML, insert uploaded images, links and app tags, keep a draft in shared preferences and send
 * the post to the server. The body exists in two forms: the EditText, and the posts_temp string
 * that the text watcher keeps in step while editing. Preview, draft saving and submission read
 * posts_temp, so the rendered Spanned shown during preview is not what gets saved or sent. The
 * draft keys details_title and details_text are loaded in onCreate and written by the save button,
 * the leave dialog and a repeating 15-second timer. They are blanked after a successful post or a
 * "don't save" choice, and network work runs on plain threads that return to the UI through
 * runOnUiThread.
 */
package com.pritatec.myapplication.ui.details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressUtil;
import com.pritatec.myapplication.public_function.UploadFile;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.login.login;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDetailsActivity extends AppCompatActivity {

    private PrefsStorage prefsStorage;
    private Network network;
    private String apiUrl;
    private EditText postTitle, postContent;
    private Button submitButton, previewButton, saveButton, editButton;
    private ImageView backButton, menuButton;
    private TextView title;
    /**
     * Handler and Runnable pair behind the periodic draft save; onDestroy uses both to cancel the
     * pending run.
     */
    private Handler autoSaveHandler;
    private Runnable autoSaveRunnable;
    /**
     * Raw body text as last edited; the source for preview, drafts and submission while the
     * EditText may be holding rendered preview text.
     */
    private String posts_temp;
    /**
     * Category sent with the post as category_id; taken from the EXTRA_ID intent extra.
     */
    private String category_id;
    /**
     * True from a preview click until the edit button or submitPost restores the raw text; while
     * set, the text watcher stops copying into posts_temp and the insert menu refuses to act.
     */
    private boolean isPreviewMode = false;
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Non-cancelable dialog shown for the duration of an image upload and dismissed when the
     * worker thread reports back.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_new_details);

        // 获取传递过来的数据
        String from_title = getIntent().getStringExtra("EXTRA_TITLE");
        category_id = getIntent().getStringExtra("EXTRA_ID");

        postTitle = findViewById(R.id.post_title);
        postContent = findViewById(R.id.post_content);
        submitButton = findViewById(R.id.submit_button);
        backButton = findViewById(R.id.back_button);
        menuButton = findViewById(R.id.menu_button);
        title = findViewById(R.id.title);
        title.setText(from_title + "-发帖");

        prefsStorage = new PrefsStorage(this);
        network = new Network();
        apiUrl = getString(R.string.api_url);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("图片上传中...");
        progressDialog.setCancelable(false);

        // Runs before the text watcher is attached, so restoring the draft does not go through the
        // watcher; loadCachedContent assigns posts_temp itself.
        loadCachedContent();

        // Same leave logic as onBackPressed: any non-empty field prompts before closing.
        backButton.setOnClickListener(v -> {
            if (shouldShowSaveDialog()) {
                showSaveDialog();
            } else {
                finish();
            }
        });

        previewButton = findViewById(R.id.preview_button);
        saveButton = findViewById(R.id.save_button);
        editButton = findViewById(R.id.edit_button);

        // Edit starts in the button_bg style with white text, marking the active mode, and preview
        // in button_style with blue text; each mode switch swaps these two styles.
        editButton.setBackgroundResource(R.drawable.button_bg);
        previewButton.setBackgroundResource(R.drawable.button_style);
        editButton.setTextColor(getResources().getColor(android.R.color.white, null));
        previewButton.setTextColor(getResources().getColor(R.color.blue_500, null));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContentToCache();
                Toast.makeText(NewDetailsActivity.this, "保存草稿完成", Toast.LENGTH_SHORT).show();
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both mode buttons stay disabled until the rendering task finishes, and
                // onPostExecute re-enables them.
                if (!isPreviewMode) {
                    editButton.setEnabled(false);
                    previewButton.setEnabled(false);
                    isPreviewMode = true;
                    // The raw text is captured before rendering replaces the field's contents.
                    posts_temp = postContent.getText().toString();
                    ProgressUtil.loading(NewDetailsActivity.this, true);

                    // 捕获原生HTML
                    String rawHtml = posts_temp.replace("\n", "<br>");

                    // 处理HTML并显示
                    new LoadHtmlContentTask().execute(rawHtml);

                    // The tab styles are swapped at once, while the rendered text appears only
                    // later, when the task completes.
                    editButton.setBackgroundResource(R.drawable.button_style);
                    previewButton.setBackgroundResource(R.drawable.button_bg);
                    previewButton.setTextColor(getResources().getColor(android.R.color.white, null));
                    editButton.setTextColor(getResources().getColor(R.color.blue_500, null));
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving preview puts the raw posts_temp back into the field and makes it
                // editable again.
                if (isPreviewMode) {
                    editButton.setEnabled(false);
                    previewButton.setEnabled(false);
                    isPreviewMode = false;
                    editButton.setBackgroundResource(R.drawable.button_bg);
                    previewButton.setBackgroundResource(R.drawable.button_style);
                    editButton.setTextColor(getResources().getColor(android.R.color.white, null));
                    previewButton.setTextColor(getResources().getColor(R.color.blue_500, null));
                    // isPreviewMode is already false here, so the watcher fires and copies the
                    // same text back into posts_temp.
                    postContent.setText(posts_temp);
                    postContent.setFocusable(true);
                    postContent.setFocusableInTouchMode(true);
                    postContent.setCursorVisible(true);
                    // A key listener taken from a fresh EditText replaces the null listener the
                    // preview task set, which restores typing.
                    postContent.setKeyListener(new EditText(NewDetailsActivity.this).getKeyListener());
                    postContent.setTextIsSelectable(true);
                    postContent.setLongClickable(true);
                    editButton.setEnabled(true);
                    previewButton.setEnabled(true);
                }
            }
        });

        postContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only edit-mode changes are recorded, so the rendered text set during preview
                // never overwrites the raw source.
                if (!isPreviewMode) {
                    posts_temp = postContent.getText().toString();
                    Log.e("发帖子", "已记录到临时变量" + posts_temp);
                }
            }
        });

        menuButton.setOnClickListener(v -> showPopupMenu(v));
        submitButton.setOnClickListener(v -> showSubmitDialog());

        // The first save runs immediately, then repeats every 15 seconds.
        startAutoSave();
    }

    /**
     * Rendering runs off the main thread because the image getter opens network streams, and
     * network access on the main thread raises NetworkOnMainThreadException.
     */
    private class LoadHtmlContentTask extends AsyncTask<String, Void, Spanned> {
        @Override
        protected Spanned doInBackground(String... strings) {
            String rawHtml = strings[0];

            // 处理HTML
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    // source is the src attribute of an img tag; a malformed URL raises
                    // MalformedURLException, an IOException, so it also ends in the catch and
                    // returns null.
                    try (InputStream stream = new URL(source).openStream()) {
                        Drawable drawable = Drawable.createFromStream(stream, "src");
                        // Html lays out images by their bounds; without setBounds the drawable has
                        // no size. The intrinsic size is used, so images are not scaled. A source
                        // that is no image gives null, which Html shows as its placeholder.
                        if (drawable != null) {
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        }
                        return drawable;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            };

            // FROM_HTML_MODE_COMPACT separates block elements with single line breaks on API 24
            // and above; older versions use the two-argument form. The tag handler is null, so
            // tags Html does not know, such as the app tag, get no special handling.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(rawHtml, Html.FROM_HTML_MODE_COMPACT, imageGetter, null)
                    : Html.fromHtml(rawHtml, imageGetter, null);
        }

        @Override
        protected void onPostExecute(Spanned spanned) {
            // Runs on the main thread. The watcher ignores this setText because isPreviewMode is
            // already true, and a null key listener makes the field read-only.
            postContent.setText(spanned);
            postContent.setFocusable(false);
            postContent.setFocusableInTouchMode(false);
            postContent.setCursorVisible(false);
            postContent.setKeyListener(null);
            ProgressUtil.loading(NewDetailsActivity.this, false);
            editButton.setEnabled(true);
            previewButton.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (shouldShowSaveDialog()) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Missing keys return "", so a first visit starts with an empty form.
     */
    private void loadCachedContent() {
        String cachedTitle = prefsStorage.getString("details_title", "");
        String cachedContent = prefsStorage.getString("details_text", "");
        postTitle.setText(cachedTitle);
        postContent.setText(cachedContent);
        posts_temp = postContent.getText().toString();
    }

    /**
     * True when either field has at least one character; whitespace counts.
     */
    private boolean shouldShowSaveDialog() {
        return !TextUtils.isEmpty(postTitle.getText()) || !TextUtils.isEmpty(postContent.getText());
    }

    /**
     * Save writes the draft and closes; don't save blanks the draft and the form, then closes;
     * cancel only dismisses the dialog.
     */
    private void showSaveDialog() {
        new AlertDialog.Builder(this)
                .setMessage("是否保存当前编辑内容？")
                .setPositiveButton("保存", (dialog, which) -> {
                    saveContentToCache();
                    finish();
                })
                .setNegativeButton("不保存", (dialog, which) -> {
                    clearCache();
                    // Emptying the form also empties posts_temp through the watcher when in edit
                    // mode, so an auto-save run before onDestroy writes blanks instead of the old
                    // draft.
                    clearForm();
                    finish();
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * The body comes from posts_temp, not the field, so saving during preview stores the raw text
     * rather than the rendered text.
     */
    private void saveContentToCache() {
        prefsStorage.putString("details_title", postTitle.getText().toString());
        prefsStorage.putString("details_text", posts_temp);
    }

    /**
     * Keys are overwritten with empty strings; loadCachedContent treats these the same as absent
     * keys.
     */
    private void clearCache() {
        prefsStorage.putString("details_title", "");
        prefsStorage.putString("details_text", "");
    }

    private void clearForm() {
        postTitle.setText("");
        postContent.setText("");
    }

    /**
     * Each insert item is refused in preview mode, because the field is read-only and holds
     * rendered text. Returning true marks the click as handled, and unknown items return false.
     */
    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.post_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.insert_image:
                    if (isPreviewMode) {
                        Toast.makeText(this, "预览模式中,不能进行此操作", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    openImagePicker();
                    return true;
                case R.id.insert_link:
                    if (isPreviewMode) {
                        Toast.makeText(this, "预览模式中,不能进行此操作", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    showInsertLinkDialog();
                    return true;
                case R.id.insert_app:
                    if (isPreviewMode) {
                        Toast.makeText(this, "预览模式中,不能进行此操作", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    showInsertapp();
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    /**
     * The chosen image comes back through onActivityResult under PICK_IMAGE.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * The entered text becomes both target and label, appended at the end of the body. For
     * example, docs becomes <a href="docs">docs</a>, and an empty entry adds nothing.
     */
    private void showInsertLinkDialog() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("插入链接")
                .setView(input)
                .setPositiveButton("确定", (dialog, which) -> {
                    String link = input.getText().toString();
                    if (!TextUtils.isEmpty(link)) {
                        String linkHtml = "<a href=\"" + link + "\">" + link + "</a>";
                        // append fires the watcher, so posts_temp picks up the new tag.
                        postContent.append(linkHtml);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Appends an app tag carrying the entered id with a fixed download label; for example, 42
     * gives <app id="42">.
     */
    private void showInsertapp() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("应用id")
                .setView(input)
                .setPositiveButton("确定", (dialog, which) -> {
                    String appId = input.getText().toString();
                    if (!TextUtils.isEmpty(appId)) {
                        String appTag = "<app id=\"" + appId + "\">点击下载</app>";
                        postContent.append(appTag);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI is ignored.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                try {
                    uploadImage(imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "图片上传失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows the dialog on the main thread. A new thread then resolves the file, uploads it and
     * parses the reply, and returns to the UI to dismiss the dialog and act on code. A 200 appends
     * an img tag with the returned url, a 401 opens login, and any other code shows the server's
     * message.
     */
    private void uploadImage(Uri imageUri) throws IOException {
        progressDialog.show();

        new Thread(() -> {
            try {
                String imagePath = getRealPathFromURI(imageUri);
                // Without a file path (common on recent Android) the picture is read through the
                // resolver into the cache.
                File imageFile = imagePath != null ? new File(imagePath) : UploadFile.copyToCache(this, imageUri);

                // The upload endpoint is built on the same api_url base as the post request.
                String uploadUrl = apiUrl + "/avatars/image_api/index.php";
                Log.d("图片上传", "Request URL: " + uploadUrl);

                Map<String, String> headers = new HashMap<>();
                // The stored token goes in as a Bearer header, empty when absent; submitPost sends
                // the same token as a cookie instead.
                headers.put("Authorization", "Bearer " + prefsStorage.getString("token", ""));

                UploadFile uploadFile = new UploadFile();
                String[] response = uploadFile.upload(uploadUrl, headers, imageFile, "file");

                // Element 0 of the upload result is read as the response body.
                Log.d("图片上传", "Response: " + response[0]);

                JSONObject responseJson = new JSONObject(response[0]);
                int code = responseJson.getInt("code");

                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    if (code == 200) {
                        String imageUrlResponse = null;
                        try {
                            imageUrlResponse = responseJson.getString("url");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // Appending fires the watcher, so the image tag reaches posts_temp and the
                        // next draft save.
                        String imageTag = "<img src=\"" + imageUrlResponse + "\" style=\"display: flex;\" />";
                        postContent.append(imageTag);
                        Toast.makeText(this, "图片上传成功", Toast.LENGTH_SHORT).show();
                    } else if (code == 401) {
                        // Login opens on top of this activity without finishing it, so the draft
                        // and form survive.
                        startActivity(new Intent(this, login.class));
                    } else {
                        try {
                            Toast.makeText(this, responseJson.getString("message"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            } catch (IOException | JSONException e) {
                Log.e("图片上传", "Error uploading image: " + e.getMessage());
                e.printStackTrace();
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "图片上传失败啊", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Returns the path from the DATA column of the first row, or null when the resolver gives no
     * cursor, no row or no such column.
     */
    private String getRealPathFromURI(Uri contentUri) {
        // Only the DATA column is requested; its value, when present, is a file path.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex gives -1 when the column is missing, and moveToFirst is false on an
            // empty cursor; either case yields null.
            String result = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            cursor.close();
            return result;
        }
        return null;
    }

    /**
     * Posting only starts after the user confirms in this dialog.
     */
    private void showSubmitDialog() {
        new AlertDialog.Builder(this)
                .setMessage("是否发布帖子？")
                .setPositiveButton("发布", (dialog, which) -> submitPost())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reads the body from posts_temp and, in preview mode, first puts the raw text back into an
     * editable field. Title and body are then validated, and the request runs on a new thread.
     */
    private void submitPost() {
        String title = postTitle.getText().toString();
        String content = posts_temp;
        String token = prefsStorage.getString("token", "");

        if (isPreviewMode) {
            postContent.setText(posts_temp);
            postContent.setFocusable(true);
            postContent.setFocusableInTouchMode(true);
            postContent.setCursorVisible(true);
            postContent.setKeyListener(new EditText(this).getKeyListener());
            postContent.setTextIsSelectable(true);
            postContent.setLongClickable(true);
            isPreviewMode = false;
        }

        // isEmpty checks length only, so a title or body made of spaces passes.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            Toast.makeText(this, "标题和内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                // The app's version name, from getpack, is sent as a query parameter.
                String postUrl = apiUrl + "/api/index.php?module=Post&action=addPost&version=" + getpack.getAppVersionName(this);
                Log.d("帖子", "Request URL: " + postUrl);

                Map<String, String> headers = new HashMap<>();
                // This endpoint takes the token as a cookie, not a Bearer header.
                headers.put("Cookie", "token=" + token);

                JSONObject postData = new JSONObject();
                postData.put("title", title);
                postData.put("content", content);
                // org.json's put removes the mapping when the value is null, so a missing EXTRA_ID
                // leaves category_id out of the body.
                postData.put("category_id", category_id);

                // Element 0 of the result is used as the response body.
                String[] response = network.makeRequest(postUrl, "POST", headers, postData.toString(), null);

                Log.d("帖子", "postData: " + postData.toString());
                Log.d("帖子", "Response: " + response[0]);

                // The inner try separates reply parsing failures from request failures; both end
                // in the same generic failure toast.
                try {
                    JSONObject responseJson = new JSONObject(response[0]);
                    int code = responseJson.getInt("code");
                    // On success the draft is blanked and the activity closes; the finish leads to
                    // onDestroy, which stops auto-save.
                    if (code == 200) {
                        runOnUiThread(() -> {
                            Toast.makeText(this, "帖子已发布,请等待审核通过", Toast.LENGTH_SHORT).show();
                            clearCache();
                            finish();
                        });
                    } else if (code == 401) {
                        runOnUiThread(() -> {
                            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(this, login.class));
                        });
                    } else {
                        runOnUiThread(() -> {
                            try {
                                String errorMessage = "发布失败: ";
                                // error is preferred over message, with a fixed unknown-error text
                                // when neither key exists.
                                if (responseJson.has("error")) {
                                    errorMessage += responseJson.getString("error");
                                } else if (responseJson.has("message")) {
                                    errorMessage += responseJson.getString("message");
                                } else {
                                    errorMessage += "未知错误";
                                }
                                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("帖子", "Error parsing post response: " + e.getMessage());
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, "发布失败", Toast.LENGTH_SHORT).show());
                }
            } catch (IOException | JSONException e) {
                Log.e("帖子", "Error creating post: " + e.getMessage());
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "发布失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void startAutoSave() {
        // The no-argument Handler binds to the looper of the calling thread, the main thread here,
        // so saves run on the UI thread.
        autoSaveHandler = new Handler();
        autoSaveRunnable = new Runnable() {
            @Override
            public void run() {
                saveContentToCache();
                // The runnable reposts itself, giving one save every 15000 ms (15 s) until its
                // callbacks are removed.
                autoSaveHandler.postDelayed(this, 15000);
            }
        };
        autoSaveHandler.post(autoSaveRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback stops the self-reposting loop; the null checks cover an
        // onCreate that never reached startAutoSave.
        if (autoSaveHandler != null && autoSaveRunnable != null) {
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
        }
    }
}
