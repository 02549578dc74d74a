/*
 * Tests the text encode and decode screens opened from the home grid. run fills the content and
 * the password and taps start, and result reads the output view. The tests cover a round trip with
 * copying, cipher text found on the clipboard prompting a decode, and the validation toasts. setUp
 * resets statics that survive between tests in one JVM, so clipboard handling and the logged-in
 * user start out the same each time.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.obvetro.safebox.activity.EncodingActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.Encoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Text encryption and decryption and the clipboard check. */
@RunWith(RobolectricTestRunner.class)
public class TextCodeTest {

    @Before
    public void setUp() {
        // These statics are not reset by Robolectric between tests, so each is cleared here.
        Global.clipText = "";
        Global.user = null;
        HomeActivity.handler = null;
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String result(Host host) {
        return ((TextView) host.view(R.id.tv_result)).getText().toString();
    }

    private static Host run(Host host, String content, String psw) {
        host.type(R.id.et_content, content);
        host.type(R.id.et_psw, psw);
        return host.click(R.id.tv_start);
    }

    @Test
    public void encodesCopiesAndDecodesFromTheHomeGrid() {
        Host host = Host.home();
        host.clickText(Host.app().getString(R.string.home_item_textcode));
        host.click(R.id.ctl_toEncode);
        run(host, "明天 8 点见", "123456");
        String secret = result(host);
        // Encoder.isEncodeText must recognise the output as cipher text.
        assertTrue(secret, Encoder.isEncodeText(secret));
        host.click(R.id.iv_copy);
        assertEquals(secret, clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Host.app().getString(R.string.copyTextToClipboard), ShadowToast.getTextOfLatestToast());

        host.back();
        host.click(R.id.ctl_toDecode);
        // The app's own copy is not offered for decoding again.
        assertEquals(1, host.windows().size());
        run(host, secret, "123456");
        assertEquals("明天 8 点见", result(host));
    }

    @Test
    public void encodedTextOnTheClipboardOffersToDecodeIt() throws Exception {
        Host host = Host.home();
        // Made directly with Encoder and its own password, like text sent from another phone.
        String secret = Encoder.encrypt("另一台手机发来的", "654321");
        clipboard().setPrimaryClip(ClipData.newPlainText("text", secret));
        // The next screen the user opens checks the clipboard.
        host.clickText(Host.app().getString(R.string.home_item_textcode));
        // tv_startDecode is in the prompt raised by the clipboard check, and it opens
        // EncodingActivity in decode mode.
        host.click(R.id.tv_startDecode);
        EncodingActivity encoding = host.top(EncodingActivity.class);
        // The -1 default would show up if the type extra were missing.
        assertEquals(EncodingActivity.TYPE_DECODE, encoding.getIntent().getIntExtra(EncodingActivity.EXTRA_TYPE, -1));
        host.type(R.id.et_psw, "654321");
        host.click(R.id.tv_start);
        assertEquals("另一台手机发来的", result(host));
        // The clipboard was emptied, so going back offers nothing more.
        host.back();
        assertEquals(1, host.windows().size());
    }

    @Test
    public void refusesEmptyTextBadPasswordsAndTextThatIsNoCipher() throws Exception {
        Host host = Host.home();
        host.clickText(Host.app().getString(R.string.home_item_textcode));
        host.click(R.id.ctl_toEncode);
        run(host, "", "123456");
        assertEquals(Host.app().getString(R.string.input_encode_content_hint), ShadowToast.getTextOfLatestToast());
        // Five digits give the six-digit hint, and a letter among six characters gives the
        // invalid-password hint.
        run(host, "abc", "12345");
        assertEquals(Host.app().getString(R.string.input_6bitpsw_hint), ShadowToast.getTextOfLatestToast());
        run(host, "abc", "12a456");
        assertEquals(Host.app().getString(R.string.input_valid_psw_hint), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts wrote a result.
        assertEquals("", result(host));

        host.back();
        host.click(R.id.ctl_toDecode);
        run(host, "", "123456");
        assertEquals(Host.app().getString(R.string.input_decode_content_hint), ShadowToast.getTextOfLatestToast());
        String secret = Encoder.encrypt("abc", "123456");
        // Guards the wrong-password case: the two passwords must yield different cipher text.
        assertNotEquals(secret, Encoder.encrypt("abc", "123457"));
        run(host, secret, "123457");
        // A wrong password is reported with the same hint as a malformed one.
        assertEquals(Host.app().getString(R.string.input_valid_psw_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("", result(host));
        // Text carrying the prefix but not produced by Encoder is refused as invalid content.
        run(host, Encoder.PREFIX + "YWJj=ZGVm", "123456");
        assertEquals(Host.app().getString(R.string.input_valid_content_hint), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        run(host, secret, "123456");
        assertEquals("abc", result(host));
        assertEquals(null, ShadowToast.getLatestToast());
    }
}
