/*
 * Collects a caller name and number plus a DelayedMode schedule, then, after a disclaimer, hands
 * both to AnalogScreenOffActivity. Tapping the mode row opens AnalogCallDelayedActivity with the
 * current DelayedMode. Its result replaces the field and relabels tv_time as a relative delay or
 * as a clock time, depending on whether mode equals modes[0]. Creating a task needs
 * AuthorityLogic.interceptVip to return true and both text fields to be non-empty.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.obj.Contact;
import com.obvetro.safebox.obj.DelayedMode;
import com.obvetro.safebox.ui.dialog.AnalogCallDisclaimerDialog;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.ToastUtils;

public class AnalogCallCreateActivity extends BaseTopBarActivity implements View.OnClickListener{
    /**
     * Request code checked in onActivityResult, so only results from the mode screen replace
     * delayedMode.
     */
    private final int REQ_SELECT_DELAYED_MODE = 0x0101;
    /**
     * Intent extra key that the analog-call screens use to pass the DelayedMode in both
     * directions.
     */
    public static final String EXTRA_DELAYEDMODE = "extra_delayedmode";
    /**
     * Labels come from string resources and are compared with DelayedMode.mode by equals, so the
     * mode is stored as display text. modes[0] means delay mode; any other value is treated as
     * timing mode.
     */
    public static String[] modes = {
            MyApplication.get().getString(R.string.analogcall_mode_delayed),
            MyApplication.get().getString(R.string.analogcall_mode_timing)
    };
    /**
     * Delay choices in milliseconds, from 3 s to 30 min.
     */
    public static long[] times = {
            3 * 1000,      //3s
            10 * 1000,     //10s
            60 * 1000,     //1min
            5 * 60 * 1000, //5min
            15 * 60 * 1000,//15min
            30 * 60 * 1000 //30min
    };

    private TextView tv_time;
    /**
     * Starts as a fresh DelayedMode, whose default time fills tv_time in initView.
     */
    private DelayedMode delayedMode = new DelayedMode();
    private EditText et_name, et_phoneNum;
    private AnalogCallDisclaimerDialog analogCallDisclaimerDialog;

    @Override
    public int getContentLayoutId() {
        return R.layout.act_create_analogcall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        getTv_topCenter().setText(R.string.func_analogcall);

        View ctl_mode = findViewById(R.id.ctl_mode);
        ctl_mode.setOnClickListener(this);

        et_name = findViewById(R.id.et_name);
        et_phoneNum = findViewById(R.id.et_phoneNum);

        TextView tv_createTask = findViewById(R.id.tv_createTask);
        tv_createTask.setOnClickListener(this);

        tv_time = findViewById(R.id.tv_time);
        setDelayedTime(tv_time, delayedMode.time);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ctl_mode) {
            Intent intent = new Intent(this, AnalogCallDelayedActivity.class);
            intent.putExtra(EXTRA_DELAYEDMODE, delayedMode);
            startActivityForResult(intent, REQ_SELECT_DELAYED_MODE);
        }

        if(v.getId() == R.id.tv_createTask) {  //生成任务
            if(!AuthorityLogic.interceptVip(this, 3, 2)) {
                return;
            }

            final String name = et_name.getText().toString();
            final String phoneNum = et_phoneNum.getText().toString();

            if(TextUtils.isEmpty(name)) {
                ToastUtils.showToast(getString(R.string.analogcall_error_null_name));
                return;
            }
            if(TextUtils.isEmpty(phoneNum)) {
                ToastUtils.showToast(getString(R.string.analogcall_error_null_number));
                return;
            }

            //显示免责声明，确认后进入待机界面等待来电
            if(analogCallDisclaimerDialog == null) {
                // The dialog is built once and reused. Its callback rereads both fields when the
                // user confirms instead of using name and phoneNum, so edits made after the
                // empty-checks are still passed on.
                analogCallDisclaimerDialog = new AnalogCallDisclaimerDialog(this, new CallBack<String>() {
                    @Override
                    public void action(String s) {
                        Intent intent = new Intent(AnalogCallCreateActivity.this, AnalogScreenOffActivity.class);
                        Contact contact = new Contact();
                        contact.name = et_name.getText().toString();
                        contact.number = et_phoneNum.getText().toString();
                        // AnalogScreenOffActivity reads the DelayedMode and the Contact back under
                        // these same keys.
                        intent.putExtra(EXTRA_DELAYEDMODE, delayedMode);
                        intent.putExtra(AnalogCallActivity.EXTRA_CONTACTS_INFO, contact);
                        API.startActivity(AnalogCallCreateActivity.this, intent);
                    }
                });
            }
            analogCallDisclaimerDialog.show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQ_SELECT_DELAYED_MODE && resultCode == RESULT_OK && data != null) {
            // The whole object is replaced, so the next launch of the mode screen starts from this
            // selection.
            delayedMode = (DelayedMode) data.getSerializableExtra(EXTRA_DELAYEDMODE);
            if(delayedMode.mode.equals(modes[0])) {
                setDelayedTime(tv_time, delayedMode.time);
            } else {
                setTiming(tv_time, delayedMode.hour, delayedMode.min);
            }
        }
    }

    /**
     * Shows a millisecond delay in the largest whole unit, truncated. For example, 90000 ms is 90
     * s, which is under 3600, so it shows 1 minute; 5400000 ms is 5400 s, which shows as 1 hour.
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
     * Zero-pads hour and minute to two digits and appends the analogcall_call text; 7 and 5 become
     * "07:05" plus that text.
     */
    public void setTiming(TextView tv, int hour, int min) {
        String timing = hour < 10 ? "0" + hour : hour + "";
        timing += ":";
        timing += min < 10 ? "0" + min : min + "";
        timing += getString(R.string.analogcall_call);
        tv.setText(timing);
    }
}
