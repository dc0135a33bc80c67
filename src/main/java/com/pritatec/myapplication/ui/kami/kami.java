/*
 * Takes a 32-character card code typed by the user and posts it as JSON to the server's useCard
 * endpoint, with the stored login token sent as a cookie. onCreate wires the submit button, and
 * its click handler checks the length before calling submitCardCode. submitCardCode builds the
 * request on the UI thread, runs the blocking network call on a new thread, and posts a Toast back
 * to the UI thread with the result. Server code 200 counts as success; any other code, an
 * unparseable response or an IOException shows a failure message.
 */
package com.pritatec.myapplication.ui.kami;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class kami extends AppCompatActivity {

    /**
     * Read only for the login token saved under "token".
     */
    private PrefsStorage prefsStorage;
    private Network network;
    private EditText applicationInfo;  // 用于输入卡密
    private Button submitButton;       // 提交按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_kami);

        // 初始化SharedPreferences和网络类
        prefsStorage = new PrefsStorage(this);
        network = new Network();

        // 绑定UI组件
        applicationInfo = findViewById(R.id.application_info);  // 获取输入卡密的EditText
        submitButton = findViewById(R.id.submit_button);        // 获取提交按钮

        // 设置提交按钮的点击事件
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取输入的卡密
                String cardCode = applicationInfo.getText().toString().trim();

                // 检查卡密是否为32位
                if (cardCode.length() != 32) {
                    // Reached for any trimmed input that is not exactly 32 characters, e.g. 31, 33
                    // or an empty field with length 0; no request is sent.
                    Toast.makeText(kami.this, "请输入有效的32位卡密", Toast.LENGTH_SHORT).show();
                } else {
                    // 发起充卡密请求
                    submitCardCode(cardCode);
                }
            }
        });
    }

    /**
     * Must run on the UI thread, because it can show a Toast synchronously before the worker
     * thread starts.
     */
    private void submitCardCode(final String cardCode) {
        // 获取token
        String token = prefsStorage.getString("token", "");
        String apiUrl = getString(R.string.api_url) + "/api/index.php?module=Profile&action=useCard";

        // 构建JSON请求数据
        JSONObject postData = new JSONObject();
        try {
            postData.put("card_code", cardCode);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "构建请求数据失败", Toast.LENGTH_SHORT).show();
            // Returning here means no thread is started when the body cannot be built.
            return;
        }

        // 设置请求头
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        // 设置cookie
        final String cookie = "token=" + token;

        // 在子线程中执行网络请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 发起POST请求
                    String[] response = network.makeRequest(apiUrl, "POST", headers, postData.toString(), cookie);
                    // Only the first element of the returned array is used, as the response body
                    // text.
                    String responseBody = response[0];

                    // 解析JSON响应
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // getInt and getString throw if "code" or "message" is missing, so such a
                        // body ends in the parse-failure branch below rather than in either result
                        // Toast.
                        final int code = jsonResponse.getInt("code");
                        final String message = jsonResponse.getString("message");

                        // 在UI线程中显示结果
                        runOnUiThread(new Runnable() {
                            // Toasts must be shown on the UI thread, hence runOnUiThread; code and
                            // message are final locals so this Runnable can capture them.
                            @Override
                            public void run() {
                                if (code == 200) {
                                    Toast.makeText(kami.this, "卡密充值成功: " + message, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(kami.this, "卡密充值失败: " + message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(kami.this, "解析响应失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    // Any IOException from makeRequest ends here with a Toast and no retry.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(kami.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
