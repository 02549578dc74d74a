package com.obvetro.safebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.safebox.client.O;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.obj.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test host: plays the part of the Android system for the app under Robolectric. It starts the
 * activities the app asks for (one task, as a stack), finishes them, hands results back, and lets
 * a test or the start command look at and tap the screen.
 */
public class Host {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents for other apps (viewer, gallery, settings...), in the order they were sent. */
    public final List<Intent> outside = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app the way the launcher does. */
    public static Host launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return new Host().start(intent);
    }

    /** Starts the app from its launcher as a returning user (agreed, welcome pages seen), past the lock. */
    public static Host home() {
        com.obvetro.safebox.utils.SPUtils.put("agreement_privacy", true);
        com.obvetro.safebox.utils.SPUtils.put("has_show_welcome", true);
        com.obvetro.safebox.client.MyApplication.get().setNotLock();
        return launch();
    }

    public Host start(Class<? extends Activity> cls) {
        return start(new Intent(app(), cls));
    }

    public Host start(Intent intent) {
        open(intent, -1);
        return settle();
    }

    /**
     * Follows every start and finish until nothing changes, then lets a second pass on the main
     * looper, as a user looks at the screen (animations end, short delays run), and follows again.
     */
    public Host settle() {
        boolean waited = false;
        for (int round = 0; round < 100; round++) {
            frames();
            boolean changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while ((next = nextStarted()) != null) {
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult s : started) {
                changed |= open(s.intent, s.requestCode);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    changed = true;
                    // A screen that a result made start another: the system starts that one before it stops this.
                    if (shadowOf(app()).peekNextStartedActivity() != null) {
                        break;
                    }
                }
            }
            if (!stack.isEmpty()) {
                shadowOf(stack.get(0).get()).setIsTaskRoot(true);
            }
            if (!changed) {
                if (waited) {
                    break;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
                waited = true;
            }
        }
        return this;
    }

    /** Draws the windows twice, as the screen would, so scroll animations run to their end. */
    private void frames() {
        for (int i = 0; i < 2; i++) {
            for (View window : windows()) {
                if (window.getWidth() > 0 && window.getHeight() > 0) {
                    // The drawing time follows the clock, so view animations run to their end.
                    if (window.isAttachedToWindow()) {
                        ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                    }
                    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next start the app asked for, with its request code (-1 without one). */
    private ShadowActivity.IntentForResult nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
        return new ShadowActivity.IntentForResult(intent, forResult == null ? -1 : forResult.requestCode);
    }

    @SuppressWarnings("unchecked")
    private boolean open(Intent intent, int requestCode) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
            outside.add(intent);
            return false;
        }
        ActivityInfo ai = info.activityInfo;
        String name = ai.targetActivity != null ? ai.targetActivity : ai.name;
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        intent.setComponent(new ComponentName(app(), name));
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        controller.setup();
        stack.add(controller);
        requestCodes.add(requestCode);
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
        return true;
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        boolean wasTop = index == stack.size();
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            if (wasTop) {
                controller.pause();
            }
            ActivityController<? extends Activity> below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            if (below != null && !below.get().isFinishing()) {
                below.restart();
                if (requestCode >= 0) {
                    shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                below.resume();
            }
            controller.stop().destroy();
        }
    }

    /**
     * Waits (up to 10 s of real time) for work on the app's background threads: runs the main
     * looper, its clock keeping pace with the real one, until the condition holds, then settles.
     */
    public Host waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return settle();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out\n" + screen());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        Activity activity = top();
        if (!cls.isInstance(activity)) {
            throw new AssertionError("top is " + (activity == null ? "none" : activity.getClass().getSimpleName()) + ", not " + cls.getSimpleName() + "\n" + screen());
        }
        return (T) activity;
    }

    /** The text of the uppermost visible TextView with this id. */
    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A logged-in user, a member or not: set up by test code alone (the billing side never pays). */
    public static void member(boolean vip) {
        UserManager.saveUser(O.gson.fromJson("{\"id\":\"" + (vip ? 7 : 8) + "\",\"vip\":" + vip + "}", User.class));
    }

    /** Presses the system back key: the uppermost window (popup, dialog or screen) gets it. */
    public Host back() {
        List<View> windows = windows();
        View window = windows.get(windows.size() - 1);
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.getWindow().getDecorView() == window) {
                dialog = shown;
            }
        }
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (window == top().getWindow().getDecorView()) {
            top().onBackPressed();
        } else {
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        return settle();
    }

    /** The user leaves the app (home key) and comes back to it: the top screen stops, then starts again. */
    public Host leaveAndReturn() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        top.restart().resume();
        return settle();
    }

    /** The windows the user sees, bottom first: the top activity, then dialogs and popups over it. */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (top() != null) {
            windows.add(top().getWindow().getDecorView());
        }
        // A closed screen's dialogs and popups went with it, and those of screens below are covered.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && activity(dialog.getContext()) == top()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            View root = popup.getContentView().getRootView();
            // A popup sits on the window it was shown over.
            if (((WindowManager.LayoutParams) root.getLayoutParams()).token == top().getWindow().getDecorView().getWindowToken()) {
                windows.add(root);
            }
        }
        return windows;
    }

    private static Activity activity(Context context) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** The uppermost visible view with this id. */
    public View view(int id) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), id, null);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no visible view " + app().getResources().getResourceEntryName(id) + "\n" + screen());
    }

    public Host click(int id) {
        View view = view(id);
        view.performClick();
        return settle();
    }

    /** A finger taps the middle of this view: the touch goes to the window, as a user's would. */
    public Host tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /** Scrolls the top screen until the view with this id is in sight, as a user's swipe would. */
    public Host scrollTo(int id) {
        View view = top().findViewById(id);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        return settle();
    }

    /** Taps the uppermost visible view whose text equals the given text (or its clickable parent). */
    public Host clickText(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), 0, text);
            if (view != null) {
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return settle();
            }
        }
        throw new AssertionError("no visible text " + text + "\n" + screen());
    }

    /** Shown and at least partly on the screen (pages a pager keeps beside the screen are not). */
    public static boolean visible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static View find(View view, int id, String text) {
        if (!visible(view)) {
            return null;
        }
        if (text == null ? view.getId() == id : view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public Host type(int id, String text) {
        ((EditText) view(id)).setText(text);
        return settle();
    }

    /** What the screen shows, as text: the top screen's name, each window's visible texts, the last toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("[").append(top() == null ? "no screen" : top().getClass().getSimpleName()).append("]\n");
        for (View window : windows()) {
            StringBuilder texts = new StringBuilder();
            collect(window, texts);
            out.append(texts.toString().trim()).append("\n");
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!visible(view)) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("[").append(edit.getText().length() > 0 ? edit.getText() : edit.getHint() == null ? "" : edit.getHint()).append("] ");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText().toString().replace('\n', ' ')).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the windows into target/screens/&lt;name&gt;.png (needs NATIVE graphics). */
    public File shot(String name) {
        List<View> windows = windows();
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows) {
            Rect at = new Rect(0, 0, window.getWidth(), window.getHeight());
            if (window != base && window.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
                Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, base.getWidth(), base.getHeight()), lp.x, lp.y, at);
            }
            int save = canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** Thrown instead of ending the JVM when the app calls System.exit. */
    public static class Exit extends SecurityException {
        public Exit() {
            super("System.exit");
        }
    }

    /** Turns System.exit into an Exit exception, so a test can see the app end. */
    @SuppressWarnings("removal")
    public static void guardExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
    }
}
