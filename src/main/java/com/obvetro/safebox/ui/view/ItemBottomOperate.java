/*
 * Bottom-bar item that shows an icon and label in two looks. Enabled uses the original icon with
 * light text; disabled uses a grey-recoloured icon with grey text. setData prepares both bitmaps
 * and colours and shows the disabled look, and setEnable then swaps between them.
 */
package com.obvetro.safebox.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.obvetro.safebox.R;
import com.obvetro.safebox.utils.ImgUtil;

public class ItemBottomOperate extends FrameLayout
{
    private final ImageView iv;
    private final TextView tv;
    private  View rootView;
    private Context context;
    /**
     * Starts false, matching the disabled look that setData applies.
     */
    private boolean enable = false;
    private Bitmap clickableBmp;
    private Bitmap unClickableBmp;
    private int clickableColor;
    private int unClickableColor;

    public ItemBottomOperate(Context context,  AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.item_bottom_operate, this);
        iv = rootView.findViewById(R.id.iv);
        tv = rootView.findViewById(R.id.tv);
    }

    public void setData(@DrawableRes int resId, String content)
    {
        // Both bitmaps are built once here, so toggling never recolours again; 0xFFA0A0A0 serves
        // for the disabled icon and text alike.
        clickableBmp  = ImgUtil.getResBmp(resId);
        unClickableBmp = ImgUtil.changeColor(context,resId,0xFFA0A0A0);
        clickableColor = 0xFFEEEEEE;
        unClickableColor = 0xFFA0A0A0;
        iv.setImageBitmap(unClickableBmp);
        tv.setText(content);
        tv.setTextColor(unClickableColor);
    }

    public boolean isEnable()
    {
        return enable;
    }

    /**
     * setData must run first; before it, the bitmaps are null and the colours are 0, which is
     * fully transparent.
     */
    public void setEnable(boolean enable)
    {
        this.enable = enable;
        if(enable)
        {
            iv.setImageBitmap(clickableBmp);
            tv.setTextColor(clickableColor);
        }else
        {
            iv.setImageBitmap(unClickableBmp);
            tv.setTextColor(unClickableColor);
        }
    }
}
