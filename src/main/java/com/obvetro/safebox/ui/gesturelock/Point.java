package com.obvetro.safebox.ui.gesturelock;

/**
 * One of the nine dots of the pattern lock: its centre, its mark ("1" to "9") and its state,
 * 1 normal (the initial state), 2 pressed, 3 error.
 */
public class Point {
    private final float x;
    private final float y;
    private final String mark;
    private int state = 1;

    public Point(float x, float y, String mark) {
        this.x = x;
        this.y = y;
        this.mark = mark;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public String getMark() {
        return mark;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
