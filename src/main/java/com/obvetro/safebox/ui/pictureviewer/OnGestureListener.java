/*
 * Gesture callbacks: drag offsets, fling start and velocity, scale factor around a focus.
 */
package com.obvetro.safebox.ui.pictureviewer;

public interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
                 float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
