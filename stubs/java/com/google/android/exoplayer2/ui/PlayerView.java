package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import b.d.a.a.n3;

/**
 * Stand-in for ExoPlayer's PlayerView: a plain black frame, since the stand-in player (n3) draws
 * nothing.
 */
public class PlayerView extends FrameLayout {
    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
    }

    /** Nothing to show: the stand-in player draws no frames. */
    public void setPlayer(n3 player) {
    }
}
