/*
 * Lets a user ask the server for a password-reset code and then submit that code with a new
 * password. Each button builds a JSON body from the input fields and sends it on a new thread to
 * an endpoint under the api_url string resource. The parsed reply is handed back to the UI thread
 * and shown as a toast. Replies are read as an object whose "data" member holds a numeric "code"
 * and a "message", where 200 means success.
 */
package com.pritatec.myapplication.ui.window_reset;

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

import java.io.IOException;

import org.json.JSONObject;

public class ResetActivity extends AppCompatActivity {

    private EditText editTextAccount, editTextPassword, editTextConfirmPassword;
    private Button sendCodeButton, resetButton;
    private TextView textViewLogin;
    private Network network;
    private String apiUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_reset);

        editTextAccount = findViewById(R.id.editTextAccount);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextConfirmPassword = findViewById(R.id.editTextConfirmPassword);
        sendCodeButton = findViewById(R.id.sendcode);
        resetButton = findViewById(R.id.buttonRegister);
        textViewLogin = findViewById(R.id.textViewLogin);

        // One Network instance and one base URL are shared by both requests.
        network = new Network();
        apiUrl = getString(R.string.api_url);

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sends the account text as "contact" with event "resetpassword"; the server's message is
     * shown whatever the code, so both success and refusal reach the user in the server's own
     * words.
     */
    private void sendVerificationCode() {
        String account = editTextAccount.getText().toString();
        String url = apiUrl + "/api/index.php?module=user&action=getVerificationCode";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("contact", account);
            jsonObject.put("event", "resetpassword");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The request blocks, so it runs off the main thread, where Android forbids network calls;
        // the toast is then posted back with runOnUiThread.
        new Thread(() -> {
            try {
                String[] response = network.makeRequest(url, "POST", null, jsonObject.toString(), null);
                runOnUiThread(() -> {
                    try {
                        // Only the first element of the returned array is read as the reply body;
                        // a body that is not JSON, or that lacks "data", "code" or "message",
                        // lands in the catch below and shows the generic failure toast.
                        JSONObject responseObject = new JSONObject(response[0]);
                        JSONObject data = responseObject.getJSONObject("data");
                        int code = data.getInt("code");

                        if (code == 200) {
                            Toast.makeText(ResetActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ResetActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e("发送邮件", "JSON解析失败");
                        e.printStackTrace();
                        Toast.makeText(ResetActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("发送邮件", "请求失败");
                runOnUiThread(() -> Toast.makeText(ResetActivity.this, "发送失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Submits account, code and new password; on code 200 a fixed success text is shown and the
     * screen stays open, otherwise the server's message is shown.
     */
    private void resetPassword() {
        String account = editTextAccount.getText().toString();
        String verificationCode = editTextPassword.getText().toString(); // 使用密码输入框的内容作为验证码
        String newPassword = editTextConfirmPassword.getText().toString(); // 使用确认密码输入框的内容作为新密码
        String url = apiUrl + "/api/index.php?module=user&action=resetPassword";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("identifier", account);
            jsonObject.put("verification_code", verificationCode);
            jsonObject.put("new_password", newPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(() -> {
            try {
                String[] response = network.makeRequest(url, "POST", null, jsonObject.toString(), null);
                runOnUiThread(() -> {
                    try {
                        JSONObject responseObject = new JSONObject(response[0]);
                        JSONObject data = responseObject.getJSONObject("data");
                        int code = data.getInt("code");

                        if (code == 200) {
                            Toast.makeText(ResetActivity.this, "密码重置成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ResetActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ResetActivity.this, "重置失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(ResetActivity.this, "重置失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
