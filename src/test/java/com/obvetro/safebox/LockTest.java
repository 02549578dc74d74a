/*
 * Robolectric tests for the agreement screen, the lock shown on launch and on return, text and
 * pattern unlock, password reset through the security question, the calculator disguise and the
 * intruder photo. FakeCamera's shadows stand in for the camera device and its frames. The static
 * helpers seed the password state, then press the key pad, pattern view and calculator keys, each
 * press going through Host so the activity stack follows. setUp clears the static user and
 * tearDown removes the SecurityManager that guardExit installs.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.activity.CalculatorActivity;
import com.obvetro.safebox.activity.LauncherActivity;
import com.obvetro.safebox.activity.PswQuestionActivity;
import com.obvetro.safebox.activity.SimpleWebviewActivity;
import com.obvetro.safebox.activity.TextPswSettingActivity;
import com.obvetro.safebox.activity.UnlockActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.obj.User;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Jobs 1, 2, 4 and 6: the agreement's links and refusal, the lock on start and return, unlock, the calculator. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeCamera.Device.class, FakeCamera.Frame.class})
public class LockTest {

    @Before
    public void setUp() {
        // Global.user is static state, so it is nulled before each test starts.
        Global.user = null;
    }

    /** Lets the test JVM end again after Host.guardExit(). */
    @After
    @SuppressWarnings("removal")
    public void tearDown() {
        // guardExit leaves a SecurityManager whose checkExit throws; nulling it restores normal
        // exit for later tests.
        System.setSecurityManager(null);
    }

    /** Agreement done, text password 1234, question answered "Tom". */
    static void passwordSet() {
        SPUtils.put("agreement_privacy", true);
        SPUtils.put("has_show_welcome", true);
        // The answer is saved as "Tom"; the reset test later types " tom " to match it.
        PasswordManager.get().savePswQuestion("您的出生地是？", "Tom");
        PasswordManager.get().saveTextPsw("1234");
    }

    static String text(int id) {
        return Host.app().getString(id);
    }

    static String shown(Host host, int id) {
        // Reads from the top activity only, unlike host.view, which also searches dialogs and
        // popups.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** The key pad's slot (9 delete, 11 confirm). */
    static View slot(Host host, int position) {
        // findViewHolderForAdapterPosition returns null for a slot that is not bound, so all
        // twelve slots must be laid out.
        return ((RecyclerView) host.view(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the digits by their labels, then confirm. */
    static void enter(Host host, String digits) {
        for (char c : digits.toCharArray()) {
            // Scans all twelve slots for a visible label equal to the digit, so which slot holds
            // which digit doesn't matter; a digit with no match is skipped silently.
            for (int i = 0; i < 12; i++) {
                TextView label = slot(host, i).findViewById(R.id.tv);
                if (label.getVisibility() == View.VISIBLE && label.getText().toString().equals(String.valueOf(c))) {
                    slot(host, i).performClick();
                    break;
                }
            }
        }
        // Only the confirm tap is followed by a settle, so the check runs once on the whole entry.
        slot(host, 11).performClick();
        host.settle();
    }

    /** Draws a pattern through the points marked 1..9 (rows of three). */
    static void draw(Host host, String marks) {
        for (int i = 0; i < marks.length(); i++) {
            // The first point is a down event and the rest are moves; the finger lifts on the last
            // point.
            touch(host, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, marks.charAt(i));
        }
        touch(host, MotionEvent.ACTION_UP, marks.charAt(marks.length() - 1));
        host.settle();
    }

    /** The finger goes down, moves or lifts on the point marked 1..9. */
    static void touch(Host host, int action, char mark) {
        View lock = host.view(R.id.screenLockView);
        // Points lie at one, two and three quarters of the width. With a width of 400 the step is
        // 100, and mark '5' gives m=4, x=100*(4%3+1)=200 and y=100*(4/3+1)=200. The y value also
        // uses this width-based step.
        float step = lock.getWidth() / 4f;
        long t = SystemClock.uptimeMillis();
        int m = mark - '1';
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t, action, step * (m % 3 + 1), step * (m / 3 + 1), 0));
    }

    static void calc(Host host, String keys) {
        for (char c : keys.toCharArray()) {
            // Digits map through keyId, '+' and '×' to their keys, and any other character to
            // keyDiv, which is how '÷' is typed.
            host.click(c >= '0' && c <= '9' ? keyId(c) : c == '+' ? R.id.keyAdd : c == '×' ? R.id.keyMul : R.id.keyDiv);
        }
    }

    private static int keyId(char digit) {
        int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};
        // digit - '0' gives an index from 0 to 9, so only '0'..'9' may be passed.
        return keys[digit - '0'];
    }

    @Test
    public void agreementLinksOpenTheirPagesAndRefusingExits() {
        // Without passwordSet the launch stops at the agreement on LauncherActivity.
        Host host = Host.launch();
        TextView agreement = (TextView) host.view(R.id.tv_agreement);
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        // The test expects exactly two spans, the agreement first and the privacy link second.
        assertEquals(2, links.length);
        int[] titles = {R.string.agreement, R.string.privacy};
        for (int i = 0; i < 2; i++) {
            // The spans are not views, so their onClick is called directly and then followed with
            // settle.
            links[i].onClick(agreement);
            host.settle();
            // The page opens readable: no lock screen is laid over it.
            assertEquals(text(titles[i]), host.top(SimpleWebviewActivity.class).titleView.getText().toString());
            host.back();
            host.top(LauncherActivity.class);
        }
        // Installed just before deny, so System.exit throws Host.Exit instead of ending the JVM.
        Host.guardExit();
        try {
            host.click(R.id.btn_deny);
            fail("refusing must end the app");
        } catch (Host.Exit expected) {
        }
        assertFalse((boolean) SPUtils.get("agreement_privacy", false));
    }

    @Test
    public void textUnlockOnStartAndReturnAndBackExits() {
        passwordSet();
        Host host = Host.launch();
        host.top(UnlockActivity.class);
        // The lock is laid over Home, which sits at the bottom of the stack.
        assertEquals(HomeActivity.class, host.stack.get(0).get().getClass());
        enter(host, "12");
        // Two digits are below the minimum of four and only raise a toast.
        assertEquals(text(R.string.textpsw_error_lessthan4), ShadowToast.getTextOfLatestToast());
        slot(host, 9).performLongClick();
        enter(host, "1111");
        host.top(UnlockActivity.class);
        // A wrong code empties the input and the lock stays up.
        assertEquals("", shown(host, R.id.tv_psw_input));
        enter(host, "1234");
        host.top(HomeActivity.class);
        // A correct code finishes UnlockActivity, leaving Home alone in the stack.
        assertEquals(1, host.stack.size());

        host.leaveAndReturn();
        host.top(UnlockActivity.class);
        Host.guardExit();
        try {
            // Back on the lock is expected to call System.exit.
            host.back();
            fail("back on the lock must end the app");
        } catch (Host.Exit expected) {
        }
    }

    @Test
    public void forgottenPasswordIsResetThroughTheQuestion() {
        passwordSet();
        Host host = Host.launch();
        host.click(R.id.iv_wenhao);
        assertEquals("您的出生地是？", shown(host, R.id.tv_question));
        host.type(R.id.et_anwser, "Jerry").click(R.id.tv_verify);
        assertEquals(text(R.string.questionpsw_verify_fail), ShadowToast.getTextOfLatestToast());
        host.top(PswQuestionActivity.class);
        // Trimmed and matched without case.
        host.type(R.id.et_anwser, " tom ").click(R.id.tv_verify);
        host.top(TextPswSettingActivity.class);
        // The new code is entered twice before Home is reached.
        enter(host, "5678");
        enter(host, "5678");
        host.top(HomeActivity.class);
        assertEquals(1, host.stack.size());
        assertEquals("5678", PasswordManager.get().getTextPsw());
    }

    @Test
    public void patternUnlock() {
        passwordSet();
        // The pattern 1478 runs down the left column and ends on the middle of the bottom row.
        PasswordManager.get().saveDesignPsw("1478");
        Host host = Host.launch();
        host.top(UnlockActivity.class);
        draw(host, "12");
        assertEquals(text(R.string.designpsw_error_lessthan4), shown(host, R.id.tv_designHint));
        // Four points in the wrong order show the wrong-password hint in place of a toast.
        draw(host, "1236");
        assertEquals(text(R.string.wrong_password), shown(host, R.id.tv_designHint));
        host.top(UnlockActivity.class);
        draw(host, "1478");
        host.top(HomeActivity.class);
    }

    @Test
    public void calculatorDisguiseComputesAndUnlocks() {
        passwordSet();
        // The disguise as ChangeIconActivity turns it on: the calculator alias replaces the launcher entry.
        PackageManager pm = Host.app().getPackageManager();
        // Host.launch resolves the launcher intent, and Host.open follows an alias's
        // targetActivity, so the enabled ".Calc1" alias starts CalculatorActivity.
        pm.setComponentEnabledSetting(new ComponentName(Host.app(), LauncherActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setComponentEnabledSetting(new ComponentName(Host.app(), Host.app().getPackageName() + ".Calc1"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        Host host = Host.launch();
        host.top(CalculatorActivity.class);
        // The result 24 shows that × is applied before +: 12+(3×4).
        calc(host, "12+3×4");
        assertEquals("24", shown(host, R.id.tv_result));
        // A trailing operator leaves the shown result unchanged.
        calc(host, "+");
        assertEquals("24", shown(host, R.id.tv_result));
        // Delete drops the trailing '+', then equals moves 24 into the formula field.
        host.click(R.id.keyDel).click(R.id.keyEqe);
        assertEquals("24", shown(host, R.id.et_formula));
        host.click(R.id.keyC);
        calc(host, "5÷0");
        // Division by zero shows an error string rather than a number.
        assertEquals(text(R.string.result_calculate_error), shown(host, R.id.tv_result));
        host.click(R.id.keyC);
        // The long-press asks for the password.
        host.view(R.id.iv_leftTop).performLongClick();
        host.settle();
        host.top(UnlockActivity.class);
        enter(host, "1111");
        host.top(UnlockActivity.class);
        enter(host, "1234");
        host.top(HomeActivity.class);
        assertEquals(1, host.stack.size());

        host.leaveAndReturn();
        // On return the calculator is laid over Home in the app's task, not at its root.
        shadowOf(host.top(CalculatorActivity.class)).setIsTaskRoot(false);
        // Only the user's own password opens the vault: any other code is a number.
        calc(host, "5225");
        host.click(R.id.keyEqe);
        host.top(CalculatorActivity.class);
        host.click(R.id.keyC);
        // 1234 equals the saved text password, so equals opens Home.
        calc(host, "1234");
        host.click(R.id.keyEqe);
        host.top(HomeActivity.class);
        assertEquals(1, host.stack.size());
    }

    @Test
    public void wrongUnlockTakesAnIntruderPhoto() {
        passwordSet();
        // A VIP user, the alarm setting and the camera permission are set together before the
        // wrong entry.
        UserManager.saveUser(O.gson.fromJson("{\"id\":\"u1\",\"vip\":true}", User.class));
        UserSetting.setOpenAlarm(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install();
        // The lock flag is cleared before UnlockActivity is started directly, as Host.home does.
        MyApplication.get().setNotLock();
        Host host = new Host().start(UnlockActivity.class);
        // The texture surface is reported ready so the activity can open the fake camera.
        FakeCamera.surfaceReady((TextureView) host.view(R.id.textureView));
        host.settle();

        // The wrong code asks the camera for a still.
        enter(host, "1111");
        // The camera delivers the still that the wrong entry asked for.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 JPEG serves as the captured still.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The activity's private mImageReader is read by reflection to feed it the frame.
        FakeCamera.frame((ImageReader) ReflectionHelpers.getField(host.top(), "mImageReader"), jpeg.toByteArray());
        host.settle();
        String[] photos = FileUtil.getAlarmDir().list();
        assertEquals(1, photos.length);
        // The saved photo's name starts with the wrong code entered, followed by a dash.
        assertTrue(photos[0], photos[0].startsWith("1111-"));
        assertTrue(new File(FileUtil.getAlarmDir(), photos[0]).length() > 0);
    }

    @Test
    public void intruderCameraWithoutAFrontLensOrWithOnlySmallSizes() {
        passwordSet();
        UserManager.saveUser(O.gson.fromJson("{\"id\":\"u1\",\"vip\":true}", User.class));
        UserSetting.setOpenAlarm(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) Host.app().getSystemService(Context.CAMERA_SERVICE);
        // With only a back lens, a wrong entry still leaves UnlockActivity on top.
        shadowOf(cameras).addCamera("0", FakeCamera.characteristics(CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720)));
        MyApplication.get().setNotLock();
        Host host = new Host().start(UnlockActivity.class);
        FakeCamera.surfaceReady((TextureView) host.view(R.id.textureView));
        host.settle();
        enter(host, "1111");
        host.top(UnlockActivity.class);

        // A front lens whose sizes are all smaller than two thirds of the screen.
        shadowOf(cameras).addCamera("1", FakeCamera.characteristics(CameraCharacteristics.LENS_FACING_FRONT, new Size(320, 240)));
        MyApplication.get().setNotLock();
        // A new Host gives a fresh stack; the earlier host is left behind.
        host = new Host().start(UnlockActivity.class);
        FakeCamera.surfaceReady((TextureView) host.view(R.id.textureView));
        host.settle();
        // Even with only small sizes, a capture session is still created.
        assertNotNull(ReflectionHelpers.getField(host.top(UnlockActivity.class), "mCaptureSession"));
    }
}
