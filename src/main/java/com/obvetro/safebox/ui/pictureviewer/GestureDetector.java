/*
 * Touch detector contract: feed events, set a listener, query whether scaling.
 */
package com.obvetro.safebox.ui.pictureviewer;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean isScaling();

    boolean onTouchEvent(MotionEvent event);

    void setOnGestureListener(OnGestureListener listener);
}
