/*
 * Drives the feedback screen through the shared Host and Backend helpers. It sends text with one
 * picked picture, including a logged-out attempt and its retry. It adds pictures from pick results
 * and refuses empty text and a failing commit. Each test reads its outcome from toasts, the
 * picture list's item count, and the backend's JSON state and stored files.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvetro.safebox.activity.FeedBackActivity;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.utils.SPUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 18: feedback with pictures, uploaded to the OSS stand-in, then committed. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * The backend for each test: the assertions read its JSON through state(), change it through
     * edit(), and find uploaded files under its dir folder.
     */
    @Rule
    public Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        // Granted before any screen starts, so the screens run with storage access already
        // allowed.
        shadowOf(MyApplication.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every test starts logged in with this number; the first test logs out and back in with
        // the same one.
        Backend.login("13900000000");
    }

    @Test
    public void sendsFeedbackWithAnUploadedPicture() throws Exception {
        // A red JPEG under DCIM whose bytes are compared at the end with the file the backend
        // stored.
        File picture = Vault.jpeg(Vault.file("DCIM/shot.jpg"), Color.RED);
        // Reaches feedback the way a user does: home, the right-hand tab, then scrolling down to
        // the help item.
        Host host = new Host().start(HomeActivity.class).click(R.id.item_right).scrollTo(R.id.item_help).click(R.id.item_help);
        host.top(FeedBackActivity.class);
        // Waits for a non-empty security token in preferences before going on, so the upload below
        // has one to use.
        host.waitFor(() -> !"".equals(SPUtils.get("KEY_STR_SECURITY_TOKEN", "")));
        host.type(R.id.et_feedback, "导出的图片打不开").click(R.id.iv_pic);
        // Tapping the picture slot leaves the app with a pick intent, which Host records in
        // outside.
        assertEquals(Intent.ACTION_PICK, host.outside.get(0).getAction());
        Intent picked = new Intent();
        // The picture comes back as clip data, the form a pick of several items has.
        picked.setClipData(ClipData.newRawUri("", Vault.uri(picture)));
        Vault.answer(host, picked);

        // Logged out, the picture goes up, then the check on the upload thread says to log in; the
        // retry sends that picture once.
        UserManager.clearUser();
        // The toast reads "please log in first"; nothing has been committed yet.
        host.click(R.id.tv_topRight).waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        Backend.login("13900000000");
        // The retry ends when the feedback screen is finishing or is no longer on top.
        host.click(R.id.tv_topRight).waitFor(() -> host.top().isFinishing() || !(host.top() instanceof FeedBackActivity));
        // The toast thanks the user for the submitted feedback.
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        JsonObject feedback = backend.state().getAsJsonArray("feedbacks").get(0).getAsJsonObject();
        assertEquals("导出的图片打不开", feedback.get("content").getAsString());
        String url = feedback.get("imgUrl").getAsString();
        // The stored name is a run of hex digits and dashes under retouch/PICSTORE, such as
        // PICSTORE/3f2a-9c.jpg.
        assertTrue(url, url.matches("http://res\\.safebox\\.example/retouch/PICSTORE/[-0-9a-f]+\\.jpg"));
        // The URL's path after the host is the object key under the backend's oss/socialgram
        // folder, so the stored bytes can be read back and compared.
        File stored = new File(backend.dir, "oss/socialgram/" + url.substring("http://res.safebox.example/".length()));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void addsASinglePickedPictureAndSkipsAnItemWithoutAPath() throws Exception {
        File picture = Vault.jpeg(Vault.file("DCIM/one.jpg"), Color.BLUE);
        // Starts the feedback screen directly and opens the picker.
        Host host = new Host().start(FeedBackActivity.class).click(R.id.iv_pic);
        // No provider answers this address, so it has no path: nothing is added.
        Vault.answer(host, new Intent().setData(Uri.parse("content://nowhere.example/1")));
        RecyclerView list = (RecyclerView) host.top(FeedBackActivity.class).findViewById(R.id.recyclerView);
        // One item before and after: the unresolved address added nothing.
        assertEquals(1, list.getAdapter().getItemCount());
        // A single pick comes as the data address alone, without clip data.
        host.click(R.id.iv_pic);
        Vault.pick(host, picture);
        // The single pick adds one picture, taking the count from 1 to 2.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void refusesEmptyTextAndReportsAFailedCommit() throws Exception {
        // Empty text is refused at once with a toast asking for feedback content.
        Host host = new Host().start(FeedBackActivity.class).click(R.id.tv_topRight);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        // With the users list emptied, the logged-in account is unknown to the backend, so the
        // commit is answered with a failure.
        backend.edit(state -> state.add("users", new JsonArray()));
        host.type(R.id.et_feedback, "闪退").click(R.id.tv_topRight);
        // The toast reads "submit failed, please try again later".
        host.waitFor(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays on top after the failure, and no feedback was stored.
        host.top(FeedBackActivity.class);
        assertEquals(0, backend.state().getAsJsonArray("feedbacks").size());
    }
}
