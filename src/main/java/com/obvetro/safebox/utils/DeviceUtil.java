/*
 * Static device helpers: screen metrics and dp conversion, network and Wi-Fi state, a per-install
 * ID, soft keyboard and clipboard access, status-bar styling and the app settings page. The
 * screen, network and ID methods reach the system through MyApplication.get() or SPUtils, so they
 * need no Activity; the status-bar and settings helpers act on the Activity passed in.
 */
package com.obvetro.safebox.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.MyApplication;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtil {

    /**
     * 屏幕宽度 px
     */
    public static int getWindowWidth() {
        return MyApplication.get().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高度 px
     */
    public static int getWindowHeight() {
        return MyApplication.get().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 状态栏高度 px，取不到时为 0
     */
    public static int getStatusHeight(Activity activity) {
        // getIdentifier returns 0 when the platform has no such dimen, which is why a positive id
        // is required before reading it.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static float dip2px(Context context, float dp) {
        // Multiplies by the screen density; the added 0.5 rounds to nearest when a caller casts to
        // int, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, cast to 28.
        return dp * context.getResources().getDisplayMetrics().density + 0.5f;
    }

    public static boolean hasNetConnect() {
        NetworkInfo info = getActiveNetwork();
        // isConnected is false while a network is still connecting, so only an established link
        // counts.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // Mobile data, Ethernet and other transports all give false even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network or no service; both callers treat null as not
        // connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Wi-Fi 下的 IPv4 地址，如 "192.168.1.5"；没有时为 ""
     */
    public static String getWifiIp() {
        WifiManager wm = (WifiManager) MyApplication.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An empty string covers a missing Wi-Fi service or missing connection info, so callers
        // never need a null check.
        if (wm == null || wm.getConnectionInfo() == null) {
            return "";
        }
        // little-endian int
        int ip = wm.getConnectionInfo().getIpAddress();
        // getIpAddress gives 0 when Wi-Fi holds no address, which also yields an empty string.
        if (ip == 0) {
            return "";
        }
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language is compared, so zh_CN, zh_TW and plain zh all count.
        return "zh".equals(locale.getLanguage());
    }

    /**
     * 本机标识：首次生成 UUID 并保存，之后一直返回同一个
     */
    public static String getLastDeviceId() {
        String uuid = (String) SPUtils.get(C.SP.KEY_STR_UUID, "");
        // The first call stores a random UUID; later calls read it back, so the value stays the
        // same until the app's preferences are cleared.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SPUtils.put(C.SP.KEY_STR_UUID, uuid);
        }
        return uuid;
    }

    public static void hindSoftKeyPad(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works through the view's window token; a detached view has no token and nothing
        // is hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeypad(View view) {
        // Focus comes first because the input method shows the keyboard only for the focused view;
        // SHOW_IMPLICIT is a request, not a forced display.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever the clipboard held; "text" is only the clip's label, not its content.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 沉浸式状态栏：内容延伸到状态栏下，状态栏用 color 着色
     */
    public static void setTranslucentStatus(Activity activity, boolean on, int color) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // Together these let content lay out under the status bar while keeping insets stable when
        // bars change.
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (on) {
            // A colour from setStatusBarColor only takes effect with FLAG_TRANSLUCENT_STATUS
            // cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set on the window.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // ORing into the current visibility keeps flags set elsewhere, such as the
            // light-status-bar flag from setStatusBarMode.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | layoutFlags);
            window.setStatusBarColor(color);
        } else {
            // Turning off removes only the layout flags; the window flags and the status bar
            // colour set earlier stay as they are.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~layoutFlags);
        }
    }

    /**
     * dark 为 true 时状态栏图标为深色（Android 6.0 起）
     */
    public static void setStatusBarMode(Activity activity, boolean dark) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older versions return without
        // change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        // Read, change one bit, write back, so the layout flags from setTranslucentStatus survive.
        int flags = decorView.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * 打开本应用的系统设置页（权限被永久拒绝时）
     */
    public static void showInstalledAppDetails(Activity activity, String packageName, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        // The settings screen returns to the caller's onActivityResult, where this requestCode
        // tells the return apart from other results.
        activity.startActivityForResult(intent, requestCode);
    }
}
