/*
 * Shows the logged-in user's profile from intent extras and lets the user change nickname,
 * signature, email, phone, password and avatar. Each change runs on a new thread: postProfile
 * sends a JSON POST through Network, parses code, message and data, and returns to the UI thread
 * to update the fields and labels through the show helpers. sendCode requests verification codes
 * for contact changes, and uploadAvatar uploads the picked image before posting its file name. The
 * nickname, signature, email and phone fields hold the current values that dialogs prefill and
 * success callbacks overwrite.
 */
package com.pritatec.myapplication.ui.UserProfile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.databinding.WindowEditEmailBinding;
import com.pritatec.myapplication.databinding.WindowEditPhoneBinding;
import com.pritatec.myapplication.databinding.WindowUserProfileBinding;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressUtil;
import com.pritatec.myapplication.public_function.UploadFile;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.kami.kami;
import com.pritatec.myapplication.ui.login.login;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen opened from MyFragment with the cached profile as extras. Edits go to the
 * profile module with the token as a Bearer header, as getUserProfile sends it; after each change
 * login_success is set to "true" so MyFragment reloads the profile on resume.
 */
public class UserProfileActivity extends AppCompatActivity {

    private static final String TAG = "UserProfileActivity";
    /**
     * Request code that onActivityResult matches to recognise the gallery result.
     */
    private static final int PICK_IMAGE = 1;

    private WindowUserProfileBinding binding;
    private PrefsStorage prefsStorage;
    /**
     * A single instance is shared by every worker thread. makeRequest keeps its state in local
     * variables only.
     */
    private Network network;
    /**
     * Base URL from resources; every endpoint in this screen is appended to it.
     */
    private String apiUrl;
    /**
     * After onCreate, nickname, signature, email and phone are never null, because valueOf maps
     * missing extras to empty strings. The dialogs' isEmpty checks rely on this.
     */
    private String nickname;
    private String signature;
    private String email;
    private String phone;

    /**
     * Called on the UI thread with the successful response's data.
     */
    private interface OnSuccess {
        /**
         * data can be null when the response has no data object, because optJSONObject returns
         * null in that case.
         */
        void run(JSONObject data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WindowUserProfileBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        prefsStorage = new PrefsStorage(this);
        network = new Network();
        apiUrl = getString(R.string.api_url);

        // 显示传递过来的用户信息
        Intent intent = getIntent();
        // email and phone must be set before showEmail and showPhone run, since those helpers read
        // the fields instead of taking arguments.
        email = valueOf(intent.getStringExtra("email"));
        phone = valueOf(intent.getStringExtra("phone"));
        binding.textViewUsername.setText("用户名：" + valueOf(intent.getStringExtra("username")));
        showNickname(valueOf(intent.getStringExtra("nickname")));
        showSignature(valueOf(intent.getStringExtra("signature")));
        showEmail();
        showPhone();
        binding.textViewRole.setText("角色：" + valueOf(intent.getStringExtra("role")));
        String expires = valueOf(intent.getStringExtra("membership_expires"));
        binding.textViewMembershipExpires.setText("会员到期：" + (expires.isEmpty() ? "未开通" : expires));
        // Points and is_developer arrive as int extras that default to 0, so a missing developer
        // flag shows as 否.
        binding.textViewPoints.setText("积分：" + intent.getIntExtra("points", 0));
        binding.textViewIsDeveloper.setText("开发者：" + (intent.getIntExtra("is_developer", 0) == 1 ? "是" : "否"));
        showAvatar(valueOf(intent.getStringExtra("avatar_url")));

        // The lambdas read the fields when clicked, so a dialog opened after a successful edit is
        // prefilled with the new value.
        binding.textViewEditNickname.setOnClickListener(v -> showEditTextDialog("修改昵称", "nickname", nickname));
        binding.textViewEditSignature.setOnClickListener(v -> showEditTextDialog("修改签名", "signature", signature));
        binding.textViewChangeAvatar.setOnClickListener(v -> {
            // The gallery result comes back through onActivityResult with request code PICK_IMAGE.
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pick, PICK_IMAGE);
        });
        binding.textViewEditEmail.setOnClickListener(v -> showEditEmailDialog());
        binding.textViewEditPhone.setOnClickListener(v -> showEditPhoneDialog());
        binding.buttonChangePassword.setOnClickListener(v -> showChangePasswordDialog());
        binding.textViewRechargePoints.setOnClickListener(v -> startActivity(new Intent(this, kami.class)));
        binding.buttonLogout.setOnClickListener(v -> logout());
    }

    /**
     * Maps null to an empty string, so later isEmpty checks and concatenation never receive null.
     */
    private static String valueOf(String s) {
        return s == null ? "" : s;
    }

    private void showNickname(String value) {
        nickname = value;
        binding.textViewNickname.setText("昵称：" + nickname);
    }

    private void showSignature(String value) {
        signature = value;
        binding.textViewSignature.setText("签名：" + (signature.isEmpty() ? "未设置" : signature));
    }

    private void showEmail() {
        binding.textViewEmail.setText("邮箱：" + (email.isEmpty() ? "未绑定" : email));
    }

    private void showPhone() {
        binding.textViewPhone.setText("手机：" + (phone.isEmpty() ? "未绑定" : phone));
    }

    /**
     * fileName is a stored name, not a full URL; it is appended to the avatar endpoint. The
     * bundled user drawable is shown when the name is empty, while loading, and when loading
     * fails.
     */
    private void showAvatar(String fileName) {
        if (fileName.isEmpty()) {
            binding.imageViewAvatar.setImageResource(R.drawable.user);
        } else {
            Glide.with(this).load(apiUrl + "/avatars/get.php?filename=" + fileName)
                    .placeholder(R.drawable.user).error(R.drawable.user).into(binding.imageViewAvatar);
        }
    }

    /**
     * The token is read again for each request, so a value changed elsewhere is picked up. An
     * empty token still sends the header, and a 401 answer then leads to login.
     */
    private String token() {
        return prefsStorage.getString("token", "");
    }

    /**
     * POSTs body to module=profile&action=... with the Bearer token. 200 runs onSuccess and sets
     * login_success; 401 opens login; anything else shows the server's message.
     */
    private void postProfile(String action, JSONObject body, String successText, OnSuccess onSuccess) {
        new Thread(() -> {
            try {
                // Every profile request carries the app version in its query string.
                String url = apiUrl + "/api/index.php?module=profile&action=" + action + "&version=" + getpack.getAppVersionName(this);
                Log.d(TAG, "Request URL: " + url);
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token());
                // Network returns the body even for HTTP error statuses, so the branches below
                // follow the JSON code rather than the HTTP status.
                String[] response = network.makeRequest(url, "POST", headers, body.toString(), null);
                Log.d(TAG, "Response: " + response[0]);
                JSONObject jsonResponse = new JSONObject(response[0]);
                // A body that is not JSON, or that lacks code, throws JSONException and ends in
                // the network-error toast.
                int code = jsonResponse.getInt("code");
                String message = jsonResponse.optString("message", "修改失败");
                JSONObject data = jsonResponse.optJSONObject("data");
                runOnUiThread(() -> {
                    if (code == 200) {
                        // login_success is set on every success, including a password change whose
                        // callback does nothing.
                        prefsStorage.putString("login_success", "true");
                        onSuccess.run(data);
                        Toast.makeText(this, successText, Toast.LENGTH_SHORT).show();
                    } else if (code == 401) {
                        Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, login.class));
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Network or JSON parsing error: ", e);
                runOnUiThread(() -> Toast.makeText(this, "网络错误，修改失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * One dialog serves both nickname and signature. field is both the JSON key and the selector
     * in the success callback, so any field other than nickname updates the signature label.
     */
    private void showEditTextDialog(String title, String field, String current) {
        View view = getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        TextView dialogTitle = view.findViewById(R.id.dialogTitle);
        EditText input = view.findViewById(R.id.editTextInput);
        dialogTitle.setText(title);
        input.setText(current);
        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The value is trimmed but sent even when empty; an empty signature then shows
                    // as 未设置.
                    String value = input.getText().toString().trim();
                    JSONObject body = new JSONObject();
                    try {
                        body.put(field, value);
                    } catch (JSONException e) {
                        // put throws only for a null key, and field is never null here.
                        throw new RuntimeException(e);
                    }
                    postProfile("updateProfile", body, "修改成功", data -> {
                        if ("nickname".equals(field)) {
                            // The label is updated from the local value, not from the server's
                            // data.
                            showNickname(value);
                        } else {
                            showSignature(value);
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Passwords are sent without trimming, unlike the other inputs, so leading and trailing spaces
     * count.
     */
    private void showChangePasswordDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        EditText current = view.findViewById(R.id.editTextCurrentPassword);
        EditText newPassword = view.findViewById(R.id.editTextNewPassword);
        new AlertDialog.Builder(this)
                .setTitle("修改密码")
                .setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("old_password", current.getText().toString());
                        body.put("new_password", newPassword.getText().toString());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // Nothing on screen changes on success; only the toast and login_success
                    // follow.
                    postProfile("changePassword", body, "密码修改成功", data -> { });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The old email stays read-only. When no email is bound, both the old address and its code row
     * are hidden, and old_code is sent empty.
     */
    private void showEditEmailDialog() {
        WindowEditEmailBinding dialogBinding = WindowEditEmailBinding.inflate(getLayoutInflater());
        dialogBinding.textViewTitle.setText("修改邮箱");
        dialogBinding.editTextOldEmail.setText(email);
        dialogBinding.editTextOldEmail.setEnabled(false);
        // 没有旧邮箱时不需要旧邮箱验证码
        if (email.isEmpty()) {
            dialogBinding.editTextOldEmail.setVisibility(View.GONE);
            dialogBinding.constraintLayoutOldEmailCode.setVisibility(View.GONE);
        }
        // The dialog is created before the listeners are set so the submit callback can dismiss
        // it. Submit is a view in the layout, not an AlertDialog button, so the dialog stays open
        // when the change fails.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogBinding.getRoot()).create();
        dialogBinding.textViewGetOldCode.setOnClickListener(v -> sendCode(email));
        dialogBinding.textViewGetNewCode.setOnClickListener(v -> sendCode(dialogBinding.editTextNewEmail.getText().toString().trim()));
        dialogBinding.buttonSubmit.setOnClickListener(v -> {
            String newValue = dialogBinding.editTextNewEmail.getText().toString().trim();
            changeContact("email", dialogBinding.editTextOldEmailCode.getText().toString().trim(), newValue,
                    dialogBinding.editTextNewEmailCode.getText().toString().trim(), () -> {
                        // email changes only after the server accepts, so a failure keeps both the
                        // old value and the open dialog.
                        email = newValue;
                        showEmail();
                        dialog.dismiss();
                    });
        });
        dialog.show();
    }

    /**
     * Same flow as the email dialog, using the phone views and type phone.
     */
    private void showEditPhoneDialog() {
        WindowEditPhoneBinding dialogBinding = WindowEditPhoneBinding.inflate(getLayoutInflater());
        dialogBinding.textViewTitle.setText("修改手机号");
        dialogBinding.editTextOldPhone.setText(phone);
        dialogBinding.editTextOldPhone.setEnabled(false);
        // 没有旧手机号时不需要旧手机验证码
        if (phone.isEmpty()) {
            dialogBinding.editTextOldPhone.setVisibility(View.GONE);
            dialogBinding.constraintLayoutOldPhoneCode.setVisibility(View.GONE);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogBinding.getRoot()).create();
        dialogBinding.textViewGetOldCode.setOnClickListener(v -> sendCode(phone));
        dialogBinding.textViewGetNewCode.setOnClickListener(v -> sendCode(dialogBinding.editTextNewPhone.getText().toString().trim()));
        dialogBinding.buttonSubmit.setOnClickListener(v -> {
            String newValue = dialogBinding.editTextNewPhone.getText().toString().trim();
            changeContact("phone", dialogBinding.editTextOldPhoneCode.getText().toString().trim(), newValue,
                    dialogBinding.editTextNewPhoneCode.getText().toString().trim(), () -> {
                        phone = newValue;
                        showPhone();
                        dialog.dismiss();
                    });
        });
        dialog.show();
    }

    /**
     * Builds the body shared by email and phone changes: type selects the contact, old_code
     * verifies the current one and is empty when none is bound, and new_code verifies new_value.
     * onSuccess runs on the UI thread through postProfile and ignores the response data.
     */
    private void changeContact(String type, String oldCode, String newValue, String newCode, Runnable onSuccess) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", type);
            body.put("old_code", oldCode);
            body.put("new_value", newValue);
            body.put("new_code", newCode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        postProfile("changeContact", body, "修改成功", data -> onSuccess.run());
    }

    /**
     * Asks the user module for a code sent to contact; the answer is read as ResetActivity reads
     * it (data.code and data.message).
     */
    private void sendCode(String contact) {
        // The check runs before any thread starts, for example when the new-address field was left
        // blank.
        if (contact.isEmpty()) {
            Toast.makeText(this, "请先输入邮箱或手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            try {
                String url = apiUrl + "/api/index.php?module=user&action=getVerificationCode&version=" + getpack.getAppVersionName(this);
                JSONObject body = new JSONObject();
                body.put("contact", contact);
                body.put("event", "change_contact");
                // Sent without an Authorization header, unlike postProfile.
                String[] response = network.makeRequest(url, "POST", null, body.toString(), null);
                Log.d(TAG, "Code response: " + response[0]);
                // The message is read from data, not from the top level. A missing data object or
                // message throws and shows 发送失败. No code is checked, so the server's own text is
                // shown for a refusal too.
                JSONObject data = new JSONObject(response[0]).getJSONObject("data");
                String message = data.getString("message");
                runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Send code error: ", e);
                runOnUiThread(() -> Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Clears the token and the profile state MyFragment reads; login_success makes MyFragment
     * fetch the profile again on resume, which now answers as logged out.
     */
    private void logout() {
        prefsStorage.remove("token");
        // profile_status_code is overwritten with an empty string rather than removed, so readers
        // get empty instead of their default.
        prefsStorage.putString("profile_status_code", "");
        // Each cached profile key is removed here; a newly cached profile field needs its key
        // added to this list.
        String[] keys = {"user_id", "username", "nickname", "email", "phone", "role", "points",
                "is_developer", "signature", "membership_expires", "avatar_url"};
        for (String key : keys) {
            prefsStorage.remove(key);
        }
        prefsStorage.putString("login_success", "true");
        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
        // finish returns to the previous screen, whose resume then reloads the profile.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a matching request code and a returned Uri are required; a cancelled pick is not
        // RESULT_OK and is ignored.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadAvatar(data.getData());
        }
    }

    /**
     * Uploads the picked image as NewDetailsActivity does (part "file", the answer's "url"), then
     * saves the stored file name (the url's filename parameter) as the profile's avatar_url.
     */
    private void uploadAvatar(Uri imageUri) {
        // The spinner is shown before the thread starts and hidden on the UI thread on every exit
        // path.
        ProgressUtil.loading(this, true);
        new Thread(() -> {
            try {
                // The content Uri is copied to a cache file because UploadFile reads from a File.
                File imageFile = UploadFile.copyToCache(this, imageUri);
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token());
                String[] response = new UploadFile().upload(apiUrl + "/avatars/image_api/index.php", headers, imageFile, "file");
                Log.d("图片上传", "Response: " + response[0]);
                JSONObject responseJson = new JSONObject(response[0]);
                int code = responseJson.getInt("code");
                String url = responseJson.optString("url");
                String message = responseJson.optString("message", "图片上传失败");
                runOnUiThread(() -> {
                    ProgressUtil.loading(this, false);
                    if (code == 200) {
                        Uri uri = Uri.parse(url);
                        // For example, .../get.php?filename=a.jpg yields a.jpg. A url without that
                        // parameter falls back to its last path segment, so .../avatars/b.png
                        // yields b.png.
                        String fileName = uri.getQueryParameter("filename");
                        if (fileName == null) {
                            fileName = valueOf(uri.getLastPathSegment());
                        }
                        // Copied to an effectively final local for the lambda, since fileName may
                        // be reassigned above.
                        String avatarName = fileName;
                        JSONObject body = new JSONObject();
                        try {
                            body.put("avatar_url", avatarName);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // A second request saves the uploaded name to the profile, and the new
                        // avatar appears only after that request succeeds.
                        postProfile("updateProfile", body, "头像修改成功", data -> showAvatar(avatarName));
                    } else if (code == 401) {
                        // A 401 from the upload opens login without a toast, unlike postProfile.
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
