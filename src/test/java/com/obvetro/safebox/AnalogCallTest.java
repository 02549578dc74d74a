/*
 * Robolectric tests for the fake call: the create form's VIP gate and field checks, the delayed
 * and timed modes, the screen-off wait, the ringing call screen, answering and hanging up. Time
 * moves by idling the main looper, the ringtone is read from the call activity's private field,
 * and hanging up must end in a Host.Exit thrown from the click, with Host.guardExit set in setUp.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TimePicker;

import com.obvetro.safebox.activity.AnalogCallActivity;
import com.obvetro.safebox.activity.AnalogScreenOffActivity;
import com.obvetro.safebox.client.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

/** The fake incoming call (VIP). */
@RunWith(RobolectricTestRunner.class)
public class AnalogCallTest {
    @Before
    public void setUp() {
        // Clears any user left from another test. The media info registered below gives the
        // default ringtone a 30000 ms length and no preparation delay so ShadowMediaPlayer can
        // play it, and ring volume 5 keeps the ringer from being silent.
        Global.user = null;
        // The phone has a ringtone and its ringer on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Host.guardExit();
    }

    @After
    @SuppressWarnings("removal")
    public void tearDown() {
        // Removes any SecurityManager left installed, so other test classes run without the exit
        // guard.
        System.setSecurityManager(null);
    }

    /** Home, the user tab, more functions, fake call, its create form. */
    private static Host openForm() {
        Host host = Host.home();
        host.click(R.id.item_right);
        host.click(R.id.tv_moreFuncs);
        host.clickText(Host.app().getString(R.string.func_analogcall));
        return host.click(R.id.tv_analogcall_banner_setting);
    }

    private static Ringtone ringtone(Host host) {
        // Reads the private field by name through reflection; renaming it in AnalogCallActivity
        // breaks these tests.
        return ReflectionHelpers.getField(host.top(AnalogCallActivity.class), "ringtone");
    }

    private static void idle(Duration duration, Host host) {
        // Moves the main looper's clock forward, running every message due within the duration,
        // then lets Host settle.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        host.settle();
    }

    /** Hanging up ends the app a second later. */
    private static void hangUp(Host host, int button) {
        try {
            host.click(button);
            // Reached only if the click returned normally, meaning the app did not end.
            fail("the call screen did not end the app");
        } catch (Host.Exit exit) {
            // The ringtone must be stopped by the time the app ends.
            assertFalse(ringtone(host).isPlaying());
        }
    }


    @Test
    public void aDelayedCallRingsIsAnsweredAndHungUp() {
        Host.member(false);
        Host host = openForm();
        host.click(R.id.tv_createTask);
        // As a non-member, creating the task shows the VIP hint instead.
        assertTrue(host.screen(), host.screen().contains(Host.app().getString(R.string.hint_getVip)));
        host.click(R.id.tv_quxiao);

        Host.member(true);
        host.click(R.id.tv_createTask);
        // Empty fields are checked in order, name first then number, each reported by a toast.
        assertEquals(Host.app().getString(R.string.analogcall_error_null_name), ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_name, "妈妈");
        host.click(R.id.tv_createTask);
        assertEquals(Host.app().getString(R.string.analogcall_error_null_number), ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_phoneNum, "13800000000");

        host.click(R.id.ctl_mode);
        host.click(R.id.ctl_time);
        host.clickText("10秒");
        host.click(R.id.tv_ok);
        // Choosing 10 seconds updates the label to match.
        assertEquals("10秒后来电", host.text(R.id.tv_time));
        host.click(R.id.tv_createTask);
        host.click(R.id.tv_agree);
        // Agreeing to the disclaimer shows the screen-off page first.
        host.top(AnalogScreenOffActivity.class);

        idle(Duration.ofSeconds(7), host); // with the seconds the taps took: 9 s after the disclaimer
        host.top(AnalogScreenOffActivity.class);
        // Two more seconds pass the delay, so the call screen is now on top.
        idle(Duration.ofSeconds(2), host);
        host.top(AnalogCallActivity.class);
        // The screen-off page is finished, not just covered.
        assertFalse(host.stack.stream().anyMatch(c -> c.get() instanceof AnalogScreenOffActivity));
        assertEquals("妈妈", host.text(R.id.tv_name));
        assertEquals("13800000000", host.text(R.id.tv_number));
        assertTrue(ringtone(host).isPlaying());

        host.click(R.id.iv_answer);
        assertFalse(ringtone(host).isPlaying());
        // Answering stops the ring and shows the connected panel.
        assertTrue(Host.visible(host.view(R.id.ctl_connect)));
        hangUp(host, R.id.iv_hangup_connect);
        // After hanging up, the chronometer shows the call-ended text.
        assertEquals(Host.app().getString(R.string.analogcall_call_end), host.text(R.id.chronometer));
    }

    @Test
    public void aTimedCallRingsAtThatTimeTodayOrTomorrow() {
        Host.member(true);
        Host host = openForm();
        host.type(R.id.et_name, "老板");
        host.type(R.id.et_phoneNum, "10086");
        host.click(R.id.ctl_mode);
        host.click(R.id.ctl_mode);
        host.clickText(Host.app().getString(R.string.analogcall_mode_timing));
        // Timing mode starts from the default 08:08.
        assertEquals("08:08来电", host.text(R.id.tv_time));
        // A minute ago: tomorrow at that time.
        Calendar at = Calendar.getInstance();
        // E.g. at 14:30 the picker is set to 14:29, already past today, so the call is due
        // tomorrow at 14:29, about 23 h 59 m away.
        at.add(Calendar.MINUTE, -1);
        host.click(R.id.ctl_time);
        TimePicker picker = (TimePicker) host.view(R.id.timePicker);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        host.click(R.id.tv_timeSelect);
        host.click(R.id.tv_ok);
        assertEquals(String.format("%02d:%02d来电", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)), host.text(R.id.tv_time));
        host.click(R.id.tv_createTask);
        host.click(R.id.tv_agree);
        // 23 h 58 m is still before the ring time, so the screen-off page stays on top; two more
        // minutes reach 24 h, past it.
        idle(Duration.ofHours(23).plusMinutes(58), host);
        host.top(AnalogScreenOffActivity.class);
        idle(Duration.ofMinutes(2), host);
        host.top(AnalogCallActivity.class);
        // Not answered: the user rejects it.
        hangUp(host, R.id.iv_hangup);
    }
}
