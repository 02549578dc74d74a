/*
 * Drives the login screens through Host, which starts activities, taps views and waits on
 * conditions, against the Backend rule, whose JSON state holds the SMS codes it issued and the
 * registered users. Each test reads the issued code for a number through sentCode and types it
 * back. The tests cover the send-code countdown, the area code taken from the device locale, input
 * checks in the order the login screen applies them, a pull-to-refresh that picks up a membership
 * paid on the server, and gates that ask first for login and then for membership.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvetro.safebox.activity.LoginActivity;
import com.obvetro.safebox.activity.PayActivity;
import com.obvetro.safebox.activity.RandomPswActivity;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.NetUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Locale;

/** Jobs 10 and 16: SMS login and registration, the user tab and its refresh, the login and VIP gates. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Declared as a JUnit rule, so it wraps every test in this class; sentCode and all assertions
     * on server state read through this instance.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Looks up codes.<tel>.code in the backend's JSON state; if no code was sent to tel the lookup
     * hits null and throws, so callers first wait for the countdown that shows the send succeeded.
     */
    private String sentCode(String tel) throws Exception {
        return backend.state().getAsJsonObject("codes").getAsJsonObject(tel).get("code").getAsString();
    }

    @Test
    public void logsInWithTheSmsCodeFromTheUserTab() throws Exception {
        // Opens the user tab (item_right) and taps the user name, which while logged out leads to
        // the login screen checked next.
        Host host = new Host().start(HomeActivity.class).click(R.id.item_right).click(R.id.tv_userName);
        host.top(LoginActivity.class);
        host.type(R.id.et_phoneNum, "13800000000").click(R.id.tv_sendCode);
        // The answer may come while the tap is handled: the countdown then already runs.
        host.waitFor(() -> host.text(R.id.tv_sendCode).endsWith(" S"));
        // Accepts any label from "50 S" to "59 S", so a few ticks that already passed before this
        // read don't fail the test.
        assertTrue(host.text(R.id.tv_sendCode), host.text(R.id.tv_sendCode).matches("5\\d S"));
        assertFalse(host.view(R.id.tv_sendCode).isEnabled());
        // Advancing the main looper's clock by 60 seconds runs the countdown out, after which the
        // button shows its idle label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", host.text(R.id.tv_sendCode));

        // The agreement box must be ticked before tv_login, or the login is refused with the
        // agreement toast.
        host.type(R.id.et_code, sentCode("13800000000")).click(R.id.iv_agreementBox).click(R.id.tv_login);
        // Either state can be seen first depending on when the answer is handled: the login screen
        // finishing, or home already on top.
        host.waitFor(() -> host.top().isFinishing() || host.top() instanceof HomeActivity);
        host.top(HomeActivity.class);
        String screen = host.screen();
        // The user-tab header joins phone, id and membership status; 10001 is the id expected for
        // the first user this backend registers.
        assertTrue(screen, screen.contains("13800000000 | id：10001 | 您还不是会员"));
        // The registration carries the app's channels.
        assertEquals("ANDROID", backend.state().getAsJsonArray("users").get(0).getAsJsonObject().get("regChannel").getAsString());
    }

    @Test
    @Config(qualifiers = "uz-rUZ")
    public void registersWithTheAreaCodeOfTheDevicesCountry() throws Exception {
        Host host = new Host().start(LoginActivity.class);
        host.type(R.id.et_phoneNum, "13800000000").click(R.id.tv_sendCode);
        host.waitFor(() -> host.text(R.id.tv_sendCode).endsWith(" S"));
        host.type(R.id.et_code, sentCode("13800000000")).click(R.id.iv_agreementBox).click(R.id.tv_login);
        host.waitFor(UserManager::isLogin);
        // Under the uz-rUZ qualifier the stored number gets 998 and a plus in front: typed
        // "13800000000" becomes "+99813800000000".
        assertEquals("+99813800000000", UserManager.getUser().getPhoneNumber());
    }

    @Test
    public void sendCodeTapSendsOnceAndFallsBackToChinasCode() throws Exception {
        // Serbia is not in the country-code table: the code goes out with 86, as login's does.
        Locale.setDefault(new Locale("sr", "RS"));
        Host host = new Host().start(LoginActivity.class).type(R.id.et_phoneNum, "13800000000");
        // The tap disables the button before the answer comes, so no second request can follow.
        host.view(R.id.tv_sendCode).performClick();
        assertFalse(host.view(R.id.tv_sendCode).isEnabled());
        host.waitFor(() -> host.text(R.id.tv_sendCode).endsWith(" S"));
        // The backend log records the number and the country code the request carried; with sr-RS
        // as default locale it has to be 86.
        assertTrue(backend.log(), backend.log().contains("SMS to 13800000000 (country 86)"));
    }

    @Test
    public void refusesABadPhoneAShortCodeNoAgreementAndAWrongCode() throws Exception {
        Host host = new Host().start(LoginActivity.class);
        // With both fields empty the phone check is the first to fail.
        host.click(R.id.tv_login);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_phoneNum, "10800000000").click(R.id.tv_sendCode);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // The phone now passes, so the two-digit code is the next thing refused.
        host.type(R.id.et_phoneNum, "13800000000").type(R.id.et_code, "12").click(R.id.tv_login);
        assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
        // Four digits pass the length check; the unticked agreement box is what refuses this tap.
        host.type(R.id.et_code, "1234").click(R.id.tv_login);
        assertEquals("请先阅读并同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());

        host.click(R.id.tv_sendCode).waitFor(() -> host.text(R.id.tv_sendCode).endsWith(" S"));
        // Picks a code sure to differ from the one sent: 1111 when the sent code is 0000,
        // otherwise 0000.
        host.type(R.id.et_code, sentCode("13800000000").equals("0000") ? "1111" : "0000").click(R.id.iv_agreementBox).click(R.id.tv_login);
        // A wrong code is only caught by the server, so this waits for the failure toast instead
        // of asserting at once.
        host.waitFor(() -> "登录失败：验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        host.top(LoginActivity.class);
        assertFalse(UserManager.isLogin());
    }

    @Test
    public void pullToRefreshShowsTheMembershipPaidMeanwhile() throws Exception {
        Backend.login("13900000000");
        Host host = new Host().start(HomeActivity.class).click(R.id.item_right);
        assertEquals("立即开通", host.text(R.id.tv_getvip));
        // Records the payment on the server only; the local user is untouched, so the button text
        // can change only if the refresh fetches the account again.
        backend.paid(UserManager.getUserId(), 12);

        pull((SwipeRefreshLayout) host.view(R.id.swiperefresh));
        host.waitFor(() -> host.text(R.id.tv_getvip).equals("立即续费"));
        assertEquals("会员有效期至：" + UserManager.getUser().getVipExpireDate(), host.text(R.id.tv_vipDate));
        // Once the refreshed account is shown the spinner must have stopped.
        assertFalse(((SwipeRefreshLayout) host.view(R.id.swiperefresh)).isRefreshing());
    }

    /**
     * Drags the list down and lets go. Robolectric runs view animations without calling the view's
     * onAnimationEnd, which is where the spinner reports the pull, so that call is made here.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // All events share the down time t; move and up events step their event time by 16 ms so
        // the gesture reads as a drag.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 60 px each take the finger from y=50 to y=650; the isRefreshing
            // assertion below checks that drag was long enough to start a refresh.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 50 + i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 650, 0));
        assertTrue(layout.isRefreshing());
        // onAnimationEnd is protected on View, hence the reflective lookup and setAccessible.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // ViewGroup children are skipped, so only leaf views such as the spinner get the
            // onAnimationEnd call.
            if (!(child instanceof ViewGroup)) {
                end.invoke(child);
            }
        }
    }

    @Test
    public void gatesAskForLoginThenForMembership() throws Exception {
        // Tapping the album entry while logged out leads to the login screen.
        Host host = new Host().start(HomeActivity.class).clickText("相册");
        host.top(LoginActivity.class);
        // Back on home, the random-password screen is opened; toggling its switch while logged out
        // only shows a toast.
        host.back().start(RandomPswActivity.class).click(R.id.switch_randomPsw);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        Backend.login("13900000000");
        host.click(R.id.switch_randomPsw);
        // Logged in but not a member, the same switch brings up the members-only dialog.
        assertTrue(host.screen(), host.screen().contains("该功能仅限会员使用"));
        host.clickText("开通会员").top(PayActivity.class);
        host.back();
        // Leaving the pay screen without paying leaves the setting off.
        assertFalse(UserSetting.isOpenRandomPsw());

        backend.paid(UserManager.getUserId(), 1);
        // Fetches the account right away so the local user holds the paid membership when the
        // switch is tapped.
        NetUtil.get().getAccountByUserId(UserManager.getUserId());
        host.click(R.id.switch_randomPsw);
        assertTrue(UserSetting.isOpenRandomPsw());
    }
}
