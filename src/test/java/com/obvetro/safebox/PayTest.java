/*
 * Tests of the membership purchase screen against the Backend rule, whose state() exposes the
 * recorded orders as JSON, and of the two WeChat entry screens. A purchase records one order per
 * tap of the pay button, each with the chosen package and channel. None of these orders is paid,
 * so the account never becomes VIP. A second test writes the package cache file directly to check
 * which packages are listed, in what order, and that the screen closes when none is left. The last
 * test sends WeChat results through the SDK's message channel and reads the broadcasts they
 * become.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvetro.safebox.activity.PayActivity;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.wxapi.WXEntryActivity;
import com.obvetro.safebox.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Job 19: buying a membership, which the billing stand-in leaves unpaid; the WeChat answer screens. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Backend, and
     * orders() counts only that test's orders.
     */
    @Rule
    public Backend backend = new Backend();

    private JsonArray orders() throws Exception {
        return backend.state().getAsJsonArray("orders");
    }

    private static String packages(Host host) {
        // Cuts the screen text between the package heading and the payment heading; if either
        // heading is missing, indexOf gives -1 and substring throws.
        String screen = host.screen();
        return screen.substring(screen.indexOf("选择套餐"), screen.indexOf("支付方式"));
    }

    @Test
    public void ordersTheChosenPackageWhichStaysUnpaid() throws Exception {
        Backend.login("13900000000");
        Host host = new Host().start(HomeActivity.class).click(R.id.item_right).click(R.id.ctl_getVip);
        RecyclerView list = (RecyclerView) host.top(PayActivity.class).findViewById(R.id.recyclerSellpackage);
        // The package list loads asynchronously, so the test waits for the three rows from the
        // backend.
        host.waitFor(() -> list.getChildCount() == 3);
        // Each row shows name, currency sign, price, and the original price per period, as the
        // screen text joins them.
        assertEquals("选择套餐 | 包月 | ￥ | 18 | 原价￥46/1个月 | 包月 | ￥ | 45 | 原价￥100/3个月 | 包年 | ￥ | 98 | 原价￥206/1年 | ", packages(host));
        assertTrue(list.getChildAt(0).isSelected());

        // Picks the second package, which the orders below record as id 1202.
        list.getChildAt(1).performClick();
        host.settle().click(R.id.tv_goPay);
        // Without the agreement ticked, paying is refused with a toast and no order reaches the
        // backend.
        assertEquals("请先阅读并同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());
        assertEquals(0, orders().size());
        // The wait condition cannot throw the checked exception of reading the state, so a failed
        // read is turned into an AssertionError.
        host.click(R.id.iv_agreement).click(R.id.tv_goPay).waitFor(() -> {
            try {
                return orders().size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Alipay (the stand-in) makes no payment: the user is told it was cancelled.
        host.waitFor(() -> Host.app().getString(R.string.customtoast_pay_cancel).equals(ShadowToast.getTextOfLatestToast()));
        // Switching to WeChat and paying again adds a second order.
        host.click(R.id.ctl_payByWx).click(R.id.tv_goPay).waitFor(() -> {
            try {
                return orders().size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Both orders name package 1202 and stay unpaid: the first used the default channel
        // ALIPAY, the second WX.
        for (int i = 0; i < 2; i++) {
            JsonObject order = orders().get(i).getAsJsonObject();
            assertEquals(i == 0 ? "ALIPAY" : "WX", order.get("channel").getAsString());
            assertEquals(1202, order.get("sellPackageId").getAsInt());
            assertFalse(order.get("paid").getAsBoolean());
        }
        // Refreshing the account from the network still leaves the user without VIP, since no
        // order was paid.
        NetUtil.get().getAccountByUserId(UserManager.getUserId());
        assertFalse(UserManager.isVip());
    }

    @Test
    public void showsCachedPackagesWithMonthsAndPriceSortedAndClosesWithNone() throws Exception {
        Backend.login("13900000000");
        // Of the four cached packages, id 8 costs 0 and id 10 lasts 0 months, and neither is
        // listed; the other two are sorted by price, 10 before 30.
        FileUtil.save2File("[{\"id\":7,\"payAmount\":30,\"monthDuration\":6},{\"id\":8,\"payAmount\":0,\"monthDuration\":1},"
                + "{\"id\":9,\"payAmount\":10,\"monthDuration\":2},{\"id\":10,\"payAmount\":5,\"monthDuration\":0}]", "SELLPACKAGE");
        Host host = new Host().start(PayActivity.class);
        assertEquals("选择套餐 | 包月 | ￥ | 10 | 原价￥30/2个月 | 包月 | ￥ | 30 | 原价￥70/6个月 | ", packages(host));

        FileUtil.save2File("[{\"id\":8,\"payAmount\":0,\"monthDuration\":1}]", "SELLPACKAGE");
        // A cache holding only the free package leaves nothing to sell, so the screen finishes at
        // once and the stack is empty.
        assertTrue(new Host().start(PayActivity.class).stack.isEmpty());
    }

    /** WeChat answers a screen through its SDK's own message channel. */
    private static void fromWeChat(Class<?> screen, BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response writes itself into the bundle, and the token key, target class and content
        // complete the message that the SDK sends to the target screen.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = Host.app().getPackageName();
        args.targetClassName = screen.getName();
        args.content = "weixin://sendresult";
        args.bundle = bundle;
        MMessageActV2.send(Host.app(), args);
    }

    @Test
    public void weChatScreensBroadcastTheAnswer() {
        Host host = new Host();
        PayResp pay = new PayResp();
        // A cancelled payment is expected to come back as the cancel code in the pay-result
        // broadcast.
        pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        fromWeChat(WXPayEntryActivity.class, pay);
        host.settle();
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        fromWeChat(WXEntryActivity.class, share);
        host.settle();

        // Indexes the broadcasts by action, so a later broadcast with the same action replaces an
        // earlier one.
        Map<String, Intent> sent = new HashMap<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            sent.put(intent.getAction(), intent);
        }
        assertEquals(WXPayEntryActivity.CODE_PAY_CANCEL, sent.get(WXPayEntryActivity.ACTION_PAY_RESULT_WECHAT).getIntExtra(WXPayEntryActivity.EXTRA_INT_PAY_RESULT, 0));
        assertEquals("分享已取消", sent.get(WXEntryActivity.ACTION_SHARE_RES).getStringExtra(WXEntryActivity.EXTRA_STR_FAIL_REASON));
    }
}
