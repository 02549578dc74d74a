/*
 * ViewPager whose intercept logic is replaced outright. It takes over a gesture only on a move
 * while needIntercept is true, and never consults the parent logic.
 */
package com.obvetro.safebox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager
{
    public NoScrollViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean intercept = false;
        // getAction is not masked, so secondary-pointer actions and cancel match no case and yield
        // false.
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                intercept = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (needIntercept)
                {
                    intercept = true;
                } else
                {
                    intercept = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                intercept = false;
                break;
        }
        return intercept;
    }

    boolean needIntercept = false;
}
