/*
 * Handles the current user through the Global.user cache and a JSON copy in the "USER" file. A
 * user without an id counts as absent everywhere except getPhoneNumber.
 */
package com.obvetro.safebox.manager;

import android.text.TextUtils;

import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.obj.User;
import com.obvetro.safebox.utils.FileUtil;

public class UserManager {

    public static String getUserId(){
        User user = getUser();
        if(user == null || TextUtils.isEmpty(user.getId())){
            return "";
        }else {
            return user.getId();
        }
    }

    /**
     * Unlike the other getters, this one does not check the id, so it returns whatever phone
     * number a loaded user holds.
     */
    public static String getPhoneNumber(){
        User user = getUser();
        if(user != null){
            return user.getPhoneNumber();
        }else {
            return "";
        }
    }

    public static boolean isVip(){
        User user = getUser();
        if(user == null || TextUtils.isEmpty(user.getId())){
            return false;
        }else {
            return user.isVip();
        }
    }

    public static boolean isLogin(){
        User user = getUser();
        if(user == null || TextUtils.isEmpty(user.getId())){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Prefers the in-memory user and falls back to parsing the file. A parsed user with an id is
     * cached in Global.user, so the file is read again only while no valid user is cached.
     */
    public static User getUser(){
        if(Global.user!=null && !TextUtils.isEmpty(Global.user.getId())){
            return Global.user;
        }else {
            String userStr = FileUtil.getJsonFromFile("USER");
            User user = O.gson.fromJson(userStr, User.class);
            if(user != null && !TextUtils.isEmpty(user.getId())){
                Global.user = user;
                return Global.user;
            }else {
                return null;
            }
        }
    }

    public static void saveUser(User user) {
        Global.user = user;
        FileUtil.save2File(O.gson.toJson(user), "USER");
    }

    /**
     * After this the file holds an empty string, which Gson parses to null, so getUser returns
     * null until saveUser runs.
     */
    public static void clearUser(){
        Global.user = null;
        FileUtil.save2File("","USER");
    }

    /**
     * Runs the account fetch on the thread pool, and only for a logged-in user; exceptions are
     * printed rather than passed to the caller.
     */
    public static void updateUser(){
        if(UserManager.isLogin()){
            ThreadPoolOperator.get().excute(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetUtil.get().getAccountByUserId(UserManager.getUserId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
