/*
 * Sending side of data migration: it advertises this device on Wi-Fi through a QR code and waits
 * for the other device to connect. A DeviceNetInfo holding the fixed flag, the Wi-Fi IP and the
 * port reported by startServer is turned into JSON with Gson and drawn as a QR bitmap. A pool
 * thread then waits in SocketManager.accept, and the accept callback opens DataMovingActivity and
 * closes this page. Failures such as no Wi-Fi, no IP or a QR error go through showError, whose
 * dialog closes the page.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.obvetro.safebox.R;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.manager.SocketManager;
import com.obvetro.safebox.obj.DeviceNetInfo;
import com.obvetro.safebox.ui.dialog.HintDialog;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.QRUtils;
import com.obvetro.safebox.utils.Slog;

public class DataMoveQRActivity extends BaseTopBarActivity {

    @Override
    public int getContentLayoutId() {
        return R.layout.act_datamove_qr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without Wi-Fi, the error dialog is shown and initView is skipped, so no server is
        // started.
        if (!DeviceUtil.isWifiConnected()) {
            showError(getString(R.string.datamove_hint_nowifi));
            return;
        }

        initView();
    }

    private void initView() {
        getTv_topCenter().setText(getString(R.string.datamove));

        ImageView iv_qr = findViewById(R.id.iv_qr);

        final DeviceNetInfo deviceNetInfo = new DeviceNetInfo();
        deviceNetInfo.setFlag("safebox");

        String ip = DeviceUtil.getWifiIp();

        // An empty IP leaves nothing to encode and is treated the same as having no Wi-Fi.
        if (!TextUtils.isEmpty(ip)) {
            deviceNetInfo.setIp(ip);

            // The port written into the QR code is the one this callback delivers, not the C.PORT
            // passed in.
            SocketManager.get().startServer(C.PORT, new CallBack<Integer>() {
                @Override
                public void action(Integer port) {
                    // 创建二维码
                    deviceNetInfo.setPort(port);

                    // The QR payload is the JSON of flag, ip and port, which the scanning device
                    // reads to connect.
                    String s = O.gson.toJson(deviceNetInfo);

                    try {
                        Slog.i("开始生成二维码 s = " + s);
                        Bitmap bitmap = QRUtils.createQR(s);
                        if (bitmap != null) {
                            iv_qr.setImageBitmap(bitmap);
                            // accept runs on a pool thread, so the wait for a connection stays off
                            // the thread that set the bitmap.
                            ThreadPoolOperator.get().excute(new Runnable() {
                                @Override
                                public void run() {
                                    SocketManager.get().accept(new CallBack() {
                                        @Override
                                        public void action(Object o) {
                                            Slog.i("收到有设备连接，启动传输页面");
                                            // 收到新的设备链接
                                            Intent in = new Intent(DataMoveQRActivity.this, DataMovingActivity.class);
                                            in.putExtra(DataMovingActivity.EXTRA_ISCLIENT, false);
                                            API.startActivity(DataMoveQRActivity.this, DataMovingActivity.class);
                                            finish();
                                        }
                                    });
                                }
                            });
                        } else {
                            showError(getString(R.string.datamove_error_createQRFail));
                        }
                    } catch (WriterException e) {
                        showError(getString(R.string.datamove_hint_error, e.getMessage()));
                        e.printStackTrace();
                    }
                }
            });
        } else {
            showError(getString(R.string.datamove_hint_nowifi));
        }
    }

    /**
     * Every error path ends the page when the dialog's callback fires.
     */
    private void showError(String errorMsg) {
        new HintDialog(this, errorMsg, new CallBack<String>() {
            @Override
            public void action(String s) {
                finish();
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Leaving with back asks SocketManager to close its socket after the page is dismissed.
        SocketManager.get().closeSocket();
    }
}
