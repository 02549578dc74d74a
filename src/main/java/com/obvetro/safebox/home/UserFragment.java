/*
 * Shows the account page of the home screen: the user's id and phone number, VIP status, a
 * three-column grid of feature shortcuts, and rows for the recycle bin, help and settings.
 * onCreateView inflates the layout, and initView finds the views, wires the listeners and the
 * grid, then calls refresh() to fill the text from UserManager. refresh() runs again on every
 * onResume and after a pull-to-refresh ends. Pull-to-refresh fetches the account on a pool thread
 * and posts back to the UI thread before touching views. Row taps go to onClick, which opens the
 * matching activity; grid taps go through Func.excute with the cell's type.
 */
package com.obvetro.safebox.home;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.FeedBackActivity;
import com.obvetro.safebox.activity.LoginActivity;
import com.obvetro.safebox.activity.MoreFuncActivty;
import com.obvetro.safebox.activity.PayActivity;
import com.obvetro.safebox.activity.RecycleBinActivity;
import com.obvetro.safebox.activity.SettingActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.logic.Func;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.obj.CommonBean;
import com.obvetro.safebox.ui.BaseFragment;
import com.obvetro.safebox.ui.view.SettingItemView;
import com.obvetro.safebox.utils.API;

import java.util.List;

public class UserFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Inflated layout root that initView and refresh look views up from, so it must be set before
     * either runs.
     */
    private View rootView;
    /**
     * Kept from onCreateView so the grid adapter can inflate cells later, long after onCreateView
     * has returned.
     */
    private LayoutInflater inflater;

    private TextView tv_uid, tv_userName, tv_vipDate, tv_getVip_hint, tv_getvip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        initView();
        return rootView;
    }

    private void initView() {
        tv_userName = rootView.findViewById(R.id.tv_userName);
        tv_uid = rootView.findViewById(R.id.tv_uid);
        tv_vipDate = rootView.findViewById(R.id.tv_vipDate);
        tv_getVip_hint = rootView.findViewById(R.id.tv_getVip_hint);
        tv_getvip = rootView.findViewById(R.id.tv_getvip);

        // The first fill runs before any listener is attached, and it needs all five text views
        // found just above.
        refresh();

        final SwipeRefreshLayout swiperefresh = rootView.findViewById(R.id.swiperefresh);
        swiperefresh.setColorSchemeColors(MyApplication.getThemeColor());
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!UserManager.isLogin()) {
                    swiperefresh.setRefreshing(false);
                }

                // The account fetch is network work, so it runs off the UI thread. Any exception
                // is printed and swallowed, so the post below still runs.
                ThreadPoolOperator.get().excute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NetUtil.get().getAccountByUserId(UserManager.getUserId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Success or failure, the spinner stops; views are touched on the UI thread.
                        swiperefresh.post(new Runnable() {
                            @Override
                            public void run() {
                                swiperefresh.setRefreshing(false);
                                refresh();
                            }
                        });
                    }
                });
            }
        });

        tv_userName.setOnClickListener(this);
        rootView.findViewById(R.id.ctl_getVip).setOnClickListener(this);

        TextView tv_moreFuncs = rootView.findViewById(R.id.tv_moreFuncs);
        tv_moreFuncs.setOnClickListener(this);

        RecyclerView recyclerFunc = rootView.findViewById(R.id.recycler_huiyuangongneng);
        // A span count of 3 lays the cells out in rows of three, and both scroll directions are
        // turned off so the grid itself never scrolls.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 3) {
            @Override
            public boolean canScrollVertically() {//禁止垂直滑动
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        // Cells come from Global.getAllFunc(), and each cell's type decides which screen
        // Func.excute opens.
        Adapter adapter = new Adapter(Global.getAllFunc());
        recyclerFunc.setLayoutManager(glm);
        recyclerFunc.setAdapter(adapter);


        SettingItemView item_recycleBin = rootView.findViewById(R.id.item_recycleBin);
        item_recycleBin.setData(R.mipmap.item_recyclebin, getString(R.string.item_recyclebin));
        item_recycleBin.setOnClickListener(this);

        SettingItemView item_help = rootView.findViewById(R.id.item_help);
        item_help.setData(R.mipmap.item_help, getString(R.string.item_help));
        item_help.setOnClickListener(this);

        SettingItemView item_setting = rootView.findViewById(R.id.item_setting);
        item_setting.setData(R.mipmap.item_more_setup, getString(R.string.item_more_setup));
        item_setting.setOnClickListener(this);
    }

    private void refresh() {
        if (UserManager.isLogin()) {
            tv_uid.setVisibility(View.VISIBLE);
            tv_uid.setText("id：" + UserManager.getUserId());

            // The stored phone number may carry the country prefix, which is cut so only the local
            // part shows. For example, country code 86 gives code "+86", and "+86123456" becomes
            // "123456". A number without that prefix shows unchanged, and an empty or null number
            // shows as empty text.
            String code = "+" + UserManager.getUser().getCountryCode();
            String phoneNumber = UserManager.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                if (phoneNumber.startsWith(code)) {
                    phoneNumber = phoneNumber.substring(code.length());
                }
            } else {
                phoneNumber = "";
            }
            tv_userName.setText(phoneNumber);
            // Clears the underline set while logged out; passing 0 resets every paint flag, not
            // only the underline.
            tv_userName.setPaintFlags(0);
        } else {
            tv_uid.setVisibility(View.GONE);
            tv_userName.setText(R.string.not_login);
            // setFlags replaces all paint flags with the underline alone. While logged out,
            // tapping this view opens login in onClick.
            tv_userName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        // VIP text shows only for a logged-in VIP, so a VIP flag without a login falls to the
        // non-VIP strings. The button switches between two texts accordingly.
        if (UserManager.isLogin() && UserManager.isVip()) {
            tv_vipDate.setText(getString(R.string.vipDate, UserManager.getUser().getVipExpireDate()));
            tv_getVip_hint.setText(R.string.tv_getVip_hint);
            tv_getvip.setText(R.string.lijixufei);
        } else {
            tv_vipDate.setText(R.string.vipDate_noVip);
            tv_getVip_hint.setText(R.string.tv_getVip_hint_noVip);
            tv_getvip.setText(R.string.lijikaitong);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads UserManager each time the page comes back to the foreground, so a login or
        // payment done in another activity shows here.
        refresh();
    }

    @Override
    public void onClick(View view) {
        // Each check compares the clicked id on its own; a view has one id, so at most one branch
        // runs per tap.
        if (view.getId() == R.id.tv_moreFuncs) {
            API.startActivity(getActivity(), MoreFuncActivty.class);
        }//更多功能
        if (view.getId() == R.id.ctl_getVip) {
            PayActivity.start(HomeActivity.get());
        }//成为会员
        if (view.getId() == R.id.item_recycleBin) {
            API.startActivity(getActivity(), RecycleBinActivity.class);
        }//回收站
        if (view.getId() == R.id.item_help) {
            API.startActivity(getActivity(), FeedBackActivity.class);
        }//帮助
        if (view.getId() == R.id.item_setting) {
            API.startActivity(getActivity(), SettingActivity.class);
        }//设置
        // The name view acts only while logged out. When logged in it shows the phone number and a
        // tap does nothing.
        if (view.getId() == R.id.tv_userName) {
            if (!UserManager.isLogin()) {
                LoginActivity.startLogin(HomeActivity.get());
            }
        }//登录
    }

    class Adapter extends RecyclerView.Adapter<Holder> {
        private List<CommonBean> funcList;

        public Adapter(List<CommonBean> list) {
            this.funcList = list;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the fragment's inflater field, which onCreateView sets before initView builds
            // this adapter.
            return new Holder(inflater.inflate(R.layout.item_vip_func, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            holder.iv.setImageResource(funcList.get(position).picRes);
            holder.tv.setText(funcList.get(position).text);
            // A new listener is set on every bind. It captures the final position and reads the
            // list at tap time to get the cell's type.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Func.excute(HomeActivity.get(), funcList.get(position).type);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Fixed at six, so the grid always asks for two rows of three and binds positions 0 to
            // 5 of the list.
            return 6;
        }
    }

    /**
     * Caches the cell's root, icon and label so binding does not search the view tree each time.
     */
    class Holder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView tv;
        public ImageView iv;

        public Holder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            iv = itemView.findViewById(R.id.iv);
            tv = itemView.findViewById(R.id.tv);
        }
    }
}
