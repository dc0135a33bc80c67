/*
 * Shows a form with one text field and a submit button; clicking only checks whether the field is
 * empty and shows a matching Toast, without storing or sending the text.
 */
package com.pritatec.myapplication.ui.lookup;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pritatec.myapplication.R;

public class lookup extends Activity {    @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.window_lookup);

    EditText applicationInfo = findViewById(R.id.application_info);
    Button submitButton = findViewById(R.id.submit_button);

    submitButton.setOnClickListener(v -> {
        String info = applicationInfo.getText().toString();
        // Untrimmed, so whitespace alone counts as filled in.
        if (info.isEmpty()) {
            Toast.makeText(this, "请填写信息", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
        }
    });

}



}
