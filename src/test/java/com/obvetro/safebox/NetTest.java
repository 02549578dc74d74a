/*
 * Checks the answer rules of a Net instance directly, commonResolve for the resultCode envelope
 * and getReason for the text shown to the user, then runs the send-code flow with no Backend rule
 * so the request cannot reach a server.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obvetro.safebox.activity.LoginActivity;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.net.MSGException;
import com.obvetro.safebox.net.Net;
import com.obvetro.safebox.net.NetUtil;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The answer rules every backend call rests on (commonResolve, getReason), and a backend that can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private final Net net = NetUtil.get();

    @Test
    public void commonResolveTakesOnlyResultCodeZero() throws Exception {
        // resultCode 0 is the only accepted answer, and the whole object comes back so obj can be
        // read from it.
        assertEquals("x", net.commonResolve("{\"resultCode\":0,\"obj\":\"x\"}").getString("obj"));
        assertEquals("验证码错误", assertThrows(MSGException.class, () -> net.commonResolve("{\"resultCode\":1001,\"resultMsg\":\"验证码错误\"}")).getMessage());
        // Without resultMsg the message is built from the code: 7 gives 请求失败(7), and a missing
        // resultCode counts as -1.
        assertEquals("请求失败(7)", assertThrows(MSGException.class, () -> net.commonResolve("{\"resultCode\":7}")).getMessage());
        assertEquals("请求失败(-1)", assertThrows(MSGException.class, () -> net.commonResolve("{\"obj\":{}}")).getMessage());
        // An empty body is not JSON, so it surfaces as JSONException rather than MSGException.
        assertThrows(JSONException.class, () -> net.commonResolve(""));
    }

    @Test
    public void getReasonGivesTheServersMessageOrANetworkError() {
        // Only an MSGException's own message reaches the user; a JSONException falls back to the
        // given default, and an IOException maps to a fixed network message even with a null
        // default.
        assertEquals("验证码错误", net.getReason(new MSGException("验证码错误"), "默认"));
        assertEquals("默认", net.getReason(new JSONException("bad"), "默认"));
        assertEquals("网络连接失败，请稍后重试", net.getReason(new IOException(), null));
    }

    @Test
    public void sendingACodeWithoutTheBackendSaysTheNetworkFailed() throws Exception {
        // No Backend here: the pom points the app at a closed local port.
        MyApplication.get().setNotLock();
        Host host = new Host().start(LoginActivity.class);
        host.type(R.id.et_phoneNum, "13800000000").click(R.id.tv_sendCode);
        host.waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the button is back to its idle label and enabled, so the user can try
        // again.
        assertEquals("获取验证码", host.text(R.id.tv_sendCode));
        assertTrue(host.view(R.id.tv_sendCode).isEnabled());
    }
}
