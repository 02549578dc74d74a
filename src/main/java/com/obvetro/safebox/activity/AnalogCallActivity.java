/*
 * Fake incoming-call screen for the Contact passed in the intent extra: on open it plays the
 * default ringtone, shows the ringing panel and turns music volume down. Answering swaps to the
 * connected panel and starts a call timer from zero. Hanging up, or 55 seconds of unanswered
 * ringing, leads one second later to hangupAndExitApp, which raises music volume again and then
 * calls exitApp. A Handler carries the delayed hang-up and exit messages, and isRing records which
 * panel is showing.
 */
package com.obvetro.safebox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obvetro.safebox.R;
import com.obvetro.safebox.obj.Contact;
import com.obvetro.safebox.ui.view.CallItemView;
import com.obvetro.safebox.utils.API;

/**
 *  模拟接电话页面
 */
public class AnalogCallActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Mirrors the panel shown by setState; it is true only before the call is answered.
     */
    private boolean isRing = false;//是否响铃
    private Ringtone ringtone;

    public static final String EXTRA_CONTACTS_INFO = "extra_contacts_info";

    private Contact contact;
    private Chronometer chronometer;
    private ConstraintLayout ctl_ring;
    private ConstraintLayout ctl_connect;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_analog_call);
        // contact must be present, because initView reads its name and number right away.
        contact = (Contact) getIntent().getSerializableExtra(EXTRA_CONTACTS_INFO);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The handler and views are set up before ring(), because ring calls setState, which
        // touches the panels and the chronometer.
        initHandler();
        initView();
        ring();
        // Auto hang-up after 55 s. Its handler acts only if the call is still ringing, so an
        // answered call stays open.
        handler.sendEmptyMessageDelayed(WHAT_HANGUP,55000L);
    }
    private Handler handler;
    private final int WHAT_EXIT_APP = 0x100;
    private final int WHAT_HANGUP = 0x101;
    private void initHandler(){
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Unanswered at timeout: stop ringing, then queue the exit one second later, the
                // same delay the hang-up buttons use.
                if(msg.what == WHAT_HANGUP){
                    if(isRing){
                        ringtone.stop();
                        sendEmptyMessageDelayed(WHAT_EXIT_APP, 1 * 1000);
                    }

                }
                if(msg.what == WHAT_EXIT_APP) {
                    hangupAndExitApp();
                }
            }
        };
    }

    private void initView(){
        TextView tv_name = findViewById(R.id.tv_name);
        tv_name.setText(contact.name);
        TextView tv_number = findViewById(R.id.tv_number);
        tv_number.setText(contact.number);
        findViewById(R.id.iv_hangup).setOnClickListener(this);
        findViewById(R.id.iv_answer).setOnClickListener(this);
        chronometer = findViewById(R.id.chronometer);
        findViewById(R.id.iv_hangup_connect).setOnClickListener(this);
        CallItemView item_jingyin = findViewById(R.id.item_jingyin);
        CallItemView item_mianti = findViewById(R.id.item_mianti);
        CallItemView item_luyin = findViewById(R.id.item_luyin);
        CallItemView item_jianpan = findViewById(R.id.item_jianpan);
        CallItemView item_tongxunlu = findViewById(R.id.item_tongxunlu);
        CallItemView item_gengduo = findViewById(R.id.item_gengduo);
        item_jingyin.setData(R.mipmap.call_item_jingyin,getString(R.string.analogcall_call_jingyin));
        item_mianti.setData(R.mipmap.call_item_mianti,getString(R.string.analogcall_call_mianti));
        item_luyin.setData(R.mipmap.call_item_luyin,getString(R.string.analogcall_call_luyin));
        item_jianpan.setData(R.mipmap.call_item_keyboard,getString(R.string.analogcall_call_jianpan));
        item_tongxunlu.setData(R.mipmap.call_item_contact,getString(R.string.analogcall_call_tongxunlu));
        item_gengduo.setData(R.mipmap.call_item_more,getString(R.string.analogcall_call_gengduo));

        ctl_ring = findViewById(R.id.ctl_ring);
        ctl_connect = findViewById(R.id.ctl_connect);

    }
    /**
     * Uses the system default ringtone of type TYPE_RINGTONE.
     */
    private void ring(){
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), alert);
        ringtone.play();
        setState(true);
        setMusicSilence(true);
    }

    private AudioManager audioManager;


    public void setMusicSilence(boolean isSilence) {
        if (isSilence) {//是静音
            // 将音乐音量调到0
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, -100, 0);
        } else {
            // 将音乐音量调到最大
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, 100, 0);
        }
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Either volume key silences the ringtone and is consumed by returning true, so it
            // does not also change the volume.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                ringtone.stop();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void hangupAndExitApp() {
        setMusicSilence(false);
        exitApp();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_hangup || v.getId() == R.id.iv_hangup_connect){
            // After answering, the ringtone is already stopped, so it is stopped here only while
            // still ringing.
            if(isRing){
                ringtone.stop();
            }
            // Hanging up a connected call freezes the timer and replaces its text with the
            // call-ended string before the delayed exit.
            if(v.getId() == R.id.iv_hangup_connect){
                chronometer.stop();
                chronometer.setText(getString(R.string.analogcall_call_end));
            }
            handler.sendEmptyMessageDelayed(WHAT_EXIT_APP,1*1000L);
        }

        if(v.getId() == R.id.iv_answer){
            setState(false);
            ringtone.stop();
            // The base is set to now so the timer counts up from zero.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        }
    }

    private void setState(boolean isRing){
        this.isRing = isRing;
        if(isRing){
            ctl_ring.setVisibility(View.VISIBLE);
            ctl_connect.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the timer's space in the layout while ringing.
            chronometer.setVisibility(View.INVISIBLE);
        }else{
            ctl_ring.setVisibility(View.GONE);
            ctl_connect.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back is swallowed, so the screen closes only through a hang-up button or the 55 s timeout.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * 启动界面
     *
     */
    public static void start(Activity context, Contact contact){
        // The Contact travels as a Serializable extra under EXTRA_CONTACTS_INFO, which onCreate
        // reads back.
        Intent intent = new Intent(context, AnalogCallActivity.class);
        intent.putExtra(EXTRA_CONTACTS_INFO,contact);
        API.startActivity(context, intent);
    }
}
