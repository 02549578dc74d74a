package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.obvetro.safebox.activity.PasswordSettingActivity;
import com.obvetro.safebox.activity.PhoneVerifyActivity;
import com.obvetro.safebox.activity.RevocationActivity;
import com.obvetro.safebox.activity.SettingAccountActivity;
import com.obvetro.safebox.manager.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 26: the account screens of the other version, in the build and working when started. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {
    @Rule
    public Backend backend = new Backend();

    @Test
    public void accountSettingsChangeThePhoneNumberOnTheServer() throws Exception {
        Backend.login("13900000000");
        Host host = new Host().start(SettingAccountActivity.class);
        host.click(R.id.ll_pswsetting).top(PasswordSettingActivity.class);
        host.back().click(R.id.ll_updatePhoNum).top(PhoneVerifyActivity.class);
        host.type(R.id.et_phoneNum, "13911112222").type(R.id.et_code, "1234").click(R.id.tv_ok);
        assertEquals(Host.app().getString(R.string.login_agreement_hint), ShadowToast.getTextOfLatestToast());
        host.click(R.id.iv_agreementBox).click(R.id.tv_ok);
        host.waitFor(() -> Host.app().getString(R.string.updatePhoNum_success).equals(ShadowToast.getTextOfLatestToast()));
        host.top(SettingAccountActivity.class);
        assertEquals("13911112222", UserManager.getUser().getPhoneNumber());
        assertEquals("13911112222", backend.state().getAsJsonArray("users").get(0).getAsJsonObject().get("phoneNumber").getAsString());
    }

    @Test
    public void revocationOpensTheAppsSystemSettings() {
        Host host = new Host().start(RevocationActivity.class);
        assertTrue(host.screen(), host.screen().contains(Host.app().getString(R.string.app_name)));
        host.click(R.id.btn_go);
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + Host.app().getPackageName(), settings.getDataString());
    }
}
