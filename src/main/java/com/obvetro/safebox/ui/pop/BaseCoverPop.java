/*
 * Base for full-window popup covers. The constructor inflates the subclass layout, wraps it in a
 * focusable, unclipped PopupWindow, then lets the subclass wire its views. show pins it to the
 * window's top-left corner, and dismiss does nothing when it is not showing.
 */
package com.obvetro.safebox.ui.pop;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BaseCoverPop {
    public Activity activity;
    public PopupWindow popupWindow;
    public View contentView;

    public abstract int getLayoutId();
    public abstract void initView();

    public BaseCoverPop(Activity activity){
        this.activity = activity;
        // getLayoutId and initView run inside this constructor, before any subclass field is
        // assigned, so neither may read subclass fields.
        contentView = View.inflate(activity, getLayoutId(), null);
        // MATCH_PARENT for both sides, so the cover fills the whole window.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        initView();
    }

    public void show(View parent){
        popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.START ,0 ,0);
    }

    public boolean isShowing(){
        return popupWindow.isShowing();
    }

    public void dismiss(){
        if(isShowing()) {
            popupWindow.dismiss();
        }
    }
}
