/*
 * Covers the member-function grids and the settings behind them. It checks the screen each grid
 * cell opens and the toggles that stop at a login or VIP prompt. It feeds shake and turn-over exit
 * gestures through accelerometer events and checks hiding the task from recents, the shuffled
 * unlock keypad and the calculator launcher icon. Setup clears the user and the gravity sensor
 * singleton and sets a lock password. Helpers tap grid cells by adapter position, read toggle
 * states, and open screens past the lock.
 */
package com.obvetro.safebox;

import static com.obvetro.safebox.LockTest.enter;
import static com.obvetro.safebox.LockTest.slot;
import static com.obvetro.safebox.LockTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.activity.AlarmActivity;
import com.obvetro.safebox.activity.AnalogCallSettingActivity;
import com.obvetro.safebox.activity.CalculatorActivity;
import com.obvetro.safebox.activity.ChangeIconActivity;
import com.obvetro.safebox.activity.DataMoveMainActivity;
import com.obvetro.safebox.activity.HideWinActivity;
import com.obvetro.safebox.activity.LauncherActivity;
import com.obvetro.safebox.activity.MoreFuncActivty;
import com.obvetro.safebox.activity.RandomPswActivity;
import com.obvetro.safebox.activity.SecondPswActivity;
import com.obvetro.safebox.activity.ShakeSettingActivity;
import com.obvetro.safebox.activity.UnlockActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.GravitySensorManager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.ui.view.CustomToggleButton;
import com.obvetro.safebox.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Job 7: the member-function grids and the VIP-gated toggles. */
@RunWith(RobolectricTestRunner.class)
public class FuncTest {
    private final Context app = Host.app();

    @Before
    public void setUp() {
        // Each test starts logged out, and the gravity sensor singleton is rebuilt on its next
        // use.
        Global.user = null;
        GravitySensorManager.instance = null;
        // Gives the lock a password; the tests pass the lock by entering 1234.
        LockTest.passwordSet();
    }

    @After
    @SuppressWarnings("removal")
    public void tearDown() {
        // Resets the JVM security manager after every test, so none set during a test carries into
        // the next.
        System.setSecurityManager(null);
    }

    private static void cell(Host host, int grid, int position) {
        ((RecyclerView) host.view(grid)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted so the opened screen is on top before the caller checks it.
        host.settle();
    }

    private static boolean on(Host host, int id) {
        return ((CustomToggleButton) host.view(id)).isOn();
    }

    /** Opens a function's screen directly, past the lock (gridsOpenTheirScreens taps the cells). */
    private static Host open(Host host, Class<? extends Activity> screen) {
        // setNotLock lets the next start skip the unlock screen.
        MyApplication.get().setNotLock();
        return host.start(screen);
    }

    @Test
    public void gridsOpenTheirScreens() {
        // Goes through the lock screen, unlocked with the password from setUp.
        Host host = Host.launch();
        enter(host, "1234");
        host.click(R.id.item_right);
        // 伪装密码 has no screen in this version.
        Class<?>[] first6 = {ShakeSettingActivity.class, ChangeIconActivity.class, HomeActivity.class,
                DataMoveMainActivity.class, AlarmActivity.class, SecondPswActivity.class};
        // The first grid shows six cells. Index 2 opens Home itself, so back is skipped for it;
        // back there would leave Home.
        for (int i = 0; i < first6.length; i++) {
            cell(host, R.id.recycler_huiyuangongneng, i);
            assertEquals(first6[i], host.top().getClass());
            if (i == 5) {
                // The second-password screen refuses 1234 and 1235 with a toast saying the two
                // entries differ, then the dialog is closed.
                host.click(R.id.ctl_secpsw_banner).type(R.id.et_psw1, "1234").type(R.id.et_psw2, "1235").click(R.id.tv_ok);
                assertEquals("两次输入的密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
                host.click(R.id.iv_close);
            }
            if (i != 2) {
                host.back();
            }
        }
        // The full list has eleven cells. Cells 2, 6 and 7 stay on MoreFuncActivty, so back is
        // pressed only for the others.
        host.click(R.id.tv_moreFuncs);
        Class<?>[] all = {ShakeSettingActivity.class, ChangeIconActivity.class, MoreFuncActivty.class,
                DataMoveMainActivity.class, AlarmActivity.class, SecondPswActivity.class, MoreFuncActivty.class,
                MoreFuncActivty.class, HideWinActivity.class, AnalogCallSettingActivity.class, RandomPswActivity.class};
        for (int i = 0; i < all.length; i++) {
            cell(host, R.id.recyclerView, i);
            assertEquals(all[i], host.top().getClass());
            if (all[i] != MoreFuncActivty.class) {
                host.back();
            }
        }
    }

    @Test
    public void togglesStopAtTheVipGate() {
        Host host = open(new Host(), ShakeSettingActivity.class);
        // Both exit gestures start off.
        assertFalse(on(host, R.id.switch_shake) || on(host, R.id.switch_overturn));
        host.click(R.id.switch_shake);
        // Logged out, the first toggle only shows the login hint.
        assertEquals(text(R.string.hint_login1), ShadowToast.getTextOfLatestToast());
        // Logged in without VIP, a toggle shows the get-VIP dialog, which cancel closes with the
        // toggle still off.
        Host.member(false);
        host.click(R.id.switch_overturn);
        assertTrue(host.screen(), host.screen().contains(text(R.string.hint_getVip)));
        host.click(R.id.tv_quxiao);
        assertFalse(on(host, R.id.switch_shake) || on(host, R.id.switch_overturn));

        // Hide-window and random password stop at the same dialog.
        open(host, HideWinActivity.class).click(R.id.switch_hindWin);
        host.click(R.id.tv_quxiao);
        assertFalse(on(host, R.id.switch_hindWin));
        open(host, RandomPswActivity.class).click(R.id.switch_randomPsw);
        host.click(R.id.tv_quxiao);
        assertFalse(on(host, R.id.switch_randomPsw));
        // Choosing an icon and confirming also stops at the VIP dialog, so the launcher entry
        // keeps its default state.
        open(host, ChangeIconActivity.class).click(R.id.ctl_changeicon_banner);
        cell(host, R.id.recyclerView, 0);
        host.click(R.id.tv_ok).click(R.id.tv_quxiao);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LauncherActivity.class)));

        // No setting was stored as on by any of the cancelled toggles.
        assertFalse((boolean) SPUtils.get("open_shake_exit", false) || (boolean) SPUtils.get("open_overturn_exit", false));
        assertFalse(UserSetting.isOpenHindWin() || UserSetting.isOpenRandomPsw() || UserSetting.isOpenCalculator());
    }

    /** A VIP turns one exit gesture on (the other goes off); then, logged out, Home listens for it. */
    private SensorManager homeWithExitGesture(Host host, int toggle) {
        Host.member(true);
        // Overturn then shake leaves only shake on, so switching one gesture on turns the other
        // off.
        open(host, ShakeSettingActivity.class).click(R.id.switch_overturn).click(R.id.switch_shake);
        assertTrue(on(host, R.id.switch_shake));
        assertFalse(on(host, R.id.switch_overturn));
        if (toggle == R.id.switch_overturn) {
            host.click(R.id.switch_overturn);
            assertFalse(on(host, R.id.switch_shake));
        }
        // Preferences record which of the two gestures is on.
        assertEquals(toggle == R.id.switch_shake, SPUtils.get("open_shake_exit", false));
        assertEquals(toggle == R.id.switch_overturn, SPUtils.get("open_overturn_exit", false));
        // The user is logged out and Home is opened after an accelerometer has been added, so Home
        // has a sensor to listen to.
        UserManager.clearUser();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        open(host, HomeActivity.class);
        // After this, the app ending itself surfaces as Host.Exit in the test.
        Host.guardExit();
        return sensors;
    }

    /** The phone's acceleration, ms (real time, which the manager reads) after the last reading. */
    private static void sense(SensorManager sensors, long ms, float x, float z) throws InterruptedException {
        // A real sleep, since the gesture timing comes from the wall clock.
        Thread.sleep(ms);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends x, 0 and z as the three axis values to every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, 0, z}).build());
    }

    @Test
    public void shakingHardEnoughExits() throws InterruptedException {
        SensorManager sensors = homeWithExitGesture(new Host(), R.id.switch_shake);
        // A first reading, face up and at rest.
        sense(sensors, 0, 0, 9.8f);
        sense(sensors, 120, 10, 9.8f);  // 10 in 120 ms or more: under the threshold
        try {
            // x jumps by 200 within 60 ms, the reading that must end the app.
            sense(sensors, 60, 210, 9.8f);
            fail("a shake must end the app");
        } catch (Host.Exit expected) {
        }
    }

    @Test
    public void turningTheScreenDownExits() throws InterruptedException {
        SensorManager sensors = homeWithExitGesture(new Host(), R.id.switch_overturn);
        // Starts face up, with z at 9.8.
        sense(sensors, 0, 0, 9.8f);
        // A slow turn: no step of 300 ms is a fall of more than 8 from face up to face down.
        sense(sensors, 310, 0, 3f);
        sense(sensors, 310, 0, -3f);
        sense(sensors, 310, 0, -9.8f);
        // Turning back face up is a rise, not a fall.
        sense(sensors, 310, 0, 9.8f);
        try {
            // From 9.8 to -9.8 is a fall of 19.6 in one step, face up to face down, which must end
            // the app.
            sense(sensors, 310, 0, -9.8f);
            fail("turning the screen down must end the app");
        } catch (Host.Exit expected) {
        }
    }

    @Test
    public void hideFromRecentsMarksTheTask() {
        Host.member(true);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // One app task for the hide setting to mark.
        shadowOf(am).setAppTasks(Arrays.asList(ShadowAppTask.newInstance()));
        Host host = open(new Host(), HideWinActivity.class).click(R.id.switch_hindWin);
        assertTrue(UserSetting.isOpenHindWin());
        // Turning the setting on excludes the task from recents, and turning it off below brings
        // it back.
        assertTrue(shadowOf(am.getAppTasks().get(0)).isExcludedFromRecents());
        host.click(R.id.switch_hindWin);
        assertFalse(UserSetting.isOpenHindWin());
        assertFalse(shadowOf(am.getAppTasks().get(0)).isExcludedFromRecents());
    }

    @Test
    public void randomKeypadShufflesOnlyTheDigits() {
        Host.member(true);
        Host host = open(new Host(), RandomPswActivity.class).click(R.id.switch_randomPsw);
        assertTrue(UserSetting.isOpenRandomPsw());
        Set<String> orders = new HashSet<>();
        for (int round = 0; round < 5; round++) {
            // Sends the app away and back so the unlock screen shows again, each time with a fresh
            // keypad layout.
            host.leaveAndReturn();
            host.top(UnlockActivity.class);
            StringBuilder order = new StringBuilder();
            // Twelve slots: 9 and 11 hide their digit label, and the other ten hold each digit 0
            // to 9 exactly once.
            for (int i = 0; i < 12; i++) {
                TextView label = slot(host, i).findViewById(R.id.tv);
                boolean digit = label.getVisibility() == View.VISIBLE;
                // Delete and confirm keep their places.
                assertEquals("slot " + i, i != 9 && i != 11, digit);
                order.append(digit ? label.getText() : "");
            }
            char[] digits = order.toString().toCharArray();
            Arrays.sort(digits);
            assertEquals("0123456789", new String(digits));
            orders.add(order.toString());
            // Unlocking returns to the random-password screen for the next round.
            enter(host, "1234");
            host.top(RandomPswActivity.class);
        }
        // Across five rounds at least two different orders were seen; the same order every round
        // fails here.
        assertTrue(orders.size() > 1);
    }

    @Test
    public void changeIconTurnsTheCalculatorDisguiseOnAndOff() {
        Host.member(true);
        Host host = open(new Host(), ChangeIconActivity.class).click(R.id.ctl_changeicon_banner);
        // Cell 1, the second icon, is chosen and confirmed.
        cell(host, R.id.recyclerView, 1);
        host.click(R.id.tv_ok);
        PackageManager pm = app.getPackageManager();
        String[] entries = {LauncherActivity.class.getName(), ".Calc1", ".Calc2", ".Calc3", ".Calc4", ".Calc5", ".Calc6"};
        for (int i = 0; i < entries.length; i++) {
            // Names starting with a dot are launcher aliases inside the app's package.
            ComponentName entry = new ComponentName(app, entries[i].startsWith(".") ? app.getPackageName() + entries[i] : entries[i]);
            // Only index 2, .Calc2, is enabled; the main launcher and the other aliases are
            // disabled.
            assertEquals(entries[i], i == 2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(entry));
        }
        assertTrue(UserSetting.isOpenCalculator());
        // Launching now lands on the calculator screen.
        Host.launch().top(CalculatorActivity.class);

        // Tapping the chosen icon again chooses none: the original entry comes back.
        host.click(R.id.ctl_changeicon_banner);
        cell(host, R.id.recyclerView, 1);
        host.click(R.id.tv_ok);
        assertFalse(UserSetting.isOpenCalculator());
        // The stored icon position becomes -1, meaning no icon is chosen.
        assertEquals(-1, SPUtils.get("position_appicon", 0));
    }
}
