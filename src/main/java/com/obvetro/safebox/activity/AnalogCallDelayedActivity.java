/*
 * Edits the DelayedMode received from the create screen and returns it with RESULT_OK when OK is
 * tapped. The mode row opens DelayedModeDialog. The time row opens DelayedTimeDialog in delay
 * mode, or a full-window 24-hour TimePicker popup in timing mode. Every picker writes straight
 * into the shared delayedMode field. Leaving by back without OK sets no result, so the create
 * screen keeps its earlier selection.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.obj.DelayedMode;
import com.obvetro.safebox.ui.dialog.DelayedModeDialog;
import com.obvetro.safebox.ui.dialog.DelayedTimeDialog;

public class AnalogCallDelayedActivity extends BaseTopBarActivity implements View.OnClickListener{
    private DelayedModeDialog delayedModeDialog;
    private DelayedTimeDialog delayedTimeDialog;

    private TextView tv_mode, tv_time;
    /**
     * Replaced in onCreate by the DelayedMode passed under EXTRA_DELAYEDMODE; all later edits go
     * into that instance.
     */
    public DelayedMode delayedMode = new DelayedMode();
    /**
     * Created on the first timing-mode tap and then reused, so its picker, start time and listener
     * are set up only once.
     */
    private PopupWindow timePickPop;

    @Override
    public int getContentLayoutId() {
        return R.layout.act_analogcall_delayed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delayedMode = (DelayedMode) getIntent().getSerializableExtra(AnalogCallCreateActivity.EXTRA_DELAYEDMODE);
        initView();
    }

    private void initView() {
        getTv_topCenter().setText(R.string.analogcall_mode_delayed);

        View ctl_mode = findViewById(R.id.ctl_mode);
        ctl_mode.setOnClickListener(this);

        View ctl_time = findViewById(R.id.ctl_time);
        ctl_time.setOnClickListener(this);

        tv_mode = findViewById(R.id.tv_mode);
        tv_mode.setText(delayedMode.mode);
        tv_time = findViewById(R.id.tv_time);
        // The same choice as the create screen: modes[0] shows the relative delay, and any other
        // mode shows HH:mm plus the call text, built inline as setTiming does.
        if(delayedMode.mode.equals(AnalogCallCreateActivity.modes[0])) {
            setDelayedTime(tv_time, delayedMode.time);
        } else {
            String timing = delayedMode.hour < 10 ? "0" + delayedMode.hour : delayedMode.hour + "";
            timing += ":";
            timing += delayedMode.min < 10 ? "0" + delayedMode.min : delayedMode.min + "";
            timing += getString(R.string.analogcall_call);
            tv_time.setText(timing);
        }

        TextView tv_ok = findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ctl_mode) {
            //显示定时/延时选择框
            if(delayedModeDialog == null) {
                delayedModeDialog = new DelayedModeDialog(this);
            }
            // The callback stores the chosen label and relabels tv_time from the time or hour/min
            // already held. Switching modes therefore keeps both schedules' values.
            delayedModeDialog.show(delayedMode.mode, new CallBack<String>() {
                @Override
                public void action(String s) {
                    delayedMode.mode = s;
                    tv_mode.setText(s);
                    if(s.equals(AnalogCallCreateActivity.modes[0])) {  //tips:delayed mode
                        setDelayedTime(tv_time, delayedMode.time);
                    } else {
                        setTiming(tv_time, delayedMode.hour, delayedMode.min);
                    }
                }
            });
        }

        if(v.getId() == R.id.ctl_time) {
            //选择具体时间
            if(delayedMode.mode.equals(AnalogCallCreateActivity.modes[0])) {
                if(delayedTimeDialog == null) {
                    delayedTimeDialog = new DelayedTimeDialog(this);
                }
                // The dialog gets the current delay in milliseconds and reports the new one
                // through the callback.
                delayedTimeDialog.show(delayedMode.time, new CallBack<Long>() {
                    @Override
                    public void action(Long time) {
                        delayedMode.time = time;
                        setDelayedTime(tv_time, delayedMode.time);
                    }
                });
            } else {
                //定时模式的时间选择弹窗
                if(timePickPop == null) {
                    View contentView = inflater.inflate(R.layout.pop_timepick, null);
                    timePickPop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Focusable lets the popup take key events, including back to close it.
                    // Clipping off lets it extend past the screen bounds.
                    timePickPop.setFocusable(true);
                    timePickPop.setClippingEnabled(false);
                    TimePicker timePicker = contentView.findViewById(R.id.timePicker);
                    timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS); //子控件不获取焦点，不弹出键盘输入
                    timePicker.setIs24HourView(true);
                    // The wheels start at the stored time, which the label shows.
                    timePicker.setCurrentHour(delayedMode.hour);
                    timePicker.setCurrentMinute(delayedMode.min);
                    TextView tv_timeSelect = contentView.findViewById(R.id.tv_timeSelect);
                    // The confirm button routes to this activity's onClick, into the tv_timeSelect
                    // branch.
                    tv_timeSelect.setOnClickListener(this);

                    //某一个属性发生变化回调(时、分)
                    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                        @Override
                        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                            delayedMode.hour = hourOfDay;
                            delayedMode.min = minute;
                        }
                    });
                }
                // Shown at the decor view's top left with zero offsets so the full-size popup
                // covers the whole window.
                timePickPop.showAtLocation(getWindow().getDecorView(), Gravity.START | Gravity.TOP, 0, 0);
            }
        }

        if (v.getId() == R.id.tv_ok) {
            Intent intent  = new Intent();
            intent.putExtra(AnalogCallCreateActivity.EXTRA_DELAYEDMODE, delayedMode);
            setResult(RESULT_OK, intent);
            // setResult comes before onBackPressed, which finishes the activity and delivers the
            // result.
            onBackPressed();
        }

        if(v.getId() == R.id.tv_timeSelect) {
            // Only the popup's button reaches this branch, so timePickPop already exists here.
            if(timePickPop.isShowing()) {
                timePickPop.dismiss();
            }
            setTiming(tv_time, delayedMode.hour, delayedMode.min);
        }
    }

    /**
     * Same formatting as the create screen: 600000 ms is 600 s, which shows as 10 minutes.
     */
    public void setDelayedTime(TextView tv, long time) {
        long timeSec = time / 1000;
        //如果：0-59s  格式为“%d秒”
        //如果：60s-59min 格式为“%d分钟”
        // 如果：60min及以上 格式为“%d小时”
        String delayedTime;
        if(timeSec < (60)) {  //<60s
            delayedTime = getString(R.string.analogcall_call_delayed_second, "" + timeSec);
        } else if(timeSec < (60*60)) {  //<60min
            long timeMin = timeSec / 60;
            delayedTime = getString(R.string.analogcall_call_delayed_minute, "" + timeMin);
        } else { //>=60min
            long timeH = timeSec / 60 / 60;
            delayedTime = getString(R.string.analogcall_call_delayed_hour, "" + timeH);
        }
        tv.setText(delayedTime);
    }

    /**
     * Zero-pads to HH:mm, e.g. 9 and 30 give "09:30", followed by the call text.
     */
    public void setTiming(TextView tv, int hour, int min) {
        String timing = hour < 10 ? "0" + hour : hour + "";
        timing += ":";
        timing += min < 10 ? "0" + min : min + "";
        timing += getString(R.string.analogcall_call);
        tv.setText(timing);
    }
}
