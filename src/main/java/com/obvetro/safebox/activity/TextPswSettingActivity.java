/*
 * Sets a 4-digit text password from a 12-key keypad in a 3-column RecyclerView grid. The keypad
 * items live in commonBeanList, and the click handler reads the grid position to tell digits apart
 * from the delete and confirm keys. The password must be entered twice: the first entry is kept in
 * firstPsw and the second is compared with it. On a match, if no security question is set yet,
 * PswQuestionActivity is started for a result, and the password is saved in onPswSetSuccess only
 * after the question exists. Back leaves this screen normally only once PasswordManager reports a
 * password set; otherwise the whole app exits.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.obj.CommonBean;
import com.obvetro.safebox.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class TextPswSettingActivity extends BaseTopBarActivity {

    private TextView tv_hint;
    private TextView tv_psw_input;
    /**
     * Request code for PswQuestionActivity, checked again in onActivityResult.
     */
    public final int REQ_SET_QUESTION = 20;

    List<CommonBean> commonBeanList = new ArrayList<>();
    /**
     * firstPsw holds the first confirmed entry and stays empty until then; password holds the
     * digits currently shown.
     */
    private String firstPsw = "";
    private String password = "";

    @Override
    public int getContentLayoutId() {
        return R.layout.act_textpswsetting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initKeyPad();
        initView();
    }

    /**
     * The list index is the grid position: 0 to 8 are digits 1 to 9, 9 is delete, 10 is digit 0
     * and 11 is confirm, which gives four rows of three; type 1 means a text key and type 0 an
     * icon key, and the click handler depends on positions 9 and 11.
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
    }

    private void initView() {
        tv_hint = findViewById(R.id.tv_hint);
        tv_psw_input = findViewById(R.id.tv_psw_input);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        Adapter adapter = new Adapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public class Adapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.item_pswkey, parent, false);
            Holder holder = new Holder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            CommonBean commonBean = commonBeanList.get(position);
            // Text keys show their digit and hide the icon; icon keys do the reverse, so each key
            // shows exactly one of the two views.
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
                public void onClick(View v) {
                    if (position == 9) {
                        // 回退键
                        if (password.length() > 0) {
                            // Backspace drops the last digit, for example "123" becomes "12"; on
                            // an empty input it does nothing.
                            password = password.substring(0, password.length() - 1);
                            tv_psw_input.setText(password);
                        }
                    } else if (position == 11) {
                        // 确定键
                        if (TextUtils.isEmpty(password) || password.length() != 4) {
                            ToastUtils.showToast(getString(R.string.textpsw_error_lessthan4));
                            return;
                        }

                        // 判断第一次的密码是否已经输入了4位，
                        // 如果没有输入第一次密码(firstPsw), 保存第一次的密码并清空当前输入，提示请再次输入密码
                        // 如果已经输入了第一次密码(firstPsw), 判断两次密码是否一致，一致，完成设置
                        // 不一致，提示请再次设置密码，两次密码不一致
                        if (TextUtils.isEmpty(firstPsw) || firstPsw.length() != 4) {
                            // 第一次密码为空或者长度不等4
                            // 保存第一次密码，清空当前密码，提示再次输入
                            firstPsw = password;
                            password = "";
                            tv_psw_input.setText(password);
                            tv_hint.setText(R.string.textpsw_set_again);
                        } else {
                            // 第一次密码已经保存好了
                            if (firstPsw.equals(password)) {
                                // password已经是4位了, 这种情况就是两次输入的密码没有问题，设置的密码成功了
                                if (PasswordManager.get().isSettedQuestion()) {
                                    onPswSetSuccess();
                                } else {
                                    PswQuestionActivity.start(TextPswSettingActivity.this, PswQuestionActivity.TYPE_SETTING, REQ_SET_QUESTION);
                                }
                            } else {
                                // 两次输入的密码不一致，第一次的密码输入清空，提示请再次输入密码，两次密码不一致
                                ToastUtils.showToast(getString(R.string.textpsw_error_inconformity));
                                firstPsw = "";
                                password = "";
                                tv_psw_input.setText(password);
                                tv_hint.setText(R.string.textpsw_set_new_psw);
                            }
                        }
                    } else {
                        // The digit comes from the key's displayed text, so position 10 adds "0".
                        String num = holder.tv.getText().toString();
                        if (password.length() < 4) {
                            password = password + num;
                            tv_psw_input.setText(password);
                        }
                    }
                }
            });

            // A long press on delete clears the whole input; returning false leaves the event
            // unconsumed, so the ordinary tap also fires on release and finds an empty input.
            if (position == 9) {
                holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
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
            view = itemView;
            tv = itemView.findViewById(R.id.tv);
            iv = itemView.findViewById(R.id.iv);
        }
    }

    /**
     * Saves firstPsw, which at this point equals the confirmed entry, sets RESULT_OK and leaves
     * through the onBackPressed override.
     */
    public void onPswSetSuccess() {
        PasswordManager.get().saveTextPsw(firstPsw);
        setResult(RESULT_OK);
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_SET_QUESTION:
                // The password is saved only when the question screen returns RESULT_OK and
                // PasswordManager then also reports the question as set; otherwise the user stays
                // on the keypad.
                if (resultCode == RESULT_OK && PasswordManager.get().isSettedQuestion()) {
                    //再次确认密码并设置问题完成
                    onPswSetSuccess();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Without a stored password, back exits the whole app rather than returning to the
        // previous screen.
        if (PasswordManager.get().isSettedPsw()) {
            super.onBackPressed();
        } else {
            MyApplication.get().exitApp();
        }
    }
}
