/*
 * Modal dialog asking the user to accept terms and privacy text, offering two inline links and
 * deny and affirm buttons. The constructor first configures the window and layout. It then builds
 * the message: two localized titles are formatted into a template, each is tinted light grey, and
 * each gets a ClickableSpan. A span opens SimpleWebviewActivity with a title and page address.
 * Pressing either button dismisses the dialog and reports the choice to the SimpleCallback.
 * Outside taps and the back key do not close it.
 */
package com.obvetro.safebox.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.SimpleWebviewActivity;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.utils.DeviceUtil;

/**
 * 服务协议及隐私政策提示
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {
    private SimpleCallback callback;

    public AgreementDialog(@NonNull Context context, SimpleCallback callback) {
        super(context);
        this.callback = callback;
        // initDialog has to come first: it calls setContentView, without which the findViewById
        // calls in initView return null, and requestWindowFeature only takes effect before content
        // is set.
        initDialog();
        initView();
    }

    private void initView() {
        TextView tv_agreement = findViewById(R.id.tv_agreement);
        findViewById(R.id.btn_deny).setOnClickListener(this);
        findViewById(R.id.btn_affirm).setOnClickListener(this);
        // LinkMovementMethod routes touches on the text to the ClickableSpan objects; without it
        // the links are drawn but ignore taps. It also lets the text scroll.
        tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        // Caps the text height at 61.8% of the window, e.g. a 2000 px window gives 1236 px, so
        // longer text scrolls inside that height.
        tv_agreement.setMaxHeight((int) (DeviceUtil.getWindowHeight() * .618));
        String msg1 = getContext().getString(R.string.warning_privacy_msg1);
        String msg2 = getContext().getString(R.string.warning_privacy_msg2);
        String msg = getContext().getString(R.string.warning_privacy_msg, msg1, msg2);
        // Both titles must occur in the formatted message, otherwise indexOf gives -1 and setSpan
        // throws; only the first occurrence of each is styled.
        int indexof_msg1 = msg.indexOf(msg1);
        int indexof_msg2 = msg.indexOf(msg2);

        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);

        ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFEEEEEE);
        ssb.setSpan(fcs, indexof_msg1, indexof_msg1 + msg1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        fcs = new ForegroundColorSpan(0xFFEEEEEE);
        ssb.setSpan(fcs, indexof_msg2, indexof_msg2 + msg2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // First link: opens the web page titled with R.string.agreement after calling
        // MyApplication.setNotLock.
        ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                boolean isZh = DeviceUtil.isZh(getContext());
                Intent intent = new Intent(getContext(), SimpleWebviewActivity.class);
                intent.putExtra("EXTRA_TITLE", getContext().getString(R.string.agreement));

                if (isZh) {
                    intent.putExtra("EXTRA_URL", "https://app.example/legal/eula_zh.html");
                } else {
                    intent.putExtra("EXTRA_URL", "https://app.example/legal/eula_zh.html");
                }


                MyApplication.get().setNotLock();
                getContext().startActivity(intent);

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // super sets the default link look, including the underline; the colour is then
                // replaced with the same light grey as the foreground span, so the underline stays
                // but the blue link colour does not.
                ds.setColor(0xFFEEEEEE);
            }
        };

        // The clickable range skips book-title brackets: if msg1 is "《X》" found at index 10, start
        // becomes 11 and end 12, so only X reacts to taps while the colour span still covers all
        // three characters.
        int start1 = indexof_msg1;
        int end1 = indexof_msg1 + msg1.length();
        if (msg1.startsWith("《")) {
            start1 = indexof_msg1 + 1;
        }
        if (msg1.endsWith("》")) {
            end1 = indexof_msg1 + msg1.length() - 1;
        }
        ssb.setSpan(linkSpan, start1, end1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Second link: same shape, but titled with R.string.privacy and pointing at the privacy
        // page.
        linkSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                boolean isZh = DeviceUtil.isZh(getContext());
                Intent intent = new Intent(getContext(), SimpleWebviewActivity.class);
                intent.putExtra("EXTRA_TITLE", getContext().getString(R.string.privacy));

                if (isZh) {
                    intent.putExtra("EXTRA_URL", "https://app.example/legal/privacy_zh.html");
                } else {
                    intent.putExtra("EXTRA_URL", "https://app.example/legal/privacy_zh.html");
                }
                MyApplication.get().setNotLock();
                getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFFEEEEEE);
            }
        };

        // Same bracket trimming for the second title, computed from its own index and length.
        int start2 = indexof_msg2;
        int end2 = indexof_msg2 + msg2.length();
        if (msg2.startsWith("《")) {
            start2 = indexof_msg2 + 1;
        }
        if (msg2.endsWith("》")) {
            end2 = indexof_msg2 + msg2.length() - 1;
        }
        ssb.setSpan(linkSpan, start2, end2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        tv_agreement.setText(ssb);
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_agreement);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (DeviceUtil.getWindowWidth() * .8);
        // Width is 80% of the window and height 1.2 times that width, so a 1000 px wide window
        // gives an 800 by 960 dialog.
        lp.height = (int) (lp.width * 1.20);
        lp.dimAmount = 0.65f;
        lp.y = -10;
        getWindow().setAttributes(lp);
        // Together with the empty onBackPressed, this leaves the two buttons as the only way to
        // close the dialog.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onBackPressed() {
        // 返回键不关闭弹窗
    }

    @Override
    public void onClick(View view) {
        // dismiss is called before the callback for either button; affirm and deny are mutually
        // exclusive because each view has a single id.
        dismiss();
        if (view.getId() == R.id.btn_affirm) {
            callback.affirm();
        }
        if (view.getId() == R.id.btn_deny) {
            callback.deny();
        }
    }
}
