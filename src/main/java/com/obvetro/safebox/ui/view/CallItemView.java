/*
 * Compound item that inflates an icon-over-text layout into itself. setData fills both parts,
 * selection is passed on to the icon so a selector drawable can react, and setEnable changes only
 * the text's white alpha.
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

public class CallItemView extends FrameLayout {
    private final ImageView iv;
    private final TextView tv;

    public CallItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.item_callpage, this);
        iv = findViewById(R.id.iv);
        tv = findViewById(R.id.tv);
    }

    public void setData(@DrawableRes int resId, String content) {
        iv.setImageResource(resId);
        tv.setText(content);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        iv.setSelected(selected);
    }

    public void setEnable(boolean enable) {
        // Enabled text uses alpha 0x66 (about 40% opaque); disabled text uses 0xBB (about 73%).
        if (enable) {
            tv.setTextColor(0x66FFFFFF);
        } else {
            tv.setTextColor(0xBBFFFFFF);
        }
    }
}
