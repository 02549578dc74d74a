package com.obvetro.safebox.obj;

import com.obvetro.safebox.activity.AnalogCallCreateActivity;

import java.io.Serializable;

/**
 * Serializable settings record. Its mode and time defaults come from the first entries of
 * AnalogCallCreateActivity's static modes and times arrays, so those arrays must not be empty.
 * Hour and min both start at 8.
 */
public class DelayedMode implements Serializable {
    public String mode = AnalogCallCreateActivity.modes[0];
    public long time = AnalogCallCreateActivity.times[0];
    public int hour = 8;
    public int min = 8;

    public DelayedMode() {
    }

    @Override
    public String toString() {
        return "DelayedMode{" +
                "mode='" + mode + '\'' +
                ", time=" + time +
                ", hour=" + hour +
                ", min=" + min +
                '}';
    }
}
