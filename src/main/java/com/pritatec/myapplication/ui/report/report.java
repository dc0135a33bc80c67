/*
 * Sends one report about an app to the server and shows the server's answer. onCreate reads the
 * app's id, name and icon from the intent, shows the name and icon, and wires the button to
 * submitReport. submitReport collects the spinner choice and the two trimmed text fields into a
 * JSON body. It shows a loading indicator, posts on a background thread, and hides the indicator
 * again on the UI thread whatever the outcome.
 */
package com.pritatec.myapplication.ui.report;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.databinding.ReportViewBinding;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.ProgressUtil;
import com.pritatec.myapplication.public_function.getpack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report screen for one app, started from AppInfoActivity's menu with the extras app_name, app_id
 * and app_icon. The report goes to report/submitReport with the token as cookie; the server's
 * message is shown either way.
 */
public class report extends AppCompatActivity {

    private ReportViewBinding binding;
    private PrefsStorage prefsStorage;
    private Network network;
    /**
     * Kept as a field because submitReport puts it in each request body, while name and icon are
     * only needed in onCreate.
     */
    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ReportViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        prefsStorage = new PrefsStorage(this);
        network = new Network();

        // 获取应用信息
        String appName = getIntent().getStringExtra("app_name");
        appId = getIntent().getStringExtra("app_id");
        String appIcon = getIntent().getStringExtra("app_icon");

        binding.appNameReport.setText(appName);
        // Glide loads the icon address in the background and puts it in the image view when it
        // arrives.
        Glide.with(this).load(appIcon).into(binding.appIcon);

        // 举报类型来自布局中的 @array/report_types
        binding.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport();
            }
        });
    }

    private void submitReport() {
        // String.valueOf turns a missing selection into the text "null" rather than throwing.
        String type = String.valueOf(binding.reportTypeSpinner.getSelectedItem());
        String description = binding.detailDescription.getText().toString().trim();
        String contact = binding.contactInfo.getText().toString().trim();

        // Without a stored token the cookie is just "token=", and the server decides what to do
        // with it.
        String token = prefsStorage.getString("token", "");
        String apiUrl = getString(R.string.api_url) + "/api/index.php?module=report&action=submitReport&version=" + getpack.getAppVersionName(this);

        // 构建JSON请求数据
        JSONObject postData = new JSONObject();
        try {
            postData.put("app_id", appId);
            postData.put("type", type);
            postData.put("description", description);
            postData.put("contact", contact);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "构建请求数据失败", Toast.LENGTH_SHORT).show();
            return;
        }

        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        final String cookie = "token=" + token;

        // The indicator must be hidden on both paths below, which is why each one calls loading
        // with false first.
        ProgressUtil.loading(this, true);

        // 在子线程中执行网络请求
        new Thread(() -> {
            try {
                String[] response = network.makeRequest(apiUrl, "POST", headers, postData.toString(), cookie);
                runOnUiThread(() -> {
                    ProgressUtil.loading(this, false);
                    try {
                        // This reply is read at the top level for code and message, unlike the
                        // register replies, which wrap them in data.
                        JSONObject jsonResponse = new JSONObject(response[0]);
                        int code = jsonResponse.getInt("code");
                        // 显示服务器返回的信息
                        Toast.makeText(report.this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                        // Only code 200 closes the screen; for other codes the form stays filled
                        // so the user can resend.
                        if (code == 200) {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(report.this, "解析响应失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    ProgressUtil.loading(this, false);
                    Toast.makeText(report.this, "举报失败，请检查网络", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
}
