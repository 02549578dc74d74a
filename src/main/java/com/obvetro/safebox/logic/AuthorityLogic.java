/*
 * Gates actions behind login and VIP status read from UserManager. Callers pass a mode that says
 * how to react when a check fails: open the login or pay screen, show a confirm dialog that leads
 * there, or show a toast. Both methods return true only when the user passes, so callers go on
 * when they get true and stop when they get false.
 */
package com.obvetro.safebox.logic;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.activity.LoginActivity;
import com.obvetro.safebox.activity.PayActivity;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.ui.dialog.CommDialog;
import com.obvetro.safebox.utils.ToastUtils;

public class AuthorityLogic {
    /**
     * Modes are matched with separate ifs, so a value equal to none of them just returns false
     * with no feedback.
     */
    public final static int TYPE_START = 1;//跳转到登录页/会员权益
    public final static int TYPE_DIALOG = 2;//提示用户
    public final static int TYPE_TOAST = 3;//Toast提示用户

    /**
     * 拦截用户，要先登录
     *
     * @return true：能通过拦截；false：不能通过
     */
    public static boolean interceptLogin(final BaseActivity activity, int type) {//拦截用户
        if (UserManager.isLogin()) {
            return true;
        }

        if (type == TYPE_START) {
            LoginActivity.startLogin(activity);
        }
        if (type == TYPE_DIALOG) {
            // Only the confirm button acts, opening login; cancel leaves the user on the current
            // screen.
            new CommDialog(activity, activity.getString(R.string.tishi),
                    activity.getString(R.string.hint_login2),
                    activity.getString(R.string.hint_toLogin),
                    activity.getString(R.string.quxiao),
                    new SimpleCallback() {
                        @Override
                        public void affirm() {
                            LoginActivity.startLogin(activity);
                        }

                        @Override
                        public void deny() {
                        }
                    }, true).show();
        }
        if (type == TYPE_TOAST) {
            ToastUtils.showToast(activity.getString(R.string.hint_login1));
        }
        return false;
    }

    /**
     * 拦截用户，要先登录，之后要成为会员
     *
     * @param type1 拦截的type1
     * @param type2 拦截的type2
     * @return true：能通过拦截；false：不能通过
     */
    public static boolean interceptVip(final BaseActivity activity, int type1, int type2) {
        // Login is checked first with type1. If it fails, type1's reaction has already happened
        // and type2 is ignored. For example, a logged-in non-VIP with type2 TYPE_TOAST sees the
        // hint_getVip toast and gets false.
        if (interceptLogin(activity, type1)) {
            if (UserManager.isVip()) {
                return true;
            }
            if (type2 == TYPE_START) {
                PayActivity.start(activity);
            }
            if (type2 == TYPE_DIALOG) {
                new CommDialog(activity, activity.getString(R.string.tishi),
                        activity.getString(R.string.hint_getVip),
                        activity.getString(R.string.hint_toGetVip),
                        activity.getString(R.string.quxiao),
                        new SimpleCallback() {
                            @Override
                            public void affirm() {
                                PayActivity.start(activity);
                            }

                            @Override
                            public void deny() {
                            }
                        }, true).show();
            }
            if (type2 == TYPE_TOAST) {
                ToastUtils.showToast(activity.getString(R.string.hint_getVip));
            }
            return false;
        } else {
            return false;
        }
    }

}
