/*
 * Verifies the user's stored password and returns RESULT_OK to the activity that started it. If no
 * password is set yet, it sends the user to set a text password and closes. The stored type picks
 * one of two panels: a 3-column keypad whose twelve keys live in commonBeanList and may be
 * shuffled, or a ScreenLockView whose drawn pattern string is checked against the design password.
 * The keypad adapter adds digits to the shared password field, trims it on delete and compares it
 * on confirm. The question icon leads to a security-question check and then a text password reset,
 * after which the page closes.
 */
package com.obvetro.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.obj.CommonBean;
import com.obvetro.safebox.ui.gesturelock.ScreenLockView;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

//验证密码界面
public class CheckActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from PasswordManager in onCreate; only TYPE_TEXT shows the keypad, and any other value
     * shows the pattern panel.
     */
    private int pswType = 0;
    private TextView tv_psw_input;
    /**
     * Digits typed so far, never more than four; cleared after a wrong attempt or a long press on
     * delete.
     */
    private String password = "";
    /**
     * Twelve keys in grid order; after initKeyPad, index 9 is always delete and index 11 always
     * confirm, and the click handler relies on those positions.
     */
    List<CommonBean> commonBeanList = new ArrayList<>();
    private ConstraintLayout ctl_textPsw, ctl_designPsw;
    private ScreenLockView screenLockView;
    private TextView tv_designHint;
    /**
     * Request codes that let onActivityResult tell the question check apart from the password
     * reset that follows it.
     */
    private static final int REQ_VERIFY_QUESTION = 16;
    private static final int REQ_RESET_TEXT_PSW = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_check);
        // With no saved password there is nothing to verify, so the page closes at once without
        // setResult and the caller does not get RESULT_OK from this launch.
        if (!PasswordManager.get().isSettedPsw()) {
            API.startActivity(this, TextPswSettingActivity.class);
            finish();
            return;
        }
        pswType = PasswordManager.get().getCurrentPswType();
        findView();
        if (pswType == PasswordManager.TYPE_TEXT) {
            ctl_textPsw.setVisibility(View.VISIBLE);
            ctl_designPsw.setVisibility(View.GONE);
            // initKeyPad must fill the list before initView attaches the adapter, which reads the
            // list size.
            initKeyPad();
            initView();
        } else {
            ctl_textPsw.setVisibility(View.GONE);
            ctl_designPsw.setVisibility(View.VISIBLE);
            tv_designHint.setText(R.string.designpsw_hint);
            screenLockView.setOnScreenLockListener(new ScreenLockView.OnScreenLockListener() {
                @Override
                public void onPressed() {
                }

                @Override
                public void getStringPassword(String password) {
                    Slog.e("getStringPassword-length = " + password.length());
                    // An empty pattern is ignored with no message; one to three cells get the
                    // too-short hint and the error state.
                    if (password.length() < 1)
                        return;
                    if (password.length() < 4) {
                        tv_designHint.setText(R.string.designpsw_error_lessthan4);
                        screenLockView.onError();
                        return;
                    }
                    // A match sends RESULT_OK back and closes; a mismatch shows the error state
                    // and the user may draw again.
                    if (password.equals(PasswordManager.get().getDesignPsw())) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        tv_designHint.setText(R.string.wrong_password);
                        screenLockView.onError();
                    }
                }
            });
        }
        findViewById(R.id.iv_wenhao).setOnClickListener(this);
    }

    private void findView() {
        ctl_textPsw = findViewById(R.id.ctl_textPsw);
        ctl_designPsw = findViewById(R.id.ctl_designPsw);
        tv_designHint = findViewById(R.id.tv_designHint);
        screenLockView = findViewById(R.id.screenLockView);
    }

    /**
     * Fills the twelve keypad cells in grid order (digits 1–9, delete, 0, confirm) and shuffles
     * them when random keypad order is enabled.
     */
    private void initKeyPad() {

        commonBeanList.add(new CommonBean(0, "1", 1));
        commonBeanList.add(new CommonBean(0, "2", 1));
        commonBeanList.add(new CommonBean(0, "3", 1));
        commonBeanList.add(new CommonBean(0, "4", 1));
        commonBeanList.add(new CommonBean(0, "5", 1));
        commonBeanList.add(new CommonBean(0, "6", 1));
        commonBeanList.add(new CommonBean(0, "7", 1));
        commonBeanList.add(new CommonBean(0, "8", 1));
        commonBeanList.add(new CommonBean(0, "9", 1));
        commonBeanList.add(new CommonBean(R.mipmap.icon_keyboard_delete, "", 0));
        commonBeanList.add(new CommonBean(0, "0", 1));
        commonBeanList.add(new CommonBean(R.mipmap.icon_box_checked, "", 0));

        // 如果是乱序密码 把序列打乱
        if (UserSetting.isOpenRandomPsw()) {
            Random random = new Random();
            // Each position except 9 and 11 is swapped with a random one, and the redirects below
            // keep the partner off 9 and 11 too. For example, i = 2 with a draw of 9 draws again
            // from 0–7, and a draw of 11 becomes 10.
            for (int i = 0; i < commonBeanList.size(); i++) {
                if (i != 9 && i != 11) {
                    int index = random.nextInt(commonBeanList.size());
                    // 不与删除键、确认键交换位置
                    if (index == 9) {
                        index = random.nextInt(8);
                    }
                    if (index == 11) {
                        index = 10;
                    }
                    // 交换两个位置的按键
                    CommonBean temp = commonBeanList.get(index);
                    commonBeanList.set(index, commonBeanList.get(i));
                    commonBeanList.set(i, temp);
                }
            }
        }
    }


    /**
     * Lays the keys out in a 3-column grid, giving four rows for the twelve cells.
     */
    private void initView() {
        tv_psw_input = findViewById(R.id.tv_psw_input);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        Adapter adapter = new Adapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean checkClip() {
        return false;
    }

    /**
     * Binds commonBeanList to grid cells: type 1 shows its text digit, and any other type shows
     * its icon.
     */
    public class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_pswkey, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            CommonBean commonBean = commonBeanList.get(position);
            if (commonBean.type == 1) {
                holder.tv.setVisibility(View.VISIBLE);
                holder.iv.setVisibility(View.GONE);
                holder.tv.setText(commonBean.text);
            } else {
                holder.tv.setVisibility(View.GONE);
                holder.iv.setVisibility(View.VISIBLE);
                holder.iv.setImageResource(commonBean.picRes);
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action is chosen by position, not by bean type, which works only because
                    // delete stays at 9 and confirm at 11.
                    if (position == 9) {
                        if (password.length() > 0) {
                            password = password.substring(0, password.length() - 1);
                            tv_psw_input.setText(password);
                        }
                    } else if (position == 11) {
                        // Confirm accepts exactly four digits; for example, "123" shows the
                        // too-short toast and keeps the entry.
                        if (TextUtils.isEmpty(password) || password.length() != 4) {
                            ToastUtils.showToast(getString(R.string.textpsw_error_lessthan4));
                            return;
                        }
                        // A wrong entry clears the whole input, not just the last digit.
                        if (password.equals(PasswordManager.get().getTextPsw())) {//密码正确
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showToast(getString(R.string.wrong_password));
                            password = "";
                            tv_psw_input.setText(password);
                        }
                    } else {
                        // The digit comes from the bound TextView's label, so a shuffled layout
                        // still types the digit shown; input stops growing at four.
                        if (password.length() < 4) {
                            String s = holder.tv.getText().toString();
                            password += s;
                            tv_psw_input.setText(password);
                        }
                    }
                }
            });
            // Only the delete cell gets a long-click listener, which clears the whole input;
            // returning false leaves the event unconsumed.
            if (position == 9) {
                holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        //长按 一键清除
                        if (position == 9) {
                            password = "";
                            tv_psw_input.setText(password);
                        }
                        return false;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return commonBeanList.size();
        }
    }

    public class Holder extends RecyclerView.ViewHolder {
        private View view;
        private TextView tv;
        private ImageView iv;

        public Holder(View itemView) {
            super(itemView);
            this.view = itemView;
            tv = itemView.findViewById(R.id.tv);
            iv = itemView.findViewById(R.id.iv);
        }
    }

    @Override
    public void onClick(View view) {
        // The question icon starts question verification, and its outcome comes back in
        // onActivityResult.
        if (view.getId() == R.id.iv_wenhao) {
            PswQuestionActivity.start(this, PswQuestionActivity.TYPE_VERIFY, REQ_VERIFY_QUESTION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the questions opens the text password setup as a reset; when that reports
        // RESULT_OK, this page closes without setResult, so the original caller does not get
        // RESULT_OK from this path.
        if (requestCode == REQ_VERIFY_QUESTION && resultCode == Activity.RESULT_OK) {
            // 跳转文本密码设置页面修改密码
            Intent intent = new Intent(this, TextPswSettingActivity.class);
            startActivityForResult(intent, REQ_RESET_TEXT_PSW);
        }
        if (requestCode == REQ_RESET_TEXT_PSW && resultCode == Activity.RESULT_OK) {
            // 更新完密码后直接关闭此页面
            finish();
        }
    }

    /**
     * 启动验证密码界面，验证通过后返回 RESULT_OK
     *
     * @param activity
     * @param request
     */
    public static void start(Activity activity, int request) {
        // The caller's request code comes back with RESULT_OK only after a correct password or
        // pattern.
        Intent intent = new Intent(activity, CheckActivity.class);
        activity.startActivityForResult(intent, request);
    }
}
