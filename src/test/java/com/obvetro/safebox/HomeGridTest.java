/*
 * Drives the home screen under Robolectric through Host. With no saved user, grid entries and the
 * add menu must lead to LoginActivity; once the user is restored, each one must open its own
 * screen. A second test checks that the grid's adapter still holds eight items after its fragment
 * view is rebuilt. The helper opens() checks the top screen and its text, then presses back and
 * expects Home again.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.activity.AlbumActivity;
import com.obvetro.safebox.activity.BrowserActivity;
import com.obvetro.safebox.activity.CalculatorActivity;
import com.obvetro.safebox.activity.FileActivity;
import com.obvetro.safebox.activity.LoginActivity;
import com.obvetro.safebox.activity.NoteActivity;
import com.obvetro.safebox.activity.NoteEditActivity;
import com.obvetro.safebox.activity.PaperActivity;
import com.obvetro.safebox.activity.TextCodeActivity;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.home.HomeFragment;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.obj.User;
import com.obvetro.safebox.temp.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

    /** The screen is up and shows the text (its own "+" menu is then closed), and back returns home. */
    private static void opens(Host host, Class<? extends Activity> screen, String shows) {
        // top(cls) fails with the current screen dump when another activity is on top.
        host.top(screen);
        // The screen dump is the failure message, so a miss shows what was visible.
        assertTrue(host.screen(), host.screen().contains(shows));
        // Screens reached with texts starting "添加" or "从相册" get iv_add_pop tapped first, because
        // Host.back hands the key to the uppermost window, popups included.
        if (shows.startsWith("添加") || shows.startsWith("从相册")) {
            host.click(R.id.iv_add_pop);
        }
        // back() settles first, so any finish has been followed before Home is checked.
        host.back().top(HomeActivity.class);
    }

    @Test
    public void gridAndAddMenuAskForLoginFirstThenOpenEachScreen() throws Exception {
        // The logged-in user is kept in a local so it can be saved again after clearing.
        Vault.login();
        User user = UserManager.getUser();
        // With no user saved, every entry tried below must stop at LoginActivity.
        UserManager.clearUser();
        Host host = new Host().start(HomeActivity.class);

        host.clickText("我的");
        assertTrue(host.screen(), host.screen().contains("未登录，点击登录"));
        host.clickText("首页").clickText("相册");
        opens(host, LoginActivity.class, "登录");
        host.click(R.id.iv_add).click(R.id.ctl_add_note);
        opens(host, LoginActivity.class, "登录");
        host.click(R.id.iv_add_pop);

        UserManager.saveUser(user);
        host.clickText("相册");
        opens(host, AlbumActivity.class, "相册");
        host.clickText("笔记");
        opens(host, NoteActivity.class, "笔记");
        host.clickText("文件");
        opens(host, FileActivity.class, "文件");
        host.clickText("证件");
        opens(host, PaperActivity.class, "证件");
        host.click(R.id.iv_add).click(R.id.ctl_add_pic);
        opens(host, AlbumActivity.class, "从相册导入");
        host.click(R.id.iv_add).click(R.id.ctl_add_card);
        opens(host, PaperActivity.class, "从相册导入");
        host.click(R.id.iv_add).click(R.id.ctl_add_file);
        opens(host, FileActivity.class, "添加文件");
        // The note entry reaches NoteEditActivity and needs two back presses to reach Home, so
        // opens() is not used here.
        host.click(R.id.iv_add).click(R.id.ctl_add_note).top(NoteEditActivity.class);
        host.back().back();
        host.click(R.id.iv_add).click(R.id.ctl_add_browser);
        // An empty text always matches contains(), so only the screen class is checked.
        opens(host, BrowserActivity.class, "");
        host.clickText("浏览器");
        opens(host, BrowserActivity.class, "");
        host.clickText("文本加密");
        opens(host, TextCodeActivity.class, "");

        // The test ends on CalculatorActivity without going back.
        host.clickText("视频").top(TestActivity.class);
        host.click(R.id.bt_incall).top(TextCodeActivity.class);
        host.back().click(R.id.bt_jisuanqi).top(CalculatorActivity.class);
    }

    @Test
    public void gridKeepsEightEntriesWhenItsViewIsMadeAgain() {
        Host host = Host.home();
        // The grid fragment sits in framlayout and is looked up through the framework fragment
        // manager.
        HomeFragment grid = (HomeFragment) host.top(HomeActivity.class).getFragmentManager().findFragmentById(R.id.framlayout);
        // Detach then attach, each with commitNow, tears down and recreates the fragment's view at
        // once.
        grid.getFragmentManager().beginTransaction().detach(grid).commitNow();
        grid.getFragmentManager().beginTransaction().attach(grid).commitNow();
        // settle() draws and idles the looper so the RecyclerView lays out its new adapter.
        host.settle();
        assertEquals(8, ((RecyclerView) host.view(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
