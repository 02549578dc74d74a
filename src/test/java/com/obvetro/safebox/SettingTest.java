/*
 * Drives the settings screen, reached from home through settings(), against the server state held
 * by the Backend rule. It covers the user agreement and about pages, logout behind a confirmation
 * dialog, and unregistering. Unregistering is checked twice: once with a session the server
 * rejects, which must leave local data alone, and once with the real session, which must clear the
 * server's uuid, wipe local data and end the process.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.webkit.WebView;

import com.obvetro.safebox.activity.AboutActivity;
import com.obvetro.safebox.activity.SimpleWebviewActivity;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 17: the settings screen's agreement page, about, logout and unregister. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    @Rule
    public Backend backend = new Backend();

    @After
    public void tearDown() {
        // Runs after every test because the JVM-wide security manager outlives the test that set
        // it.
        System.setSecurityManager(null);
    }

    private Host settings() {
        // The settings item may lie below the fold, so it is scrolled into view before the click.
        return new Host().start(HomeActivity.class).click(R.id.item_right).scrollTo(R.id.item_setting).click(R.id.item_setting);
    }

    @Test
    public void opensTheAgreementAndAbout() {
        Host host = settings().click(R.id.ll_agreement);
        SimpleWebviewActivity page = host.top(SimpleWebviewActivity.class);
        assertTrue(host.screen().contains("用户协议"));
        // The web view must really have loaded the page's own url, not just shown the agreement
        // title.
        assertEquals(page.url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        host.back().click(R.id.ll_about).top(AboutActivity.class);
        // The update check is expected to report that this is already the latest version.
        host.click(R.id.tv_update);
        assertTrue(host.screen(), host.screen().contains("当前已是最新版本"));
    }

    @Test
    public void logsOutAfterAsking() throws Exception {
        Backend.login("13900000000");
        Host host = settings().click(R.id.ll_logout);
        // Logout only asks at first; tv_queding confirms and clears the user.
        assertTrue(host.screen().contains("确定退出登录吗？"));
        host.click(R.id.tv_queding);
        assertFalse(UserManager.isLogin());
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        // With nobody logged in, the same item only toasts that the user is not logged in.
        host.click(R.id.ll_logout);
        assertEquals("您还未登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unregistersOnTheServerThenWipesAndExits() throws Exception {
        // The unregister path deletes the user's folder, which needs the storage permission.
        shadowOf(MyApplication.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Backend.login("13900000000");
        File userDir = new File(Path.getUserPath());
        // mkdirs must succeed, so the box folder is new and proves later that the folder's
        // contents were wiped.
        assertTrue(new File(userDir, "box").mkdirs());
        String session = UserManager.getUser().getRegisterUuid();
        Host host = settings();

        // A session the server no longer knows is not unregistered, and nothing is wiped.
        backend.edit(state -> state.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("registerUuid", "elsewhere"));
        host.click(R.id.ll_unregister).clickText("确定注销");
        host.waitFor(() -> "注销失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // The failed unregister left the user folder in place.
        assertTrue(userDir.exists());

        // Puts the real session back so the server accepts the next unregister.
        backend.edit(state -> state.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("registerUuid", session));
        // Set before the successful unregister, which ends by killing the app's process.
        Host.guardExit();
        host.click(R.id.ll_unregister).clickText("确定注销");
        // Success is seen as the shadow process marking its own pid as killed.
        host.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        // The server blanks the user's registerUuid to an empty string.
        assertEquals("", backend.state().getAsJsonArray("users").get(0).getAsJsonObject().get("registerUuid").getAsString());
        assertFalse(userDir.exists());
        assertTrue(shadowOf((ActivityManager) MyApplication.get().getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
        assertTrue(host.stack.isEmpty());
    }
}
