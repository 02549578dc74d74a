/*
 * Runs a small in-app browser with two panels that swap in one screen: a WebView panel and a list
 * of saved links read from DbUrlOperator. Text from the address field goes through
 * converKeywordLoadOrSearch and then loadUrl, which always shows the WebView panel before loading.
 * Each page start updates the address field, the shared currentUrlBean and the like icon. The like
 * icon's selected state stands for whether the current URL is stored, and toggling it writes to or
 * deletes from the database and then refreshes the saved-links list. Scheme routing in
 * shouldOverrideUrlLoading hands non-web links to other activities.
 */
package com.obvetro.safebox.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.db.DbUrlOperator;
import com.obvetro.safebox.obj.UrlBean;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BrowserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The links panel and the WebView panel are shown one at a time: loadUrl shows the WebView and
     * hides this one, and the collect button does the reverse.
     */
    private ConstraintLayout ctl_collect;
    private ConstraintLayout ctl_webview;
    /**
     * Placeholder shown in place of the list when the database has no saved links.
     */
    private ConstraintLayout ctl_nourlcollect;
    private RecyclerView recyclerView;
    private WebView webView;

    private EditText et_search;
    private ImageView iv_last;
    private ImageView iv_next;
    private ImageView iv_refresh;
    private ImageView iv_like;
    private ImageView iv_collect;

    /**
     * One bean is reused for every page: onPageStarted sets its url, onReceivedTitle its title,
     * and a like sets createTime, so a save stores whatever values the latest page callbacks left
     * in it.
     */
    private UrlBean currentUrlBean = new UrlBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_browser);
        // initView must run first, because initWebview configures the webView field that initView
        // assigns.
        initView();
        initWebview();
    }

    private void initView() {
        ctl_collect = findViewById(R.id.ctl_collect);
        ctl_webview = findViewById(R.id.ctl_webview);
        ctl_nourlcollect = findViewById(R.id.ctl_nourlcollect);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        adapter = new Adapter();
        // refresh is called before setAdapter, but it only needs recyclerView and
        // ctl_nourlcollect, which are already assigned above.
        adapter.refresh();
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);

        webView = findViewById(R.id.webview);

        et_search = findViewById(R.id.et_search);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for every editor action, so the Enter key or IME action is always
                // consumed here.
                onEditAction();
                return true;
            }
        });
        et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Selecting all on focus means the next typed text replaces the whole address
                // instead of adding to it.
                if (hasFocus) {
                    et_search.selectAll();
                }
            }
        });
        ImageView iv_topLeft = findViewById(R.id.iv_topLeft);
        iv_topLeft.setOnClickListener(this);
        ImageView iv_search = findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);

        iv_last = findViewById(R.id.iv_last);
        iv_last.setOnClickListener(this);

        iv_next = findViewById(R.id.iv_next);
        iv_next.setOnClickListener(this);

        iv_refresh = findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(this);

        iv_like = findViewById(R.id.iv_like);
        // The selected state is the only record of whether the current page is saved;
        // onPageStarted and the like click keep it in step with the database.
        iv_like.setSelected(false);
        iv_like.setOnClickListener(this);

        iv_collect = findViewById(R.id.iv_collect);
        iv_collect.setOnClickListener(this);

    }

    private void initWebview() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Slog.e("onPageStarted-url = " + url);
                // Shows the real loaded URL, including redirects, in the address field.
                et_search.setText(url);
                // Moving focus to the page takes it off the address field, so tapping the field
                // again fires the select-all focus listener.
                webView.requestFocus();
                currentUrlBean.url = url;

                // A database lookup on every page start sets the like icon, so pages saved earlier
                // show as liked.
                boolean exist = DbUrlOperator.get().queryByUrl(url);
                if (exist)
                    iv_like.setSelected(true);
                else
                    iv_like.setSelected(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Slog.e("onPageFinished-url = " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail, map and phone links open in another app through ACTION_VIEW; if no
                // activity can take them, the exception is printed and the WebView still skips the
                // link.
                if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("intent://")) {
                    try {
                        // Clearing the component and selector and adding BROWSABLE means the
                        // parsed intent can only reach activities that accept browsable links, not
                        // a named component. If parsing or launching throws, control falls through
                        // to the code after the if chain.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        startActivityIfNeeded(intent, -1);
                        return true;
                    } catch (Exception e) {
                    }
                } else if (url.startsWith("http") || url.startsWith("ftp")) {
                    // Below Android O the page is loaded into the same WebView by hand. From O on,
                    // the default super call returns false and the WebView loads it itself.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        try {
                            view.loadUrl(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        //查询能处理该链接的应用
                        List<ResolveInfo> resInfo = getPackageManager()
                                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (resInfo.size() > 0) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            try {
                                startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                    return true;
                }
                //intent:// 解析失败时按普通链接处理
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    try {
                        view.loadUrl(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Slog.e("onReceivedTitle = " + title);
                currentUrlBean.title = title;
            }
        });
        WebSettings wss = webView.getSettings();
        wss.setSupportZoom(true);//设置WebView可触摸放大缩小
        wss.setBuiltInZoomControls(false);//设置启用内置的缩放控件
        wss.setDisplayZoomControls(false);//设置是否显示缩放按钮
        wss.setUseWideViewPort(true);//设置此属性，可任意比例缩放，即：可双击放大或则缩小
        wss.setLoadWithOverviewMode(true);//设置此属性，自适应屏幕
        wss.setDefaultTextEncodingName("UTF-8");
        wss.setJavaScriptCanOpenWindowsAutomatically(true);//JS调用window.open无反应，经过此设置，解决网页弹出新窗口问题
        wss.setJavaScriptEnabled(true);//设置支持JS

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //https页面不加载http内容
            // From Lollipop on, an https page will not load http sub-resources.
            wss.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        wss.setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级

        //根据网络状况设置缓存模式
        if (DeviceUtil.hasNetConnect()) {
            wss.setCacheMode(WebSettings.LOAD_DEFAULT);//根据cache-control决定是否从网络上取数据
        } else {
            wss.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//没网，则从本地获取，即离线加载
        }
        wss.setDomStorageEnabled(true);


        //设置应用缓存目录
        wss.setDatabaseEnabled(true);
        // The app cache lives in a directory private to this app.
        File dir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE);
        String cacheDirPath = dir.getPath();
        wss.setAppCachePath(cacheDirPath);
        wss.setAppCacheEnabled(true);


        //设置图片加载方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wss.setLoadsImagesAutomatically(true);
        } else {
            wss.setLoadsImagesAutomatically(false);
        }
        //设置文件资源访问权限
        wss.setAllowFileAccess(false);
        //设置启用地理定位功能
        wss.setGeolocationEnabled(true);
        wss.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");

        //隐藏密码输入，防止被窃取，该方法早已经弃用，且被修改成没有什么用，因此不能保证这种密码输入方式是安全的。
        wss.setSavePassword(false);
    }

    public void onEditAction() {
        // Empty input does nothing; otherwise the text is turned into a URL or a search, loaded,
        // and the keypad is hidden.
        String keyword = et_search.getText().toString();
        if (!TextUtils.isEmpty(keyword)) {
            loadUrl(converKeywordLoadOrSearch(keyword));
            DeviceUtil.hindSoftKeyPad(et_search);
        }
    }

    public void loadUrl(String url) {
        // Loading always switches to the WebView panel, so a saved link tapped in the list opens
        // visibly.
        if (ctl_webview.getVisibility() != View.VISIBLE) {
            ctl_webview.setVisibility(View.VISIBLE);
            ctl_collect.setVisibility(View.GONE);
        }
        webView.loadUrl(url);
    }

    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String FILE = "file://";

    private static String converKeywordLoadOrSearch(String keyword) {
        String converUrl = keyword.trim();
        if (converUrl.startsWith("www.")) {
            converUrl = HTTP + converUrl;
        } else if (converUrl.startsWith("ftp.")) {
            converUrl = "ftp://" + converUrl;
        }

        boolean hasSpace = converUrl.contains(" ");
        boolean hasPeriod = converUrl.contains(".");
        boolean isNum = TextUtils.isDigitsOnly(converUrl.replace(".", ""));
        boolean isIPAddress = isNum && converUrl.replace(".", "").length() >= 4 && converUrl.contains(".");
        boolean isAboutPage = converUrl.contains("about:");
        boolean isFTPLink = converUrl.startsWith("ftp://");
        boolean isHttpLink = converUrl.startsWith(HTTP);
        boolean isHttpsLink = converUrl.startsWith(HTTPS);
        boolean isLocalFileLink = converUrl.startsWith(FILE);
        boolean isUrl = isFTPLink || isHttpLink || isLocalFileLink || isHttpsLink || isIPAddress;
        // Text with a space, or with no dot, is a search unless it contains "about:". For example,
        // "1234" has no dot and so is searched.
        boolean isSearch = (hasSpace || !hasPeriod) && !isAboutPage;
        if (isIPAddress) {
            if (!converUrl.startsWith(HTTP) || !converUrl.startsWith(HTTPS)) {
                converUrl = HTTP + converUrl;
            }
        }
        if (isSearch) {
            try {
                // URL encoding turns spaces into '+' and escapes non-ASCII characters as UTF-8
                // bytes, so the text fits in the wd query parameter.
                converUrl = URLEncoder.encode(converUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            converUrl = "http://www.baidu.com/s?wd=" + converUrl + "&ie=UTF-8";
        } else if (!isUrl) {
            converUrl = HTTP + converUrl;
        }
        return converUrl;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_search:
                onEditAction();
                break;
            case R.id.iv_last:
                // Back and forward only move when the WebView history has an entry in that
                // direction.
                if (webView.canGoBack())
                    webView.goBack();
                break;
            case R.id.iv_next:
                if (webView.canGoForward())
                    webView.goForward();
                break;
            case R.id.iv_refresh:
                webView.reload();
                break;
            case R.id.iv_like:
                // Nothing has started loading yet, so there is no URL to save or delete.
                if (TextUtils.isEmpty(currentUrlBean.url))
                    return;
                // Unselected means not stored, so the click inserts; the shown code treats -1 from
                // insertUrl as failure and keeps the icon unselected.
                if (!iv_like.isSelected()) {
                    currentUrlBean.createTime = System.currentTimeMillis();
                    long l = DbUrlOperator.get().insertUrl(currentUrlBean);
                    if (l != -1) {
                        iv_like.setSelected(true);
                        adapter.refresh();
                    } else {
                        ToastUtils.showToast("error：l=" + l);
                    }
                } else {
                    // Deletes by URL; a count of zero or less leaves the icon selected and shows
                    // the count in a toast.
                    int i = DbUrlOperator.get().deleteUrl(currentUrlBean.url);
                    if (i > 0) {
                        iv_like.setSelected(false);
                        adapter.refresh();
                    } else {
                        ToastUtils.showToast("error:i=" + i);
                    }
                }
                break;
            case R.id.iv_collect:
                // Shows the saved-links panel; the list is not reloaded here, because each like or
                // unlike already calls refresh.
                if (ctl_collect.getVisibility() != View.VISIBLE) {
                    ctl_collect.setVisibility(View.VISIBLE);
                    ctl_webview.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_topLeft:
                // Finishes the activity, then destroys the WebView so it stops loading.
                finish();
                webView.destroy();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the screen only when there is nothing left
        // to go back to.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }


    /**
     * Assigned in initView before any click can call refresh on it.
     */
    private Adapter adapter;

    class Adapter extends RecyclerView.Adapter<Holder> {
        private List<UrlBean> urlBeanList = new ArrayList<>();

        /**
         * Replaces the whole list from the database. When it is empty, the placeholder is shown,
         * the list is hidden, and the method returns before notifyDataSetChanged.
         */
        public void refresh() {
            urlBeanList = DbUrlOperator.get().queryAllUrl();
            if (urlBeanList.size() <= 0) {
                ctl_nourlcollect.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                return;

            }
            recyclerView.setVisibility(View.VISIBLE);
            ctl_nourlcollect.setVisibility(View.INVISIBLE);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_url_collection, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            UrlBean urlBean = urlBeanList.get(position);
            holder.tv_title.setText(urlBean.title);
            holder.tv_url.setText(urlBean.url);
            // createTime holds the milliseconds set at the moment of the like, wrapped in a Date
            // for display.
            holder.tv_date.setText(O.dateFormat.get().format(new Date(urlBean.createTime)));
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row reopens that link through loadUrl, which switches back to the
                    // WebView panel; rows with an empty URL are ignored.
                    if (TextUtils.isEmpty(urlBean.url))
                        return;
                    loadUrl(urlBean.url);
                }
            });
        }

        @Override
        public int getItemCount() {
            return urlBeanList.size();
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        public View view;
        public TextView tv_title;
        public TextView tv_url;
        public TextView tv_date;

        public Holder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            tv_title = view.findViewById(R.id.tv_title);
            tv_url = view.findViewById(R.id.tv_url);
            tv_date = view.findViewById(R.id.tv_date);
        }
    }
}
