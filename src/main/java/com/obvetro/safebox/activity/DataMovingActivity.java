/*
 * Shows the progress of a data migration transfer run by SocketManager. In client mode it connects
 * to a given IP and port; in server mode the connection was already accepted. It registers as a
 * SocketManager observer, and the onFinish, onError and onProgress callbacks post messages to a
 * Handler that updates the texts, the status field and the result dialogs. The status decides what
 * back does: while ready or moving it asks for confirmation, otherwise it leaves at once, and both
 * routes go through finishPage, which sets isDestroyed and closes the socket.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvetro.safebox.R;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.manager.SocketManager;
import com.obvetro.safebox.ui.dialog.CommDialog;
import com.obvetro.safebox.ui.dialog.HintDialog;
import com.obvetro.safebox.utils.Slog;

public class DataMovingActivity extends BaseTopBarActivity implements SocketManager.Callback {

    public final int STATUS_READY = 0;
    public final int STATUS_MOVING = 1;
    public final int STATUS_FINISH = 2;
    public final int STATUS_ERROR = 3;
    /**
     * Changed only inside handleMessage: READY until the first progress message, then MOVING, then
     * FINISH or ERROR.
     */
    public int status = STATUS_READY;
    public static final String EXTRA_ISCLIENT = "extra_isclient";
    public static final String EXTRA_IP = "extra_ip";
    public static final String EXTRA_PORT = "extra_port";

    private Handler handler;
    private final int WHAT_FINISH = 18;
    private final int WHAT_PROGRESS = 19;
    private final int WHAT_ERROR = 20;
    private boolean isClient = false;

    @Override
    public int getContentLayoutId() {
        return R.layout.act_datamoving;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to server mode when the extra is missing.
        isClient = getIntent().getBooleanExtra(EXTRA_ISCLIENT, false);

        SocketManager.get().addObserver(this);

        initHandler();
        initView();

        // Client mode connects on a pool thread so the network call stays off the main thread; a
        // missing port extra falls back to C.PORT.
        if (isClient) {
            final String ip = getIntent().getStringExtra(EXTRA_IP);
            final int port = getIntent().getIntExtra(EXTRA_PORT, C.PORT);

            ThreadPoolOperator.get().excute(new Runnable() {
                @Override
                public void run() {
                    SocketManager.get().connect(ip, port);
                }
            });
        }
    }

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so socket callbacks reach the views through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_FINISH) {
                    status = STATUS_FINISH;
                    tv_hint.setText(R.string.datamove_moving_finish);
                    tv_percent.setText("100%");
                    // The dialog's button calls onBackPressed, which with status FINISH skips the
                    // confirmation and goes to finishPage.
                    new HintDialog(DataMovingActivity.this, getString(R.string.datamove_moving_finish), getString(R.string.queding), new CallBack() {
                        @Override
                        public void action(Object o) {
                            onBackPressed();
                        }
                    }).show();
                }
                if (msg.what == WHAT_ERROR) {
                    Slog.e("handler shoudao msg.what == WHAT_ERROR");
                    status = STATUS_ERROR;
                    // 提示错误原因
                    final String error = (String) msg.obj;
                    tv_hint.setText(getString(R.string.datamove_moving_error, error));

                    try {
                        // isDestroyed is set in finishPage, so an error that arrives after the
                        // user left shows no dialog; the try block catches any exception thrown
                        // while building or showing it.
                        if (!isDestroyed) {
                            new HintDialog(DataMovingActivity.this, getString(R.string.datamove_moving_error, error), getString(R.string.quxiao), new CallBack() {
                                @Override
                                public void action(Object o) {
                                    onBackPressed();
                                }
                            }).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (msg.what == WHAT_PROGRESS) {
                    status = STATUS_MOVING;
                    // 提示进度
                    final String progress = (String) msg.obj;

                    // The receiving client and the sending server differ only in the hint text;
                    // both show the same percent string.
                    if (isClient) {// 接收端
                        tv_hint.setText(R.string.datamove_moving_recive);
                        tv_percent.setText(progress);
                    } else {
                        tv_hint.setText(R.string.datamove_moving_send);
                        tv_percent.setText(progress);
                    }
                }
            }
        };
    }

    private TextView tv_hint, tv_percent;

    private void initView() {
        getTv_topCenter().setText(R.string.datamove);

        tv_hint = findViewById(R.id.tv_hint);
        tv_percent = findViewById(R.id.tv_percent);
        ImageView iv_anim = findViewById(R.id.iv_anim);

        Glide.with(this).load(R.drawable.git_moving).into(iv_anim);
    }

    /**
     * Each observer callback only posts a message, so all view and status changes happen in
     * handleMessage.
     */
    @Override
    public void onFinish() {
        handler.sendEmptyMessage(WHAT_FINISH);
    }

    @Override
    public void onError(String s) {
        // obtainMessage takes a Message from the shared pool, and msg.obj carries the error text
        // to the handler.
        Message msg = handler.obtainMessage();
        msg.what = WHAT_ERROR;
        msg.obj = s;
        handler.sendMessage(msg);
    }

    @Override
    public void onProgress(String s) {
        Message msg = handler.obtainMessage();
        msg.what = WHAT_PROGRESS;
        msg.obj = s;
        handler.sendMessage(msg);
    }

    @Override
    public void onBackPressed() {
        // Leaving while ready or moving needs confirmation; after FINISH or ERROR it closes at
        // once.
        if (status == STATUS_READY || status == STATUS_MOVING) {
            new CommDialog(this, getString(R.string.datamove_exit_hint), new SimpleCallback() {
                @Override
                public void affirm() {
                    finishPage();
                }

                @Override
                public void deny() {
                }
            }).show();
        } else {
            finishPage();
        }
    }

    /**
     * Sets isDestroyed first so a later error message skips its dialog, then calls the base back
     * behaviour directly, which avoids re-entering the confirmation in onBackPressed.
     */
    private void finishPage() {
        isDestroyed = true;
        super.onBackPressed();

        SocketManager.get().closeSocket();
    }

    /**
     * Set only by finishPage and read by the handler before it shows the error dialog.
     */
    public boolean isDestroyed = false;
}
