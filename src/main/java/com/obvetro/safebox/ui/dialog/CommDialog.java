/*
 * Shows a centred confirmation box with a title, a message and two buttons, and reports the user's
 * choice through a SimpleCallback. Every convenience constructor funnels into the seven-argument
 * one. That constructor stores the texts and the flag, then runs initDialog before initView: the
 * layout must be set before views can be looked up, and initView reads the stored fields. Clicking
 * tv_quxiao closes the box and calls deny; clicking tv_queding closes it and calls affirm.
 */
package com.obvetro.safebox.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.utils.DeviceUtil;

public class CommDialog extends Dialog implements View.OnClickListener {

    private String title = "";
    private String content = "";
    private String quxiao = "";
    private String queding = "";
    private SimpleCallback simpleCallback;
    /**
     * Read once in initDialog; when false, tapping outside the box leaves it open.
     */
    private boolean touchClose = false;

    public CommDialog(Activity activity, String title, String content, SimpleCallback simpleCallback) {
        this(activity, title, content, "", "", simpleCallback, false);
    }

    public CommDialog(Activity activity, String title, String content, SimpleCallback simpleCallback, boolean touchClose) {
        this(activity, title, content, "", "", simpleCallback, touchClose);
    }

    public CommDialog(Activity activity, String content, SimpleCallback simpleCallback) {
        this(activity, "", content, simpleCallback, false);
    }

    public CommDialog(Activity activity, String content, SimpleCallback simpleCallback, boolean touchClose) {
        this(activity, "", content, simpleCallback, touchClose);
    }

    /**
     * Fields are assigned before the init calls because initDialog reads touchClose and initView
     * reads the texts. An empty queding or quxiao keeps the button text from the layout.
     */
    public CommDialog(Activity activity, String title, String content, String queding, String quxiao, SimpleCallback simpleCallback, boolean touchClose) {
        super(activity);
        this.title = title;
        this.content = content;
        this.quxiao = quxiao;
        this.queding = queding;
        this.simpleCallback = simpleCallback;
        this.touchClose = touchClose;
        initDialog();
        initView();
    }

    private void initDialog() {
        // The no-title feature has to be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_common);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        // Alpha is zero, so only the layout's own background is drawn, not the default dialog
        // frame.
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Width is 85 percent of the value from DeviceUtil; for example, 1080 gives 918.
        lp.width = (int) (DeviceUtil.getWindowWidth() * 0.85);
        lp.dimAmount = 0.65f;
        lp.y = -100;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(touchClose);
    }

    private void initView() {
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_quxiao = findViewById(R.id.tv_quxiao);
        TextView tv_queding = findViewById(R.id.tv_queding);
        // An empty title leaves the layout's default title in place, while content is always set,
        // even when it is empty.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        tv_content.setText(content);
        if (!TextUtils.isEmpty(queding)) {
            tv_queding.setText(queding);
        }
        if (!TextUtils.isEmpty(quxiao)) {
            tv_quxiao.setText(quxiao);
        }
        tv_quxiao.setOnClickListener(this);
        tv_queding.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // simpleCallback must be non-null here, since it is called directly after dismiss for
        // either button.
        if (v.getId() == R.id.tv_quxiao) {
            dismiss();
            simpleCallback.deny();
        }
        if (v.getId() == R.id.tv_queding) {
            dismiss();
            simpleCallback.affirm();
        }
    }
}
