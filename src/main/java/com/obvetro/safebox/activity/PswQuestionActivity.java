/*
 * Sets or checks the security question used for password recovery, choosing the mode from
 * EXTRA_TYPE. In setting mode it shows the stored pair or a default question, lets the user pick a
 * question in PswQuestionSelectActivity, and saves the shown question with the trimmed answer. In
 * verify mode it shows the stored question and compares the typed answer. Both modes report
 * success with RESULT_OK to the caller that used start.
 */
package com.obvetro.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

public class PswQuestionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * EXTRA_TYPE takes TYPE_SETTING or TYPE_VERIFY. The value -1 means the extra was absent.
     */
    public static String EXTRA_TYPE = "EXTRA_TYPE";
    public static int TYPE_SETTING = 0;
    public static int TYPE_VERIFY = 1;

    private int type;

    public final int REQ_SELECT_QUESTION = 18;

    private ImageView iv_topLeft;
    private TextView tv_verify;
    private TextView tv_question;
    private TextView tv_topRight;
    private EditText et_anwser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pswquestion);
        type = getIntent().getIntExtra(EXTRA_TYPE, -1);
        // An intent without a type closes the screen. The return keeps initView from running.
        if (type == -1) {
            finish();
            return;
        }
        initView();
    }

    private void initView() {
        TextView tv_topCenter = findViewById(R.id.tv_topCenter);
        tv_verify = findViewById(R.id.tv_verify);
        ImageView tv_question_youjiantou = findViewById(R.id.tv_question_youjiantou);
        tv_topRight = findViewById(R.id.tv_topRight);
        iv_topLeft = findViewById(R.id.iv_topLeft);
        iv_topLeft.setOnClickListener(this);
        iv_topLeft.setVisibility(View.VISIBLE);
        tv_question = findViewById(R.id.tv_question);
        et_anwser = findViewById(R.id.et_anwser);
        // Setting mode shows the save button and the picker arrow and hides the verify button.
        if (type == TYPE_SETTING) {
            tv_topRight.setVisibility(View.VISIBLE);
            tv_question_youjiantou.setVisibility(View.VISIBLE);
            tv_question.setTextColor(Color.WHITE);
            tv_verify.setVisibility(View.GONE);
            // Stored values are prefilled. Otherwise the first preset question is shown with an
            // empty answer.
            if (PasswordManager.get().isSettedQuestion()) {
                tv_question.setText(PasswordManager.get().getPswQuestion());
                et_anwser.setText(PasswordManager.get().getPswAnwser());
            } else
                tv_question.setText(R.string.questionpsw_question1);
            tv_topCenter.setText(R.string.questionpsw_title);
        } else {
            tv_topRight.setVisibility(View.GONE);
            tv_question_youjiantou.setVisibility(View.GONE);
            tv_question.setTextColor(0xffaaaaaa);
            tv_verify.setVisibility(View.VISIBLE);
            tv_verify.setOnClickListener(this);
            tv_question.setText(PasswordManager.get().getPswQuestion());
            tv_topCenter.setText(R.string.questionpsw_title);
        }

        findViewById(R.id.tv_topRight).setOnClickListener(this);
        findViewById(R.id.ctl_question).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // These are separate ifs rather than else-ifs. Each view id matches at most one of them.
        if (view.getId() == R.id.iv_topLeft) {
            onBackPressed();
        }
        if (view.getId() == R.id.ctl_question) {
            // The question picker opens only in setting mode.
            if (type == TYPE_SETTING)
                startActivityForResult(new Intent(this, PswQuestionSelectActivity.class), REQ_SELECT_QUESTION);
        }
        if (view.getId() == R.id.tv_topRight) {
            String anwser = et_anwser.getText().toString().trim();
            if (TextUtils.isEmpty(anwser)) {
                ToastUtils.showToast(getString(R.string.questionpsw_hint_input_anwser));
                return;
            }
            // Saves whatever question is currently shown, either the picker's choice or the
            // prefilled one, together with the trimmed answer.
            PasswordManager.get().savePswQuestion(tv_question.getText().toString(), anwser);
            setResult(RESULT_OK);
            onBackPressed();
        }
        if (view.getId() == R.id.tv_verify) {
            String anwser = et_anwser.getText().toString().trim();
            if (TextUtils.isEmpty(anwser)) {
                ToastUtils.showToast(getString(R.string.questionpsw_hint_input_anwser));
                return;
            }
            // Compares ignoring case after trimming, so " Paris " matches a stored "paris".
            if (anwser.equalsIgnoreCase(PasswordManager.get().getPswAnwser())) {
                setResult(RESULT_OK);
                onBackPressed();
            } else {
                ToastUtils.showToast(getString(R.string.questionpsw_verify_fail));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the picker changes the question. Leaving the picker with back
        // keeps the current text.
        if (requestCode == REQ_SELECT_QUESTION && resultCode == RESULT_OK) {
            Slog.e("onActivityResult = ");
           if (data != null) {
                String question = data.getStringExtra(PswQuestionSelectActivity.EXTRA_QUESTION);
                Slog.e("question = " + question);
                if (!TextUtils.isEmpty(question)) {
                    tv_question.setText(question);
                }
            } 
        }
    }

    /**
     * The caller receives RESULT_OK with its requestCode after a save or a correct answer.
     */
    public static void start(Activity activity, int type, int requestCode) {
        Intent intent = new Intent(activity, PswQuestionActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivityForResult(intent, requestCode);
    }

}
