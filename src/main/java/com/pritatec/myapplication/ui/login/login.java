/*
 * Logs the user in with an account and password, and optionally remembers both for next time.
 * onCreate fills the form from saved preferences and links the forgot-password and register
 * screens. The login button calls performLogin, which checks a "can_login" preference flag and
 * non-empty fields, then sends an asynchronous JSON POST through OkHttp with the app version name
 * in the query. When the nested data code is 200, the callback stores the token and login flags,
 * saves or clears the credentials according to the checkbox, and closes the activity; every other
 * outcome shows a Toast and keeps the screen open.
 */
package com.pritatec.myapplication.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.getpack;
import com.pritatec.myapplication.ui.register.register;
import com.pritatec.myapplication.ui.window_reset.ResetActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class login extends AppCompatActivity {

    private PrefsStorage prefsStorage;
    private EditText editTextAccount;
    private EditText editTextPassword;
    private CheckBox checkBoxRemember;
    private Button buttonLogin;
    /**
     * A single client created in onCreate and reused for each login attempt.
     */
    private OkHttpClient client;
    /**
     * Base server address from resources; the endpoint path is appended per request.
     */
    private String apiUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_login);

        editTextAccount = findViewById(R.id.editTextAccount);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);
        checkBoxRemember = findViewById(R.id.checkBoxRemember); // 获取 CheckBox

        prefsStorage = new PrefsStorage(this);  // 初始化 PrefsStorage
        client = new OkHttpClient();
        apiUrl = getString(R.string.api_url);

        // 读取保存的登录信息
        String savedIdentifier;
        String savedPassword ;
        savedIdentifier = prefsStorage.getString("identifier", "");
        savedPassword = prefsStorage.getString("password", "");


        // The form is prefilled only when both values were saved; the box is then ticked, so a
        // later successful login keeps them stored.
        if (!savedIdentifier.isEmpty() && !savedPassword.isEmpty()) {
            editTextAccount.setText(savedIdentifier);
            editTextPassword.setText(savedPassword);
            checkBoxRemember.setChecked(true);
        }

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performLogin();
            }
        });

        TextView forgotPasswordView = findViewById(R.id.textViewForgotPassword);
        TextView registerView = findViewById(R.id.textViewRegister);

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(login.this, ResetActivity.class);
                startActivity(intent);
            }
        });

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(login.this, register.class);
                startActivity(intent);
            }
        });
    }


    private void performLogin() {

        String identifier = editTextAccount.getText().toString();
        String password = editTextPassword.getText().toString();
        // Login proceeds only when "can_login" is exactly the string "1"; a missing key reads as
        // "" and blocks it before any request is made.
        String status = prefsStorage.getString("can_login", "");

        if(!"1".equals(status)){
            Toast.makeText(this, "此版本登录功能不可用", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查是否填写了账号和密码
        if (identifier.isEmpty() || password.isEmpty()) {
            // The check is on untrimmed text, so a field holding only spaces passes.
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;

        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifier", identifier);
            jsonObject.put("password", password);

            // The two fields are serialized into a JSON object and sent with a UTF-8 JSON media
            // type.
            RequestBody body = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json; charset=utf-8"));
            // The app version name goes into the query string alongside the module and action
            // parameters.
            Request request = new Request.Builder()
                    .url(apiUrl + "/api/index.php?module=user&action=login"+ "&version=" + getpack.getAppVersionName(this))
                    .post(body)
                    .build();

            // 异步发送请求
            client.newCall(request).enqueue(new Callback() {
                // OkHttp calls this off the main thread when the request cannot complete, so the
                // Toast is posted with runOnUiThread.
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(login.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // isSuccessful covers HTTP 2xx only; any other status skips parsing and shows
                    // a generic server error.
                    if (response.isSuccessful()) {
                        try {
                            // 解析响应体
                            JSONObject jsonResponse = new JSONObject(response.body().string());
                            // The reply has two levels: a top-level "message" and a nested "data"
                            // object with its own "code", "message" and, on success, "token".
                            // Success is judged by data.code alone, and any missing key throws
                            // into the catch below.
                            JSONObject data = jsonResponse.getJSONObject("data");
                            String msg = jsonResponse.getString("message");
                            String description = data.getString("message");

                            if (data.getInt("code") == 200) {
                                // 登录成功，更新 PrefsStorage 中的信息
                                prefsStorage.putString("login_success", "true");  // 保存登录状态
                                // The token stored here is what other screens read from "token"
                                // for their authenticated requests.
                                prefsStorage.putString("token", data.getString("token"));  // 保存token
                                prefsStorage.putString("profile_status_code", "200");

                                // 如果复选框被选中，保存账号和密码到 PrefsStorage
                                if (checkBoxRemember.isChecked()) {
                                    // Stored exactly as typed; onCreate reads these same keys to
                                    // prefill the form next time.
                                    prefsStorage.putString("identifier", identifier);
                                    prefsStorage.putString("password", password);
                                } else {
                                    // 如果复选框没有被选中，清除之前保存的账号和密码
                                    prefsStorage.remove("identifier");
                                    // Unticking the box and logging in successfully wipes any
                                    // credentials saved earlier.
                                    prefsStorage.remove("password");
                                }

                                prefsStorage.putString("login_success", "true");

                                // finish runs on the UI thread after the Toast is queued,
                                // returning the user to the screen that opened this one.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 显示服务器返回的成功信息
                                        Toast.makeText(login.this, msg + ": " + description, Toast.LENGTH_LONG).show();

                                        // 登录成功，关闭当前 Activity
                                        finish();
                                    }
                                });
                            } else {
                                // A failed login leaves stored preferences unchanged and the
                                // activity open.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 显示服务器返回的失败信息
                                        Toast.makeText(login.this, msg + ": " + description, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(login.this, "解析响应失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        // Closed explicitly here; on the success path, reading body().string()
                        // consumes and closes the body.
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(login.this, "登录失败，服务器错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

        } catch (Exception e) {
            // Reached if building the JSON or the Request throws, for example an invalid URL from
            // the configured base address.
            e.printStackTrace();
            Toast.makeText(this, "创建请求失败", Toast.LENGTH_SHORT).show();
        }
    }
}
