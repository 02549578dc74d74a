/*
 * A FrameLayout that inflates its own icon-and-label row and fills both with one setter; it offers
 * only the (Context, AttributeSet) constructor, the one used when a layout XML inflates it.
 */
package com.obvetro.safebox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.obvetro.safebox.R;

/**
 * A settings row: icon then label. The caller makes it clickable with setOnClickListener.
 */
public class SettingItemView extends FrameLayout {
    private final ImageView iv;
    private final TextView tv;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as root attaches the inflated children to this view, so the findViewById
        // calls below can find iv and tv.
        LayoutInflater.from(context).inflate(R.layout.item_setting, this);
        iv = findViewById(R.id.iv);
        tv = findViewById(R.id.tv);
    }

    public void setData(@DrawableRes int resId, String text) {
        iv.setImageResource(resId);
        tv.setText(text);
    }
}
