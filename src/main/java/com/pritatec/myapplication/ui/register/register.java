/*
 * Handles the two-step sign-up as two independent network calls, each starting from its own
 * button. Before any request, each step calls canRegister, which reads a stored flag. Each request
 * runs on its own background thread, then hops back to the UI thread to show the server's message
 * or a failure toast. Only a successful registration with code 200 closes the screen and returns
 * to login; the code request never closes it.
 */
package com.pritatec.myapplication.ui.register;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.Network;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.public_function.getpack;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Registration screen, opened from login. It first requests a code for the entered account
 * (event "register"), then posts account, code and password to user/register. Both steps are
 * refused locally unless MainActivity stored can_register as "1", as login does with can_login.
 */
public class register extends AppCompatActivity {

    /**
     * The code and password fields are bound to layout ids with other names; see the comment in
     * onCreate.
     */
    private EditText editTextAccount, editTextCode, editTextPassword;
    private Button sendCodeButton, registerButton;
    private TextView textViewLogin;
    private PrefsStorage prefsStorage;
    private Network network;
    private String apiUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_register);

        // Same ids as window_reset: editTextPassword holds the code, editTextConfirmPassword the
        // password.
        editTextAccount = findViewById(R.id.editTextAccount);
        editTextCode = findViewById(R.id.editTextPassword);
        editTextPassword = findViewById(R.id.editTextConfirmPassword);
        sendCodeButton = findViewById(R.id.sendcode);
        registerButton = findViewById(R.id.buttonRegister);
        textViewLogin = findViewById(R.id.textViewLogin);

        // The stored flags that canRegister reads come from this storage, shared with the rest of
        // the app.
        prefsStorage = new PrefsStorage(this);
        network = new Network();
        // Both endpoints are built from this base address plus the app's version name as a query
        // parameter.
        apiUrl = getString(R.string.api_url);

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRegister();
            }
        });

        // 已有账号，返回登录
        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private boolean canRegister() {
        // A missing flag reads as "", which is not "1", so registration is refused until the flag
        // has been stored.
        String status = prefsStorage.getString("can_register", "");
        if (!"1".equals(status)) {
            Toast.makeText(this, "此版本注册功能不可用", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void sendVerificationCode() {
        if (!canRegister()) {
            return;
        }
        // The account is sent as typed, with no trimming; the server's reply is what the user
        // sees.
        String account = editTextAccount.getText().toString();
        String url = apiUrl + "/api/index.php?module=user&action=getVerificationCode&version=" + getpack.getAppVersionName(this);

        JSONObject jsonObject = new JSONObject();
        // If building the body fails, the error is only printed and the request is still sent with
        // whatever fields were added.
        try {
            jsonObject.put("contact", account);
            jsonObject.put("event", "register");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Android does not allow network calls on the main thread, so the request runs on a new
        // thread, and any UI work returns through runOnUiThread.
        new Thread(() -> {
            try {
                // The first element of the result is taken as the response body and parsed as
                // JSON.
                String[] response = network.makeRequest(url, "POST", null, jsonObject.toString(), null);
                runOnUiThread(() -> {
                    try {
                        // 返回格式 {"data":{"code":..,"message":..}}
                        JSONObject data = new JSONObject(response[0]).getJSONObject("data");
                        Toast.makeText(register.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e("注册", "JSON解析失败");
                        e.printStackTrace();
                        Toast.makeText(register.this, "发送失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(register.this, "发送失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void performRegister() {
        if (!canRegister()) {
            return;
        }
        String account = editTextAccount.getText().toString();
        String code = editTextCode.getText().toString();
        String password = editTextPassword.getText().toString();
        // All three fields must be non-empty before any request, so a blank form costs no network
        // call.
        if (account.isEmpty() || code.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请填写账号、验证码和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = apiUrl + "/api/index.php?module=user&action=register&version=" + getpack.getAppVersionName(this);

        JSONObject jsonObject = new JSONObject();
        try {
            // The account goes out as identifier here, while the code request sends it as contact.
            jsonObject.put("identifier", account);
            jsonObject.put("verification_code", code);
            jsonObject.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(() -> {
            try {
                String[] response = network.makeRequest(url, "POST", null, jsonObject.toString(), null);
                runOnUiThread(() -> {
                    try {
                        JSONObject data = new JSONObject(response[0]).getJSONObject("data");
                        // 显示服务器返回的信息，注册成功后回到登录
                        Toast.makeText(register.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                        // Any other code leaves the screen open with the server's message, so the
                        // user can correct the input and try again.
                        if (data.getInt("code") == 200) {
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(register.this, "注册失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(register.this, "注册失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
