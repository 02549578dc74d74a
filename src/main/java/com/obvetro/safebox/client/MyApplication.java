/*
 * Application subclass that sets up shared helpers at startup and, in the main process, brings up
 * a lock screen whenever the app returns from the background. A lifecycle callback counts started
 * activities. When an activity starts while the count is zero, it opens CalculatorActivity, the
 * unlock screen or the first-password setup, depending on settings. setNotLock suppresses that
 * check once. addActivity and removeActivity maintain the list that exitApp finishes before
 * killing the process.
 */
package com.obvetro.safebox.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.obvetro.safebox.activity.AnalogCallActivity;
import com.obvetro.safebox.activity.CalculatorActivity;
import com.obvetro.safebox.activity.LauncherActivity;
import com.obvetro.safebox.activity.TextPswSettingActivity;
import com.obvetro.safebox.activity.UnlockActivity;
import com.obvetro.safebox.activity.WelcomeActivty;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.utils.FileTypeUtil;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    private static MyApplication instance;
    private boolean needLock = true;

    /**
     * Returns the instance stored in onCreate, and null for any call made before onCreate has run.
     */
    public static MyApplication get () {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs before any activity starts. Path.initPath creates no folders when storage
        // permission or a user id is missing, so on a first launch nothing may be created here.
        O.init();
        FileTypeUtil.init();
        Path.initPath();

        // 锁屏
        if (isMainProcess()) {
            // Registered only when the process name equals the package name, so other processes of
            // the app do not run the lock logic.
            registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    public String getChannel(){
        return getMetaString(C.CANNEL_KEY);
    }

    public String getMetaString(String key){
        String msg = "";
        ApplicationInfo info;
        try {
            synchronized (MyApplication.class.getName()+".SYN_PKGMNG") {
                info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                // A meta-data value declared as a number is not returned by getString, so it is
                // read again with getInt and turned into text. A key that is missing entirely
                // therefore yields "0", not an empty string.
                msg = info.metaData.getString(key);
                if(msg==null){
                    msg = String.valueOf(info.metaData.getInt(key));
                }
            }
            // An empty result returns "". After NameNotFoundException, the initial "" is returned
            // as well.
            if(TextUtils.isEmpty(msg)){
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * If the current process is not found in the running list, the name is null and equals returns
     * false. Any exception also gives false, which means the lock callbacks are not registered.
     */
    public boolean isMainProcess() {
        // 主进程名与应用包名相同
        try {
            String pkgName = getPackageName();
            String myProcess = getProcessname();
            return pkgName.equals(myProcess);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Scans the running app processes for this pid. Returns null when the system list is null or
     * has no matching entry.
     */
    public String getProcessname() {
        int pid = Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcesses) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * Skips the lock for one start only, because the next counted onActivityStarted sets needLock
     * back to true.
     */
    public void setNotLock() {
        needLock = false;
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks(){

        // Number of started and not yet stopped activities, leaving out LauncherActivity and
        // WelcomeActivty. Zero means none of the counted screens is visible.
        private int activityCount = 0;

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        public void onActivityStarted(Activity activity) {
            if(isOutlaws(activity)) {
                return;
            }
            // Locks only when returning from the background, when the lock was not suppressed and
            // when the starting screen is not AnalogCallActivity. Example: the app is
            // backgrounded, so the count is 0; when the user reopens any other activity, the lock
            // screen is launched over it.
            if(activityCount == 0 && needLock && !activity.getClass().getSimpleName().equals(AnalogCallActivity.class.getSimpleName())) {
                if(UserSetting.isOpenCalculator()) {
                    // Prevents launching CalculatorActivity on top of itself when it is the
                    // activity that is starting.
                    if (!activity.getClass().getSimpleName().equals(CalculatorActivity.class.getSimpleName())) {
                        activity.startActivity(new Intent(activity, CalculatorActivity.class));
                    }
                } else {
                    // Without a saved password, the user is sent to TextPswSettingActivity instead
                    // of the unlock screen.
                    if(PasswordManager.get().isSettedPsw()) {
                        UnlockActivity.start(activity);
                    } else {
                        activity.startActivity(new Intent(activity, TextPswSettingActivity.class));
                    }
                }
            }

            // Reset on every counted start, so a setNotLock call is used up by the next start even
            // when no lock was due.
            needLock = true;
            // Incremented after the check, so the first activity sees zero and later ones see a
            // positive count.
            activityCount ++;
        }

        public void onActivityResumed(Activity activity) {

        }

        public void onActivityPaused(Activity activity) {

        }

        public void onActivityStopped(Activity activity) {
            if(isOutlaws(activity)) {
                return;
            }
            // Pairs with the increment in onActivityStarted. Excluded activities skip both steps,
            // which keeps the count balanced.
            activityCount --;
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Compares simple class names, so a class with the same simple name in another package is
     * excluded as well.
     */
    private boolean isOutlaws(Activity activity) {

        if (activity.getClass().getSimpleName().equals(LauncherActivity.class.getSimpleName())) {
            return true; // 加密启动界面
        }

        if (activity.getClass().getSimpleName().equals(WelcomeActivty.class.getSimpleName())) {
            return true;
        }

        return false;
    }

    private List<Activity> activities = new ArrayList<Activity>();

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * Finishes each tracked activity that is not already destroyed, then kills the process.
     * Activities never passed to addActivity are not finished one by one; they end with the
     * process.
     */
    public void exitApp() {
        for (Activity activity : activities) {
            if (activity != null && !activity.isDestroyed()) {
                activity.finish();
            }
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * Returns a fixed color and reads no stored setting.
     */
    public static int getThemeColor() {
        return Color.BLACK;
    }
}
