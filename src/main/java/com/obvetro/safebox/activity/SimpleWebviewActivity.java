/*
 * Shows a single web page inside the app. start puts the title and URL into extras and calls
 * setNotLock before starting. onCreate finishes at once when the URL is empty. Otherwise initViews
 * wires the back button and title, and initWebView sets up the clients, settings and cache before
 * loading the URL. Back walks the page history first, and on old platforms the zoom buttons are
 * fetched by reflection and hidden on every touch.
 */
package com.obvetro.safebox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.ToastUtils;

import java.lang.reflect.Method;

/**
 * 简易webview
 */
public class SimpleWebviewActivity extends BaseActivity {

    public WebView webView;
    public ZoomButtonsController zoomButtonsController;
    /**
     * Both come from the intent extras; title may be empty, in which case the page's own title is
     * shown.
     */
    public String url, title;
    public TextView titleView;

    /**
     * setNotLock is called before startActivity, so the mark is already set when the
     * new activity starts.
     */
    public static void start(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, SimpleWebviewActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_URL", url);
        MyApplication.get().setNotLock();
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simplewebview);
        Intent intent = getIntent();
        title = intent.getStringExtra("EXTRA_TITLE");
        url = intent.getStringExtra("EXTRA_URL");
        // An empty or missing URL ends the activity before any view or WebView setup.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToast("url==null");
            finish();
            return;
        }
        initViews();
        initWebView();
    }

    public final void initViews() {
        ImageView ivBack = findViewById(R.id.iv_back);
        // The back icon is recolored to white through ImgUtil.changeColor.
        ivBack.setImageBitmap(ImgUtil.changeColor(R.mipmap.icon_back_black, Color.WHITE));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        webView = findViewById(R.id.webview);
    }

    public final void initWebView() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load every link itself instead of handing it
                // elsewhere.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so pages with certificate problems are not
                // shown.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String atitle) {
                // The page title fills the bar only when no title extra was given.
                if (TextUtils.isEmpty(title)) {
                    titleView.setText(atitle);
                }
            }

        });

        WebSettings settings = webView.getSettings();
        // Saved passwords and file access are turned off; JavaScript and pinch zoom stay on,
        // without on-screen zoom controls.
        settings.setSavePassword(false);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(true);// 设置是否支持缩放
        settings.setBuiltInZoomControls(true);// 设置是否出现缩放工具
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);// 支持双击缩放
        settings.setLoadWithOverviewMode(true);// 自适应屏幕
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);

        // From Honeycomb on, the on-screen controls are hidden through settings; below it, the
        // controller is fetched by reflection and hidden in onTouchEvent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        } else {
            initZoomButtonsController();
        }
        // 设置webView缓存
        String dbPath = getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath();
        // The app cache lives in the app's private "cache" directory.
        settings.setAppCachePath(dbPath);
        settings.setAppCacheEnabled(true);
        // 设置缓存模式,根据是否联网,决定是否读取
        if (DeviceUtil.hasNetConnect()) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // 离线优先
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history and closes the activity only when none is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    // 通过反射获取缩放按钮控制器
    public final void initZoomButtonsController() {
        try {
            Class<?> classType = Class.forName("android.webkit.WebView");
            Method method = classType.getMethod("getZoomButtonsController");
            // On failure the exception is printed and the controller stays null, so onTouchEvent
            // skips it.
            zoomButtonsController = (ZoomButtonsController) method.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        super.onTouchEvent(motionEvent);
        if (zoomButtonsController != null) {
            zoomButtonsController.setVisible(false);
        }
        // Every touch is reported as handled after the zoom buttons are hidden.
        return true;
    }

}
