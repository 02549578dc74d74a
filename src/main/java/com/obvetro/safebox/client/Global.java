/*
 * Keeps process-wide mutable state: the signed-in user, clipboard text, a lazily built list of
 * feature entries and a cached package name. Both getters fill their cache on the first call,
 * using MyApplication.get(). They must therefore not run before MyApplication.onCreate has set the
 * instance, or that call returns null.
 */
package com.obvetro.safebox.client;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obvetro.safebox.R;
import com.obvetro.safebox.obj.CommonBean;
import com.obvetro.safebox.obj.User;

import java.util.ArrayList;
import java.util.List;

public class Global {

    public static User user;
    /**
     * Starts as an empty string rather than null.
     */
    public static String clipText = "";

    /**
     * Cache behind getAllFunc. Because it is public, code that clears it makes the next getAllFunc
     * call rebuild the entries.
     */
    public static List<CommonBean> funcList = new ArrayList<>();
    public static List<CommonBean> getAllFunc() {
        // A non-empty list is returned as it is. Labels therefore keep the language that was
        // current when they were first resolved with getString.
        if (funcList != null && funcList.size() > 0) {
            return funcList;
        }
        // Covers the case where some other code has set the public field to null.
        if(funcList == null){
            funcList = new ArrayList<>();
        }
        // Eleven entries, added in this fixed order, each pairing a mipmap icon, a localized label
        // and its C.FUNC_TYPE code.
        funcList.add(new CommonBean(R.mipmap.func_shakeexit, MyApplication.get().getString(R.string.func_shakeexit), C.FUNC_TYPE.SHAKEEXIT));
        funcList.add(new CommonBean(R.mipmap.func_changeicon, MyApplication.get().getString(R.string.func_changeicon), C.FUNC_TYPE.CHANGEICON));
        funcList.add(new CommonBean(R.mipmap.func_falsepsw, MyApplication.get().getString(R.string.func_falsepsw), C.FUNC_TYPE.FALSEPSW));
        funcList.add(new CommonBean(R.mipmap.func_datamoving, MyApplication.get().getString(R.string.func_datamoving), C.FUNC_TYPE.DATAMOVING));
        funcList.add(new CommonBean(R.mipmap.fun_alarm, MyApplication.get().getString(R.string.fun_alarm), C.FUNC_TYPE.ALARM));
        funcList.add(new CommonBean(R.mipmap.func_secondpsw, MyApplication.get().getString(R.string.func_secondpsw), C.FUNC_TYPE.SECONDPSW));
        funcList.add(new CommonBean(R.mipmap.func_appslock, MyApplication.get().getString(R.string.func_appslock), C.FUNC_TYPE.APPSLOCK));
        funcList.add(new CommonBean(R.mipmap.func_noad, MyApplication.get().getString(R.string.func_noad), C.FUNC_TYPE.NOAD));
        funcList.add(new CommonBean(R.mipmap.func_hidewin, MyApplication.get().getString(R.string.func_hidewin), C.FUNC_TYPE.HIDEWIN));
        funcList.add(new CommonBean(R.mipmap.func_analogcall, MyApplication.get().getString(R.string.func_analogcall), C.FUNC_TYPE.ANALOGCALL));
        funcList.add(new CommonBean(R.mipmap.func_randompsw, MyApplication.get().getString(R.string.func_randompsw), C.FUNC_TYPE.RANDOMPSW));
        return funcList;
    }
    /**
     * The empty string means the name is not yet resolved, so the first getPackageName call does
     * the package-manager lookup and later calls return the cached value.
     */
    private static String packageName = "";
    public static String getPackageName(){
        if(!TextUtils.isEmpty(packageName)){
            return packageName;
        }
        PackageManager packageManager = MyApplication.get().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Looks up this app's own package, named by the context, with no extra flags.
            packageInfo = packageManager.getPackageInfo(MyApplication.get().getPackageName(), 0);
            if(packageInfo == null){
                packageName = "com.obvetro.safebox";
            }
            if(!TextUtils.isEmpty(packageInfo.packageName)) {
                packageName = packageInfo.packageName;
            }else {
                packageName = "com.obvetro.safebox";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the lookup fails with NameNotFoundException, the literal package name is cached
            // instead, so later calls do not retry.
            packageName = "com.obvetro.safebox";
        }
        return packageName;
    }

}
