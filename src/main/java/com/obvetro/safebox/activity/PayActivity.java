/*
 * Sells subscription packages and starts a payment through Alipay or WeChat. onCreate builds the
 * views and the handler, then loads the packages from a cached JSON file, or from the server on a
 * pool thread when the cache yields none. sortSellPackages filters, sorts and selects the shortest
 * package, and SellAdapter shows the list and tracks which package is selected. Tapping pay asks
 * the server for order parameters on a pool thread and hands them to the chosen payment SDK.
 * Results that must reach the UI come back through the main-thread handler.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.reflect.TypeToken;
import com.obvetro.safebox.R;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.MSGException;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.obj.CommonBean;
import com.obvetro.safebox.obj.SellPackage;
import com.obvetro.safebox.ui.view.SellPackageView;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PayActivity extends BaseActivity implements View.OnClickListener {

    private IWXAPI api;
    public static final String CHANNEL_WX = "WX";
    public static final String CHANNEL_ALIPAY = "ALIPAY";
    /**
     * Alipay is the default channel. initView reads this value to tick one of the two boxes, and
     * onClick changes it.
     */
    private String selectedPayChannel = CHANNEL_ALIPAY;

    private Handler handler;
    /**
     * The list message carries a List<SellPackage> in obj. The cancel and error messages carry the
     * toast text in obj.
     */
    private final int WHAT_GET_SELLPACKAGELIST = 16;
    private final int WHAT_PAY_SUC = 17;
    private final int WHAT_PAY_CANCEL = 18;
    private final int WHAT_PAY_ERROR = 19;

    private SellAdapter sellAdapter;
    /**
     * The list that SellAdapter shows. Only sortSellPackages fills it, and it appends rather than
     * replaces.
     */
    private List<SellPackage> sellPackageList = new ArrayList<>();
    /**
     * Stays null until sortSellPackages keeps at least one valid package. From then on, it
     * supplies the package id for payment and the highlight in SellAdapter.
     */
    private SellPackage selectSellPackage = null;
    private ImageView iv_aliBox;
    private ImageView iv_wxBox;
    private ImageView iv_agreement;

    /**
     * Orders packages by month duration, shortest first. For example, durations 12, 1, 3 become 1,
     * 3, 12.
     */
    private Comparator<SellPackage> comparator = new Comparator<SellPackage>() {
        @Override
        public int compare(SellPackage o1, SellPackage o2) {
            return o1.getMonthDuration() - o2.getMonthDuration();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pay);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // The order matters. loadSellPackages may call sortSellPackages at once, and that needs
        // sellAdapter from initView. Its network path posts to the handler created here.
        initHandler();
        initView();
        loadSellPackages();
    }

    private void initHandler() {
        // The Handler is created in onCreate, so it is bound to the main thread's looper.
        // handleMessage therefore runs where adapter updates and toasts are allowed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_GET_SELLPACKAGELIST:
                        sortSellPackages((List<SellPackage>) msg.obj);
                        break;
                    case WHAT_PAY_CANCEL:
                    case WHAT_PAY_ERROR:
                        ToastUtils.showToast((String) msg.obj);
                        break;
                }
            }
        };
    }

    private void loadSellPackages() {
        // Cached packages are tried first. A null or empty result from Gson falls through to the
        // network fetch.
        String sellPackges = FileUtil.getJsonFromFile("SELLPACKAGE");
        List<SellPackage> sellPackageList = O.gson.fromJson(sellPackges, new TypeToken<List<SellPackage>>() {
        }.getType());
        if (sellPackageList != null && sellPackageList.size() > 0) {
            sortSellPackages(sellPackageList);
        } else {
            // The fetch runs off the main thread. The list goes back through the handler because
            // sortSellPackages touches the adapter.
            ThreadPoolOperator.get().excute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<SellPackage> sellPackageList = NetUtil.get().getSell(UserManager.getUserId());
                        if (sellPackageList != null && sellPackageList.size() > 0) {
                            Message msg = handler.obtainMessage();
                            msg.what = WHAT_GET_SELLPACKAGELIST;
                            msg.obj = sellPackageList;
                            handler.sendMessage(msg);
                        } else {
                            // An empty server list or an MSGException closes the screen, since
                            // there is nothing to sell.
                            finish();
                        }
                    } catch (MSGException e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Drops packages whose duration or amount is zero or negative; for example, {duration 0,
     * amount 30} is skipped. The rest are sorted and the first, the shortest, is preselected. If
     * none remain, the screen closes.
     */
    private void sortSellPackages(List<SellPackage> list) {
        for (SellPackage sellPackage : list) {
            if (sellPackage.getMonthDuration() <= 0 || sellPackage.getPayAmount() <= 0) {
                continue;
            }
            sellPackageList.add(sellPackage);
        }
        if (sellPackageList.size() > 0) {
            Collections.sort(sellPackageList, comparator);
            selectSellPackage = sellPackageList.get(0);
            sellAdapter.notifyDataSetChanged();
        } else
            finish();
    }

    private void initView() {

        // A horizontal strip showing the feature items from Global.getAllFunc().
        RecyclerView recyclerMoreFunc = (RecyclerView) findViewById(R.id.recyclerMoreFunc);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        Adapter adapter = new Adapter(Global.getAllFunc());
        recyclerMoreFunc.setLayoutManager(lm);
        recyclerMoreFunc.setAdapter(adapter);

        RecyclerView recyclerSellpackage = (RecyclerView) findViewById(R.id.recyclerSellpackage);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        sellAdapter = new SellAdapter();
        recyclerSellpackage.setLayoutManager(linearLayoutManager);
        recyclerSellpackage.setAdapter(sellAdapter);

        ConstraintLayout ctl_payByAli = findViewById(R.id.ctl_payByAli);
        ctl_payByAli.setOnClickListener(this);
        ConstraintLayout ctl_payByWx = findViewById(R.id.ctl_payByWx);
        ctl_payByWx.setOnClickListener(this);
        iv_aliBox = findViewById(R.id.iv_aliBox);
        iv_wxBox = findViewById(R.id.iv_wxBox);
        // Keeps the two checkboxes in line with the initial channel.
        if (selectedPayChannel.equals(CHANNEL_ALIPAY)) {
            iv_aliBox.setSelected(true);
            iv_wxBox.setSelected(false);
        } else {
            iv_aliBox.setSelected(false);
            iv_wxBox.setSelected(true);
        }
        iv_agreement = findViewById(R.id.iv_agreement);
        // The agreement starts unticked, so payment is refused until the user taps it.
        iv_agreement.setSelected(false);
        iv_agreement.setOnClickListener(this);
        TextView tv_goPay = findViewById(R.id.tv_goPay);
        tv_goPay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ctl_payByAli:
                iv_aliBox.setSelected(true);
                iv_wxBox.setSelected(false);
                selectedPayChannel = CHANNEL_ALIPAY;
                break;
            case R.id.ctl_payByWx:
                iv_aliBox.setSelected(false);
                iv_wxBox.setSelected(true);
                selectedPayChannel = CHANNEL_WX;
                break;
            case R.id.iv_agreement:
                // Each tap flips the agreement state.
                iv_agreement.setSelected(!iv_agreement.isSelected());
                break;
            case R.id.tv_goPay:
                if (iv_agreement.isSelected()) {
                    // Payment runs on a pool thread because the server call and Alipay's payV2
                    // both block.
                    ThreadPoolOperator.get().excute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The server returns order parameters for the chosen channel and
                                // package id. Alipay gets them as a string; WeChat gets them as
                                // JSON.
                                String orderParam = NetUtil.get().pay(selectedPayChannel, selectSellPackage.getId(), "");
                                if (selectedPayChannel.equals(CHANNEL_ALIPAY)) {
                                    PayTask alipay = new PayTask(PayActivity.this);
                                    Slog.i("支付宝支付" + orderParam);
                                    // payV2 blocks until Alipay finishes. Its resultStatus is then
                                    // mapped: 9000 sends WHAT_PAY_SUC, 6001 sends the cancel
                                    // toast, and anything else, including a missing status, sends
                                    // the fail toast.
                                    Map<String, String> payResult = alipay.payV2(orderParam, true);
                                    String s = (String) payResult.get("result");

                                    //判断resultStatus 为9000则代表支付成功
                                    String resultStatus = payResult.get("resultStatus");
                                    if (!TextUtils.isEmpty(resultStatus) && TextUtils.equals(resultStatus, "9000")) {
                                        handler.sendEmptyMessage(WHAT_PAY_SUC);
                                    } else if (!TextUtils.isEmpty(resultStatus) && TextUtils.equals(resultStatus, "6001")) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = WHAT_PAY_CANCEL;
                                        msg.obj = getString(R.string.customtoast_pay_cancel);
                                        handler.sendMessage(msg);
                                    } else {
                                        Message msg = handler.obtainMessage();
                                        msg.what = WHAT_PAY_ERROR;
                                        msg.obj = getString(R.string.customtoast_pay_fail);
                                        handler.sendMessage(msg);
                                    }
                                } else if (selectedPayChannel.equals(CHANNEL_WX)) {
                                    Slog.e("orderparm=" + orderParam);
                                    // Each field of the PayReq is read from a required JSON key,
                                    // so a missing key throws JSONException and lands in the catch
                                    // below. sendReq only hands the request over, and this method
                                    // handles no outcome.
                                    JSONObject json = new JSONObject(orderParam);
                                    PayReq req = new PayReq();
                                    req.appId = json.getString("appid");
                                    req.partnerId = json.getString("partnerid");
                                    req.prepayId = json.getString("prepayid");
                                    req.nonceStr = json.getString("noncestr");
                                    req.timeStamp = json.getString("timestamp");
                                    req.packageValue = json.getString("package");
                                    req.sign = json.getString("sign");
                                    api.sendReq(req);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else
                    ToastUtils.showToast(getString(R.string.login_agreement_hint));
                break;
        }
    }

    /**
     * Binds each feature item's image resource and text into item_pay_vip_funs rows.
     */
    class Adapter extends RecyclerView.Adapter<Holder> {

        private List<CommonBean> funcList;

        public Adapter(List<CommonBean> funcList) {
            this.funcList = funcList;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_pay_vip_funs, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.iv.setImageResource(funcList.get(position).picRes);
            holder.tv.setText(funcList.get(position).text);
        }

        @Override
        public int getItemCount() {
            return funcList.size();
        }
    }

    class Holder extends RecyclerView.ViewHolder {

        public ImageView iv;
        public TextView tv;

        public Holder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tv = itemView.findViewById(R.id.tv);
        }
    }

    /**
     * Draws sellPackageList with a SellPackageView per row and marks the row whose id equals the
     * selected package's id. selectSellPackage is set whenever the list is non-empty, since
     * sortSellPackages sets both together.
     */
    class SellAdapter extends RecyclerView.Adapter<SellHolder> {

        @Override
        public SellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SellHolder(new SellPackageView(PayActivity.this));
        }

        @Override
        public void onBindViewHolder(SellHolder holder, int position) {
            final SellPackage sellPackage = sellPackageList.get(position);
            if (sellPackage.getId().equals(selectSellPackage.getId()))
                holder.sellPackageView.setSelect(true);
            else
                holder.sellPackageView.setSelect(false);
            holder.sellPackageView.setData(sellPackageList.get(position));
            holder.sellPackageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the selected package does nothing. Any other tap changes the
                    // selection and redraws every row, so the old and new highlights both update.
                    if (!sellPackage.getId().equals(selectSellPackage.getId())) {
                        selectSellPackage = sellPackage;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return sellPackageList.size();
        }
    }

    class SellHolder extends RecyclerView.ViewHolder {
        private SellPackageView sellPackageView;

        public SellHolder(SellPackageView itemView) {
            super(itemView);
            this.sellPackageView = itemView;
        }
    }

    /**
     * A user who is not logged in is sent to the login screen instead of this one.
     */
    public static void start(BaseActivity activity) {
        if (!UserManager.isLogin()) {
            LoginActivity.startLogin(activity);
            return;
        }
        API.startActivity(activity, PayActivity.class);
    }

}
