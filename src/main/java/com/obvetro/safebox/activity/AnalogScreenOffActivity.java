/*
 * A full-screen waiting screen that starts AnalogCallActivity with the passed contact. The start
 * comes either after delayedMode.time milliseconds or at the next time the clock reaches hour:min.
 * The start is posted as a delayed message to a Handler made here, and onStop finishes the
 * activity once it is no longer visible.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.obvetro.safebox.R;
import com.obvetro.safebox.obj.Contact;
import com.obvetro.safebox.obj.DelayedMode;

import java.util.Date;

public class AnalogScreenOffActivity extends BaseActivity {
    private final int WHAT_START_ANALOGCALL = 0x10;
    private DelayedMode delayedMode;
    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_analog_screenoff);

        delayedMode = (DelayedMode) getIntent().getSerializableExtra(AnalogCallCreateActivity.EXTRA_DELAYEDMODE);
        contact = (Contact) getIntent().getSerializableExtra(AnalogCallActivity.EXTRA_CONTACTS_INFO);

        // Without a DelayedMode nothing is scheduled.
        if(delayedMode == null) return;

        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == WHAT_START_ANALOGCALL) {
                    AnalogCallActivity.start(AnalogScreenOffActivity.this, contact);
                }
            }
        };
        if(delayedMode.mode.equals(AnalogCallCreateActivity.modes[0])) {
            handler.sendEmptyMessageDelayed(WHAT_START_ANALOGCALL, delayedMode.time);
        } else {
            // Today's date with the chosen hour and minute; seconds and milliseconds stay at their
            // current values. For example, choosing 07:30 at 22:00 gives an earlier time, so one
            // day is added and the wait is about 9.5 hours.
            Date date = new Date();
            date.setHours(delayedMode.hour);
            date.setMinutes(delayedMode.min);
            long time = date.getTime();
            if(time < System.currentTimeMillis()) {
                time += 24*60*60*1000;  //当天的时间小于现在的时间，就算是第二天的时间的
            }
            handler.sendEmptyMessageDelayed(WHAT_START_ANALOGCALL, time - System.currentTimeMillis());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Starting AnalogCallActivity on top also stops this screen, so it finishes once the call
        // screen appears.
        finish();
    }
}
