/*
 * One screen encrypts or decrypts text, with the direction set by EXTRA_TYPE; without that extra
 * the activity closes at once. The user enters content and a six-digit numeric password, and
 * Encoder.encrypt or Encoder.decrypt produces the result shown below. The result can be copied to
 * the clipboard, which also records it in Global.clipText. Other buttons clear the password field
 * and switch it between masked and plain display.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.ToastUtils;

/**
 * 文本加密
 */
public class EncodingActivity extends BaseTopBarActivity implements View.OnClickListener {

    @Override
    public int getContentLayoutId() {
        return R.layout.act_encoding;
    }

    /**
     * Only TYPE_ENCODE is compared in initView and onClick, so any other value except the
     * missing-marker -1 behaves as decode.
     */
    public static final int TYPE_DECODE = 0;
    public static final int TYPE_ENCODE = 1;
    public static final String EXTRA_TYPE = "extra_type";
    /**
     * Optional text placed in the content field at start, for example ciphertext to be decoded.
     */
    public static final String EXTRA_DECODE_TEXT = "extra_decode_text";//用于解码的text
    private int type;
    private TextView tv_result;
    private EditText et_psw;
    private EditText et_content;
    private ImageView iv_hindPsw;
    /**
     * True while the password is shown as plain text; each tap on the eye icon flips it.
     */
    private boolean showPsw = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the default that marks a missing type extra.
        type = getIntent().getIntExtra(EXTRA_TYPE, -1);
        if (type == -1) {
            finish();
            return;
        }
        initView();
    }

    private void initView() {

        TextView tv_content_title = findViewById(R.id.tv_content_title);
        et_content = findViewById(R.id.et_content);
        String decode_text = getIntent().getStringExtra(EXTRA_DECODE_TEXT);
        if(!TextUtils.isEmpty(decode_text)){
            et_content.setText(decode_text);
        }
        TextView tv_start = findViewById(R.id.tv_start);
        TextView tv_result_title = findViewById(R.id.tv_result_title);
        tv_result = findViewById(R.id.tv_result);

        if (type == TYPE_ENCODE) {
            getTv_topCenter().setText(R.string.encode_title);
            tv_content_title.setText(R.string.jiamineirong);
            et_content.setHint(R.string.et_content_hint_jiami);
            tv_start.setText(R.string.startEncode);
            tv_result_title.setText(R.string.miwen);
        } else {
            getTv_topCenter().setText(R.string.decode_title);
            tv_content_title.setText(R.string.jiemineirong);
            et_content.setHint(R.string.et_content_hint_jiemi);
            tv_start.setText(R.string.startDecode);
            tv_result_title.setText(R.string.yuanwen);
        }

        et_psw = findViewById(R.id.et_psw);

        tv_start.setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
        iv_hindPsw = findViewById(R.id.iv_hindPsw);
        iv_hindPsw.setOnClickListener(this);
        findViewById(R.id.iv_copy).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Checks run in order and stop at the first failure: content not empty, password exactly
        // six characters, password parseable as an int.
        if (v.getId() == R.id.tv_start) {
            String content = et_content.getText().toString();
            if (TextUtils.isEmpty(content)) {

                if (type == TYPE_ENCODE) {
                    ToastUtils.showToast(getString(R.string.input_encode_content_hint));
                } else {
                    ToastUtils.showToast(getString(R.string.input_decode_content_hint));
                }
                return;
            }

            String psw = et_psw.getText().toString();
            if (psw.length() != 6) {
                ToastUtils.showToast(getString(R.string.input_6bitpsw_hint));
                return;
            }
            try {
                // parseInt is used only as a digit check. "12a456" fails here and shows the
                // invalid-password toast, while a sign such as "-12345" still parses.
                Integer.parseInt(psw);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(getString(R.string.input_valid_psw_hint));
                return;
            }

            // Starts empty, so when encryption or decryption throws, the result view is cleared
            // rather than keeping the old text; a null return from Encoder leaves the previous
            // result.
            String result = "";
            if (type == TYPE_ENCODE) {
                try {
                    result = Encoder.encrypt(content, psw);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToast(e.getMessage());
                }
            } else {
                try {
                    result = Encoder.decrypt(content, psw);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A message containing "bad base-64" means the content itself could not be
                    // decoded. Any other decrypt failure is reported as a wrong password.
                    if (e.getMessage().contains("bad base-64")) {
                        ToastUtils.showToast(getString(R.string.input_valid_content_hint));
                    } else {
                        ToastUtils.showToast(getString(R.string.input_valid_psw_hint));
                    }
                }
            }
            if (result != null) {
                tv_result.setText(result);
            }

        }
        // These separate ifs each match one view id, so a single click runs only one branch.
        if (v.getId() == R.id.iv_delete) {
            et_psw.setText("");
        }

        if (v.getId() == R.id.iv_hindPsw) {
            String textPsw = et_psw.getText().toString();
            // With an empty field the toggle is ignored, leaving the icon and showPsw unchanged.
            if (TextUtils.isEmpty(textPsw)) {
                return;
            }
            if (showPsw) {
                showPsw = false;
                iv_hindPsw.setImageResource(R.mipmap.icon_showpsw);
                et_psw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text.
                et_psw.setSelection(et_psw.length());
            } else {
                showPsw = true;
                iv_hindPsw.setImageResource(R.mipmap.icon_hindpsw);
                et_psw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                et_psw.setSelection(et_psw.length());
            }
        }

        if (v.getId() == R.id.iv_copy) {
            String text = tv_result.getText().toString();
            // An empty result copies nothing and shows no toast.
            if (!TextUtils.isEmpty(text)) {
                DeviceUtil.copyTextToClipboard(this, text);
                Global.clipText = text;
                ToastUtils.showToast(getString(R.string.copyTextToClipboard));
            }
        }
    }
}
