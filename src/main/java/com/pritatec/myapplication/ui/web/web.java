/*
 * Shows a web page in a WebView with a title bar, a back button and a menu that opens the page in
 * the system browser. The intent supplies the title, the address and the token flag. The token
 * cookie is set for the address before the first load, so the first request already carries it. A
 * progress bar follows loading and hides at 100.
 */
package com.pritatec.myapplication.ui.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.pritatec.myapplication.R;
import com.pritatec.myapplication.databinding.WindowWebBinding;
import com.pritatec.myapplication.public_function.PrefsStorage;

/**
 * Web page of a community entry whose url is not a class name. EXTRA_TOKEN carries the entry's
 * is_token flag: when it is "1" the stored token goes with the page as the cookie "token=<t>",
 * the same cookie the other requests send.
 */
public class web extends AppCompatActivity {

    private WindowWebBinding binding;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WindowWebBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String title = getIntent().getStringExtra("EXTRA_TITLE");
        // Kept as a field so the menu can fall back to it before the WebView reports an address of
        // its own.
        url = getIntent().getStringExtra("EXTRA_URL");
        String isToken = getIntent().getStringExtra("EXTRA_TOKEN");

        binding.title.setText(title);

        // 返回按钮
        binding.backIcon.setOnClickListener(v -> finish());

        // 菜单按钮：在浏览器中打开
        binding.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(web.this, v);
                popupMenu.getMenuInflater().inflate(R.menu.web_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning false for other items lets the popup menu handle them in its
                        // default way.
                        if (item.getItemId() == R.id.menu_open) {
                            // 打开当前页面，页面还没加载时用传入的地址
                            String pageUrl = binding.webview.getUrl() != null ? binding.webview.getUrl() : url;
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
                            return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        WebView webView = binding.webview;
        // JavaScript and DOM storage are off by default in a WebView; pages that use scripts or
        // local storage need both.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());
        // 进度条跟随页面加载，加载完成后隐藏
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                binding.progressBar.setProgress(newProgress);
                // At 100 the bar is hidden; a later navigation reports values below 100 and shows
                // it again.
                binding.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        // "1".equals also handles a missing extra, so a null flag sends no cookie.
        if ("1".equals(isToken)) {
            String token = new PrefsStorage(this).getString("token", "");
            // The cookie is bound to this address, so it goes with requests to that site, not to
            // other sites the page links to.
            CookieManager.getInstance().setCookie(url, "token=" + token);
        }
        webView.loadUrl(url);
    }
}
