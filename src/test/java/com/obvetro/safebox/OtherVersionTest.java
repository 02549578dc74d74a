/*
 * Runs the second-password and account screens against the Backend rule: setting and then changing
 * a four-digit second password, changing the bound phone number with an SMS code, unregistering,
 * and opening the app's page in the system settings. Codes are read from the backend's state
 * through sentCode, and the phone-change screen checks its input in the same order as login.
 * Unregistering ends by killing the process; the JVM security manager is cleared after each test.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.obvetro.safebox.activity.PasswordSettingActivity;
import com.obvetro.safebox.activity.PhoneVerifyActivity;
import com.obvetro.safebox.activity.RevocationActivity;
import com.obvetro.safebox.activity.SecondPswActivity;
import com.obvetro.safebox.activity.SettingAccountActivity;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.manager.SecondPswManager;
import com.obvetro.safebox.manager.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Job 26: the second password and the account screens of the other version, in the build and working when started. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {
    @Rule
    public Backend backend = new Backend();

    @After
    @SuppressWarnings("removal")
    public void tearDown() {
        // Setting null drops any security manager a test installed, so later tests run without it.
        System.setSecurityManager(null);
    }

    @Test
    public void secondPasswordIsSetThenChangedOnlyWithTheOldOne() {
        MyApplication.get().setNotLock();
        Host host = new Host().start(SecondPswActivity.class);
        // With no second password set the banner offers to set one; once set it offers to change
        // it.
        assertEquals("设置", host.text(R.id.tv_secpsw_banner_setting));
        host.click(R.id.ctl_secpsw_banner).type(R.id.et_psw1, "12").type(R.id.et_psw2, "12").click(R.id.tv_ok);
        assertEquals("请输入4位密码", ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_psw1, "1234").type(R.id.et_psw2, "1234").click(R.id.tv_ok);
        assertEquals("修改", host.text(R.id.tv_secpsw_banner_setting));
        // Changing asks for the old password first; a wrong one gives the wrong-password toast and
        // the same input is used again for the right one.
        host.click(R.id.ctl_secpsw_banner).type(R.id.editText, "4321").click(R.id.tv_affirm);
        assertEquals(Host.app().getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        host.type(R.id.editText, "1234").click(R.id.tv_affirm);
        host.type(R.id.et_psw1, "5678").type(R.id.et_psw2, "5678").click(R.id.tv_ok);
        assertEquals("5678", SecondPswManager.get().getSecondPsw());
        // Only one window is left, so the old-password dialog closed once the right password was
        // given.
        assertEquals(1, host.windows().size());
    }

    @Test
    public void accountSettingsChangeThePhoneNumberWithTheSentCodeThenUnregister() throws Exception {
        Backend.login("13900000000");
        Host host = new Host().start(SettingAccountActivity.class);
        host.click(R.id.ll_pswsetting).top(PasswordSettingActivity.class);
        host.back().click(R.id.ll_updatePhoNum).top(PhoneVerifyActivity.class);
        host.type(R.id.et_phoneNum, "13911112222").click(R.id.tv_sendCode);
        host.waitFor(() -> host.text(R.id.tv_sendCode).endsWith(" S"));
        // Here too the agreement box has to be ticked before tv_ok sends the change.
        host.type(R.id.et_code, sentCode("13911112222")).click(R.id.iv_agreementBox).click(R.id.tv_ok);
        host.waitFor(() -> Host.app().getString(R.string.updatePhoNum_success).equals(ShadowToast.getTextOfLatestToast()));
        host.top(SettingAccountActivity.class);
        assertEquals("13911112222", UserManager.getUser().getPhoneNumber());
        // An SMS login with the new number comes back to the same account.
        String id = UserManager.getUserId();
        Backend.login("13911112222");
        // Logging in with the new number yields the same user id, so the server moved the number
        // instead of making a new account.
        assertEquals(id, UserManager.getUserId());
        Host.guardExit();
        host.click(R.id.ll_unregister).clickText("确定");
        // Unregistering ends in killing this process, which is what the wait looks for.
        host.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("", backend.state().getAsJsonArray("users").get(0).getAsJsonObject().get("registerUuid").getAsString());
    }

    @Test
    public void phoneChangeNeedsAValidNumberTheAgreementAndTheCodeSentToIt() throws Exception {
        Backend.login("13900000000");
        // Kept to show that the failed changes below leave the bound number as it was.
        String bound = UserManager.getUser().getPhoneNumber();
        // Serbia is not in the country-code table: the code goes out with 86, as the bind's does.
        Locale.setDefault(new Locale("sr", "RS"));
        Host host = new Host().start(SettingAccountActivity.class).click(R.id.ll_updatePhoNum);
        host.type(R.id.et_phoneNum, "10911112222").click(R.id.tv_sendCode);
        // The checks run in order: a bad number first, then a short code, then the unticked
        // agreement.
        assertEquals(Host.app().getString(R.string.customtoast_phone_number_wrong), ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_phoneNum, "13911112222").type(R.id.et_code, "12").click(R.id.tv_ok);
        assertEquals(Host.app().getString(R.string.customtoast_input_four_code), ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_code, "1234").click(R.id.tv_ok);
        assertEquals(Host.app().getString(R.string.login_agreement_hint), ShadowToast.getTextOfLatestToast());
        host.click(R.id.iv_agreementBox).click(R.id.tv_sendCode);
        host.waitFor(() -> host.text(R.id.tv_sendCode).endsWith(" S"));
        String code = sentCode("13911112222");
        assertTrue(backend.log(), backend.log().contains("SMS to 13911112222 (country 86)"));
        // The failure toast wraps the server's reason in updatePhoNum_error; for a wrong code the
        // reason is the verify_code_wrong text.
        String wrong = Host.app().getString(R.string.updatePhoNum_error, Host.app().getString(R.string.verify_code_wrong));
        host.type(R.id.et_code, code.equals("0000") ? "1111" : "0000").click(R.id.tv_ok);
        host.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast history lets the next wait see a new toast, not the identical one
        // just shown.
        ShadowToast.reset();
        // The right code typed with a different number than it was sent to is refused the same
        // way.
        host.type(R.id.et_phoneNum, "13911113333").type(R.id.et_code, code).click(R.id.tv_ok);
        host.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        host.top(PhoneVerifyActivity.class);
        assertEquals(bound, UserManager.getUser().getPhoneNumber());
        // The server no longer knows the account: the change fails and the stored login stays.
        String id = UserManager.getUserId();
        // Emptying the users array leaves the server without this account.
        backend.edit(state -> state.add("users", new JsonArray()));
        // The answer then carries no obj, and that reason is what the toast shows.
        String failed = Host.app().getString(R.string.updatePhoNum_error, "no obj");
        host.type(R.id.et_phoneNum, "13911112222").click(R.id.tv_ok);
        host.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(id, UserManager.getUserId());
    }

    /** The code the stand-in's SMS gateway sent to the number. */
    private String sentCode(String tel) throws Exception {
        return backend.state().getAsJsonObject("codes").getAsJsonObject(tel).get("code").getAsString();
    }

    @Test
    public void revocationOpensTheAppsSystemSettings() {
        Host host = new Host().start(RevocationActivity.class);
        assertTrue(host.screen(), host.screen().contains(Host.app().getString(R.string.app_name)));
        host.click(R.id.btn_go);
        // host.outside holds the intents sent out of the app; the last one is the intent the
        // button fired.
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + Host.app().getPackageName(), settings.getDataString());
    }
}
