/*
 * Works as a calculator screen that also acts as the entry to the app's locked content. Key
 * presses edit et_formula at the cursor, and a TextWatcher evaluates the formula through
 * Expression to show a live result in tv_result whenever an operator is present. Pressing = either
 * commits that result or, when the formula equals the stored text password, calls unlock. A long
 * press on the top-left icon opens UnlockActivity for a result, and RESULT_OK leads to the same
 * unlock path, which opens home only when this activity is the task root and then finishes.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.logic.calculator.AutofitHelper;
import com.obvetro.safebox.logic.calculator.Expression;
import com.obvetro.safebox.logic.calculator.Result;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.utils.Slog;

import java.lang.reflect.Method;

public class CalculatorActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_formula;
    private TextView key0;
    private TextView key1;
    private TextView key2;
    private TextView key3;
    private TextView key4;
    private TextView key5;
    private TextView key6;
    private TextView key7;
    private TextView key8;
    private TextView key9;

    private TextView keyC;//清空当前移除
    private TextView keyDel;//删除一个数字
    private TextView keySub;//减
    private TextView keyDiv;//除

    private TextView keyMul;//乘
    private TextView keyDot;//.
    private TextView keyPer;//%

    private TextView keyAdd;//加
    private TextView keyEqe;//等号=

    private TextView tv_result;
    /**
     * Request code sent with UnlockActivity and matched in onActivityResult.
     */
    private static final int REQ_UNLOCK = 21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_calculator);
        initView();
    }

    private void initView() {
        key0 = findViewById(R.id.key0);
        key0.setOnClickListener(this);
        key1 = findViewById(R.id.key1);
        key1.setOnClickListener(this);
        key2 = findViewById(R.id.key2);
        key2.setOnClickListener(this);
        key3 = findViewById(R.id.key3);
        key3.setOnClickListener(this);
        key4 = findViewById(R.id.key4);
        key4.setOnClickListener(this);
        key5 = findViewById(R.id.key5);
        key5.setOnClickListener(this);
        key6 = findViewById(R.id.key6);
        key6.setOnClickListener(this);
        key7 = findViewById(R.id.key7);
        key7.setOnClickListener(this);
        key8 = findViewById(R.id.key8);
        key8.setOnClickListener(this);
        key9 = findViewById(R.id.key9);
        key9.setOnClickListener(this);

        keyAdd = findViewById(R.id.keyAdd);
        keyAdd.setOnClickListener(this);
        keySub = findViewById(R.id.keySub);
        keySub.setOnClickListener(this);
        keyMul = findViewById(R.id.keyMul);
        keyMul.setOnClickListener(this);
        keyDiv = findViewById(R.id.keyDiv);
        keyDiv.setOnClickListener(this);
        keyEqe = findViewById(R.id.keyEqe);
        keyEqe.setOnClickListener(this);
        keyDot = findViewById(R.id.keyDot);
        keyDot.setOnClickListener(this);

        keyPer = findViewById(R.id.keyPer);
        keyPer.setOnClickListener(this);
        keyC = findViewById(R.id.keyC);
        keyC.setOnClickListener(this);
        keyDel = findViewById(R.id.keyDel);
        keyDel.setOnClickListener(this);
        keyDel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on delete clears both the formula and the result, the same as the C
                // key.
                et_formula.setText("");
                tv_result.setText("");
                return false;
            }
        });
        ImageView iv_leftTop = findViewById(R.id.iv_leftTop);
        iv_leftTop.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press, not a tap, is what opens the unlock screen; its result comes back
                // through onActivityResult.
                startActivityForResult(new Intent(CalculatorActivity.this, UnlockActivity.class), REQ_UNLOCK);
                return true;
            }
        });
        tv_result = findViewById(R.id.tv_result);

        et_formula = findViewById(R.id.et_formula);
        // The formula field is set to a minimum text size of 30 and one line.
        AutofitHelper.create(et_formula).setMinTextSize(30).setMaxLines(1);
        et_formula.requestFocus();
        et_formula.requestFocusFromTouch();
        et_formula.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String formula = s.toString();
                // Evaluates only when the formula contains +, -, × or ÷. For example, "12+3" is
                // computed, while "12" or "50%" clears the result line. Error 0 shows the value,
                // and error 1 with "error" in the value shows the localized error text. Any other
                // outcome leaves the previous result unchanged.
                if (TextUtils.isEmpty(formula)) {
                    tv_result.setText("");
                    return;
                }
                if (formula.contains("+") ||
                        formula.contains("-") ||
                        formula.contains("×") ||
                        formula.contains("÷")) {
                    Expression expression = new Expression(formula);
                    Result result = expression.value();
                    Slog.e("result.val = " + result.val);
                    Slog.e("result.getError() = " + result.getError());
                    String resultString = result.val.toString();
                    if (result.getError() == 0) {
                        tv_result.setText(resultString);
                    }
                    if (result.getError() == 1 && resultString.contains("error")) {
                        tv_result.setText(getString(R.string.result_calculate_error));
                    }
                    return;
                }

                tv_result.setText("");

            }
        });

        // Runs after et_formula is assigned, because it calls methods on that field.
        hindSoftInputOnFocus();
    }

    /**
     * The empty body means theme color changes do nothing on this screen.
     */
    @Override
    public void changeThemeColor(int color) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.key0:
            case R.id.key1:
            case R.id.key2:
            case R.id.key3:
            case R.id.key4:
            case R.id.key5:
            case R.id.key6:
            case R.id.key7:
            case R.id.key8:
            case R.id.key9:
            case R.id.keySub:
            case R.id.keyPer:
                // Digits, minus and percent are inserted at the cursor without checks, so a
                // formula may start with "-" or follow "+" with "-".
                et_formula.getText().insert(et_formula.getSelectionStart(), ((TextView) v).getText());
                break;
            case R.id.keyDot:
            case R.id.keyAdd:
            case R.id.keyMul:
            case R.id.keyDiv:
                String text = et_formula.getText().toString();
                // Dot, plus, times and divide need a character before the cursor that is not one
                // of the four operators. For example, pressing "×" after "5+" is ignored, as is
                // any of these keys at the start of the formula.
                if (TextUtils.isEmpty(text) || et_formula.getSelectionStart() <= 0) {
                    return;
                }
                String last = String.valueOf(text.charAt(et_formula.getSelectionStart() - 1));
                if (TextUtils.isEmpty(last) || last.equals("+") || last.equals("-") || last.equals("×") || last.equals("÷")) {
                } else {
                    et_formula.getText().insert(et_formula.getSelectionStart(), ((TextView) v).getText());
                }
                break;
            case R.id.keyC:
                et_formula.setText("");
                tv_result.setText("");
                break;
            case R.id.keyDel:
                String text2 = et_formula.getText().toString();
                // Deletes the one character before the cursor; at position 0 or on an empty field
                // nothing happens.
                if (TextUtils.isEmpty(text2) || et_formula.getSelectionStart() <= 0)
                    return;
                et_formula.getText().delete(et_formula.getSelectionStart() - 1, et_formula.getSelectionStart());
                break;
            case R.id.keyEqe:
                String s = et_formula.getText().toString();
                // The password check comes first, so a formula equal to the text password unlocks
                // instead of being evaluated.
                if (PasswordManager.get().getCurrentPswType() == PasswordManager.TYPE_TEXT && !s.isEmpty() && s.equals(PasswordManager.get().getTextPsw())) {
                    unlock();
                    return;
                }
                if (TextUtils.isEmpty(s)) {
                    et_formula.setText("");
                    tv_result.setText("");
                    return;
                }
                String tvResult = tv_result.getText().toString();
                // The live result is used when present. Otherwise the formula is evaluated here,
                // and it is replaced only on error 0.
                if (TextUtils.isEmpty(tvResult)) {
                    Expression expression = new Expression(s);
                    Result result = expression.value();
                    String resultString = result.val.toString();
                    if (result.getError() == 0) {
                        et_formula.setText(resultString);
                    }
                } else {
                    et_formula.setText(tvResult);
                }
                et_formula.setSelection(et_formula.getText().toString().length());
                // setText above fires the TextWatcher, which can fill tv_result again. For
                // example, a committed "-3" contains "-" and would be shown again, so the result
                // line is cleared afterwards.
                tv_result.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_UNLOCK && resultCode == RESULT_OK) {
            unlock();
        }
    }

    private void unlock() {
        // As task root the calculator was the launch screen, so home is opened. Otherwise it sits
        // above other activities in the task, and finishing returns to them.
        if (isTaskRoot()) {
            Slog.i("是启动时候");
            HomeActivity.startHomeActivity(this);
        } else {
            Slog.i("是解锁时候");
        }
        finish();
    }

    private void hindSoftInputOnFocus() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Class<EditText> cls = EditText.class;
        try {
            // The method is looked up by reflection and set to false so that focusing the field
            // does not bring up the keyboard; any failure is only printed. The keyboard is then
            // hidden in case it is already showing.
            Method setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
            setShowSoftInputOnFocus.setAccessible(true);
            setShowSoftInputOnFocus.invoke(et_formula, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        imm.hideSoftInputFromWindow(et_formula.getWindowToken(), 0);
    }

    @Override
    public boolean checkClip() {
        return false;
    }
}
