/*
 * Shows a full-screen splash ad whose image and link come from intent extras. When either extra
 * holds a comma-separated list, one entry is picked at random. A countdown drives the button: it
 * shows the remaining seconds while disabled, then becomes a close button, and the screen closes
 * by itself when extend2 is "1". Tapping the image opens the chosen link with an ACTION_VIEW
 * intent. The back key does nothing, so the button or the auto-close are the only ways out.
 */
package com.pritatec.myapplication.ui.window_load;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.pritatec.myapplication.R;

import java.util.Random;

public class SplashAdActivity extends AppCompatActivity {

    private ImageView adImageView;
    private Button skipButton;
    private String jumpUrl;
    private String imgUrl;
    private String extend1;
    private String extend2;
    private String extend3;
    private String extend4;
    private String extend5;
    private int countdownSeconds;
    private CountDownTimer countDownTimer;

    private String selectedJumpUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);

        // 获取传递的广告信息
        jumpUrl = getIntent().getStringExtra("jump_url");
        imgUrl = getIntent().getStringExtra("img_url");
        // extend1 is a decimal integer string. It sets the countdown, floored at 2 seconds,
        // so "0" or "-3" both give 2, and so does an empty or non-numeric value.
        extend1 = getIntent().getStringExtra("extend1");
        extend2 = getIntent().getStringExtra("extend2");
        extend3 = getIntent().getStringExtra("extend3");
        extend4 = getIntent().getStringExtra("extend4");
        extend5 = getIntent().getStringExtra("extend5");

        // 设置倒计时秒数
        try {
            countdownSeconds = Math.max(Integer.parseInt(extend1), 2);
        } catch (NumberFormatException e) {
            countdownSeconds = 2;
        }

        adImageView = findViewById(R.id.adImageView);
        skipButton = findViewById(R.id.skipButton);

        // 检查图片链接是否有多个，并随机选择一个
        String[] imgUrls = imgUrl.split(",");
        String selectedImgUrl;
        if (imgUrls.length > 1) {
            Random random = new Random();
            selectedImgUrl = imgUrls[random.nextInt(imgUrls.length)];
        } else {
            selectedImgUrl = imgUrls[0];
        }
        Log.d("checkVersionInfo", "开始加载开屏广告: " + selectedImgUrl);
        // 加载广告图片
        Glide.with(this).load(selectedImgUrl).into(adImageView);

        // 检查跳转链接是否有多个，并随机选择一个
        String[] jumpUrls = jumpUrl.split(",");
        if (jumpUrls.length > 1) {
            Random random = new Random();
            selectedJumpUrl = jumpUrls[random.nextInt(jumpUrls.length)];
        } else {
            selectedJumpUrl = jumpUrls[0];
        }

        // 设置倒计时
        skipButton.setText("剩余 " + countdownSeconds + "秒");
        skipButton.setEnabled(false); // 初始状态禁用按钮

        // For 5 seconds this runs 5000 ms with a tick each second; the tick text uses integer
        // division, so the first tick at about 4999 ms shows 4 while the label set just before
        // shows 5.
        countDownTimer = new CountDownTimer(countdownSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                skipButton.setText("剩余 " + millisUntilFinished / 1000 + "秒");
            }

            public void onFinish() {
                skipButton.setText("关闭");
                skipButton.setEnabled(true); // 完成时启用按钮

                // 检查 extend2 的值，如果为 "1"，则在倒计时结束后关闭广告页面
                if ("1".equals(extend2)) {
                    finish();
                }
            }
        }.start();

        // 设置关闭按钮的点击事件
        skipButton.setOnClickListener(v -> finish());

        // 设置广告点击事件
        adImageView.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedJumpUrl));
            startActivity(browserIntent);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps the timer from reaching onFinish, with its button updates and finish
        // call, after the activity is gone.
        countDownTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        // 禁用返回按钮
    }
}
