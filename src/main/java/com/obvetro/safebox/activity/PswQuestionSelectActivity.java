/*
 * Lists four preset security questions and a custom option, and finishes with the chosen question
 * text as its result. A preset returns its string resource. The custom option returns what the
 * user types in an InputDialog.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.ui.dialog.InputDialog;

public class PswQuestionSelectActivity extends BaseTopBarActivity implements View.OnClickListener {

    @Override
    public int getContentLayoutId() {
        return R.layout.act_pswquestionselect;
    }

    public static final String EXTRA_QUESTION = "extra_question";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTv_topCenter().setText(R.string.questionpsw_select_question_title);
        findViewById(R.id.ctl_question1).setOnClickListener(this);
        findViewById(R.id.ctl_question2).setOnClickListener(this);
        findViewById(R.id.ctl_question3).setOnClickListener(this);
        findViewById(R.id.ctl_question4).setOnClickListener(this);
        findViewById(R.id.ctl_customQuestion).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ctl_question1) {
            // Presets return their displayed text rather than an index, so that text is what gets
            // saved later.
            returnQuestion(getString(R.string.questionpsw_question1));
        }
        if (view.getId() == R.id.ctl_question2) {
            returnQuestion(getString(R.string.questionpsw_question2));
        }
        if (view.getId() == R.id.ctl_question3) {
            returnQuestion(getString(R.string.questionpsw_question3));
        }
        if (view.getId() == R.id.ctl_question4) {
            returnQuestion(getString(R.string.questionpsw_question4));
        }
        if (view.getId() == R.id.ctl_customQuestion) {
            // The dialog's text is returned unchanged. PswQuestionActivity ignores an empty one.
            new InputDialog(this, "", new CallBack<String>() {
                @Override
                public void action(String question) {
                    returnQuestion(question);
                }
            }).show();
        }
    }


    /**
     * The only place a result is set: the question goes under EXTRA_QUESTION with RESULT_OK.
     * Leaving any other way returns no question.
     */
    public void returnQuestion(String question) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_QUESTION, question);
        setResult(RESULT_OK, intent);
        finish();
    }
}
