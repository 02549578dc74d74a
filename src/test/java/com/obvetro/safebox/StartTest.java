/*
 * Checks the first launch: the agreement must be accepted, then five welcome pages lead to
 * password setup above home, and SPUtils records both steps as flags. After both activities are
 * finished, a second launch skips agreement and welcome and goes straight to home with its lock.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvetro.safebox.activity.TextPswSettingActivity;
import com.obvetro.safebox.activity.WelcomeActivty;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunAgreesWalksTheWelcomePagesAndAsksForAPassword() {
        Host host = Host.launch();
        assertTrue(host.screen(), host.screen().contains("同意"));
        host.click(R.id.btn_affirm);
        host.top(WelcomeActivty.class);
        // Exactly five taps of tv_next leave the welcome pages; with fewer, WelcomeActivty stays
        // on top.
        for (int page = 1; page <= 5; page++) {
            host.click(R.id.tv_next);
        }
        host.top(TextPswSettingActivity.class);
        assertEquals(HomeActivity.class, host.stack.get(0).get().getClass());
        assertTrue((boolean) SPUtils.get("agreement_privacy", false));
        assertTrue((boolean) SPUtils.get("has_show_welcome", false));

        // A later start goes straight to home (and its lock).
        host.stack.get(1).get().finish();
        host.stack.get(0).get().finish();
        // Lets both finishes complete before the second launch reads the saved flags.
        host.settle();
        Host again = Host.launch();
        assertEquals(HomeActivity.class, again.stack.get(0).get().getClass());
        again.top(TextPswSettingActivity.class);
    }
}
