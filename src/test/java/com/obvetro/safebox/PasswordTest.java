/*
 * Robolectric tests that drive the password screens through the Host and LockTest helpers, then
 * read back what PasswordManager stored. The first test starts a fresh install on the
 * text-password screen and walks its mismatch and too-short errors. It then sets a custom question
 * with a padded answer and ends with the home screen alone on the stack. The second starts from a
 * stored password and uses the settings hub to switch to a pattern, change the question and switch
 * back, each step first asking for the current secret. The third feeds raw touch events to check a
 * pattern drawn while the previous grid is still clearing.
 */
package com.obvetro.safebox;

import static com.obvetro.safebox.LockTest.draw;
import static com.obvetro.safebox.LockTest.enter;
import static com.obvetro.safebox.LockTest.shown;
import static com.obvetro.safebox.LockTest.slot;
import static com.obvetro.safebox.LockTest.text;
import static com.obvetro.safebox.LockTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.obvetro.safebox.activity.CheckActivity;
import com.obvetro.safebox.activity.DesignPswSettingActivity;
import com.obvetro.safebox.activity.PasswordSettingActivity;
import com.obvetro.safebox.activity.PswQuestionActivity;
import com.obvetro.safebox.activity.TextPswSettingActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 5: setting the text password with its question, and the password settings hub. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Before
    public void setUp() {
        // Global.user is static, so it is cleared before each test to keep a user left by an
        // earlier test in the same JVM from carrying into this one.
        Global.user = null;
    }

    @Test
    public void firstPasswordWithAnOwnQuestion() {
        // With the agreement accepted and the welcome marked as shown, the launch is expected to
        // land straight on the text-password screen.
        SPUtils.put("agreement_privacy", true);
        SPUtils.put("has_show_welcome", true);
        Host host = Host.launch();
        host.top(TextPswSettingActivity.class);
        enter(host, "1234");
        assertEquals(text(R.string.textpsw_set_again), shown(host, R.id.tv_hint));
        // An entry that differs from the first is rejected with a toast, and the hint goes back to
        // asking for a new password, so the next entry starts over as a first entry.
        enter(host, "1235");
        assertEquals(text(R.string.textpsw_error_inconformity), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.textpsw_set_new_psw), shown(host, R.id.tv_hint));
        // Two digits fall under the four-digit minimum and raise their own toast.
        enter(host, "12");
        assertEquals(text(R.string.textpsw_error_lessthan4), ShadowToast.getTextOfLatestToast());
        // Slot 9 is clicked twice before the next entries, and the two matching 1234 entries that
        // follow must still reach the question screen.
        slot(host, 9).performClick();
        slot(host, 9).performClick();
        enter(host, "1234");
        enter(host, "1234");
        host.top(PswQuestionActivity.class);
        // With no choice made, the question screen offers the first preset question.
        assertEquals(text(R.string.questionpsw_question1), shown(host, R.id.tv_question));

        // The custom-question choice opens an input whose confirmed text becomes the question
        // shown.
        host.click(R.id.ctl_question).click(R.id.ctl_customQuestion);
        host.type(R.id.editText, "我的猫叫什么").click(R.id.tv_affirm);
        host.top(PswQuestionActivity.class);
        assertEquals("我的猫叫什么", shown(host, R.id.tv_question));
        // Confirming with an empty answer shows a toast and keeps the question screen on top.
        host.click(R.id.tv_topRight);
        assertEquals(text(R.string.questionpsw_hint_input_anwser), ShadowToast.getTextOfLatestToast());
        host.top(PswQuestionActivity.class);
        // The answer has spaces on both sides, and the stored answer checked below is "Tom", so it
        // is trimmed before saving.
        host.type(R.id.et_anwser, "  Tom ").click(R.id.tv_topRight);

        host.top(HomeActivity.class);
        // Every setup screen has finished, leaving only home on the stack.
        assertEquals(1, host.stack.size());
        assertTrue(PasswordManager.get().isSettedPsw());
        assertEquals("1234", PasswordManager.get().getTextPsw());
        assertEquals("我的猫叫什么", PasswordManager.get().getPswQuestion());
        assertEquals("Tom", PasswordManager.get().getPswAnwser());
    }

    @Test
    public void hubSwitchesToPatternChangesTheQuestionAndChangesBack() {
        // Starts from a stored password: the lock is opened with 1234, and the question screen
        // later shows the answer Tom from this setup.
        LockTest.passwordSet();
        Host host = Host.launch();
        enter(host, "1234");
        host.click(R.id.item_right).click(R.id.item_setting).click(R.id.ll_pswsetting);
        host.top(PasswordSettingActivity.class);

        // Switching type is guarded by CheckActivity, which rejects 1111 with a toast and moves on
        // only after the current text password 1234.
        host.click(R.id.ctl_designPsw);
        host.top(CheckActivity.class);
        enter(host, "1111");
        assertEquals(text(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        enter(host, "1234");
        host.top(DesignPswSettingActivity.class);
        // Pattern rules mirror the text ones: three points are too few, a first valid pattern asks
        // to draw again, a different second one is a mismatch, and 1478 drawn twice is stored.
        draw(host, "123");
        assertEquals(text(R.string.designpsw_error_lessthan4), shown(host, R.id.tv_designHint));
        draw(host, "1235");
        assertEquals(text(R.string.designpsw_set_again), shown(host, R.id.tv_designHint));
        draw(host, "1236");
        assertEquals(text(R.string.designpsw_error_inconformity), shown(host, R.id.tv_designHint));
        draw(host, "1478");
        draw(host, "1478");
        host.top(PasswordSettingActivity.class);
        assertEquals(text(R.string.change_designpsw), shown(host, R.id.tv_changePsw));
        assertEquals(PasswordManager.TYPE_DESIGN, PasswordManager.get().getCurrentPswType());
        assertEquals("1478", PasswordManager.get().getDesignPsw());
        // No log line may contain the pattern as a separate token; the word boundaries keep it
        // from matching inside a longer number such as 14789.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.matches(".*\\b1478\\b.*"));
        }

        // With a pattern now the current type, changing the question asks for the pattern instead
        // of the text password.
        host.click(R.id.ctl_question);
        draw(host, "1478");
        host.top(PswQuestionActivity.class);
        // The answer field is prefilled with the stored answer, so confirming after picking preset
        // question 3 keeps Tom and replaces only the question.
        assertEquals("Tom", shown(host, R.id.et_anwser));
        host.click(R.id.ctl_question).click(R.id.ctl_question3).click(R.id.tv_topRight);
        host.top(PasswordSettingActivity.class);
        assertEquals(text(R.string.questionpsw_question3), PasswordManager.get().getPswQuestion());

        // Switching back to text is checked with the current pattern, and two matching entries of
        // 2468 make text the current type again.
        host.click(R.id.ctl_textPsw);
        draw(host, "1478");
        host.top(TextPswSettingActivity.class);
        enter(host, "2468");
        enter(host, "2468");
        host.top(PasswordSettingActivity.class);
        assertEquals(text(R.string.change_textpsw), shown(host, R.id.tv_changePsw));
        assertEquals(PasswordManager.TYPE_TEXT, PasswordManager.get().getCurrentPswType());
        assertEquals("2468", PasswordManager.get().getTextPsw());
    }

    @Test
    public void aSecondPatternDrawnAtOnceIsItsOwn() {
        LockTest.passwordSet();
        MyApplication.get().setNotLock();
        Host host = new Host().start(DesignPswSettingActivity.class);
        // First drawing by raw events: down on point 1, moves over 4, 7 and 8, then up on 8.
        for (char mark : "1478".toCharArray()) {
            touch(host, mark == '1' ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, mark);
        }
        touch(host, MotionEvent.ACTION_UP, '8');
        // The second drawing starts before the first one's grid has cleared, and is held while it clears.
        touch(host, MotionEvent.ACTION_DOWN, '1');
        touch(host, MotionEvent.ACTION_MOVE, '4');
        // Settling here lets the first drawing's grid finish clearing while the second drawing is
        // under way; the final assertion needs points 1 and 4, made before the clear, to still
        // count so that the confirmation matches 1478.
        host.settle();
        touch(host, MotionEvent.ACTION_MOVE, '7');
        touch(host, MotionEvent.ACTION_MOVE, '8');
        touch(host, MotionEvent.ACTION_UP, '8');
        host.settle();
        assertEquals("1478", PasswordManager.get().getDesignPsw());
    }
}
