/*
 * Robolectric tests that drive the alarm screens through Host, starting from the home screen each
 * time. One test checks the VIP dialog, then the camera permission round trip that turns the alarm
 * on and the switch that turns it off; the others fill FileUtil.getAlarmDir with images and check
 * listing, preview, selection, deletion and ticks kept across scrolling. Global.user is reset
 * before each test so login state does not carry over.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.activity.AlarmActivity;
import com.obvetro.safebox.activity.AlarmRecordActivity;
import com.obvetro.safebox.activity.PicPreviewActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.ui.view.CustomToggleButton;
import com.obvetro.safebox.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The intruder alarm (VIP) and its records. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() {
        Global.user = null;
    }

    @Test
    public void theAlarmStopsAtTheVipGateThenTurnsOnOnceTheCameraIsAllowed() {
        Host.member(false);
        Host host = Host.home();
        // The right tab, then the alarm entry found by its label text.
        host.click(R.id.item_right);
        host.clickText(Host.app().getString(R.string.fun_alarm));
        host.click(R.id.switch_opneAlarm);
        // Passing the screen text as the message prints what was shown if the hint is missing.
        assertTrue(host.screen(), host.screen().contains(Host.app().getString(R.string.hint_getVip)));
        host.click(R.id.tv_quxiao);
        // Cancelling the dialog must leave the stored setting off.
        assertFalse(UserSetting.isOpenAlarm());

        Host.member(true);
        host.click(R.id.switch_opneAlarm);
        // As a member the switch opens a further dialog; agreeing to it leads to the camera
        // request checked next.
        host.click(R.id.tv_agree);
        // The system asks the user, who allows the camera.
        AlarmActivity alarm = host.top(AlarmActivity.class);
        // Robolectric records the request but shows no system dialog, so the grant and the
        // activity's callback are done by hand below.
        ShadowActivity.PermissionsRequest request = shadowOf(alarm).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        alarm.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertTrue(UserSetting.isOpenAlarm());
        // After settle, the stored setting and the switch view must agree.
        assertTrue(((CustomToggleButton) host.view(R.id.switch_opneAlarm)).isOn());

        // Turning it off needs no dialog and clears the setting at once.
        host.click(R.id.switch_opneAlarm);
        assertFalse(UserSetting.isOpenAlarm());
    }

    @Test
    public void recordsAreListedPreviewedSelectedAndDeleted() {
        Host.member(true);
        File dir = FileUtil.getAlarmDir();
        // A row shows the part of the name before the dash through R.string.shurumima, as the
        // checks below confirm.
        File first = new File(dir, "1111-1600000000000.png");
        File second = new File(dir, "2222-1600000060000.png");
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 90, photo, first.getPath());
        FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 90, photo, second.getPath());
        // Not an alarm photo: skipped.
        FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 90, photo, new File(dir, "cover-x.png").getPath());
        Host host = Host.home();
        host.click(R.id.item_right);
        host.clickText(Host.app().getString(R.string.fun_alarm));
        host.click(R.id.ctl_alarmRecord);
        String shurumima = Host.app().getString(R.string.shurumima, "1111");
        assertTrue(host.screen(), host.screen().contains(shurumima));
        assertTrue(host.screen(), host.screen().contains(Host.app().getString(R.string.shurumima, "2222")));
        // The cover-x image must not appear as a row.
        assertFalse(host.screen(), host.screen().contains(Host.app().getString(R.string.shurumima, "cover")));

        // Tapping a thumbnail outside edit mode opens the preview with that file's path; either
        // file is accepted since the test does not fix which row comes first.
        host.click(R.id.iv);
        PicPreviewActivity preview = host.top(PicPreviewActivity.class);
        String shown = preview.getIntent().getStringArrayListExtra(PicPreviewActivity.EXTRA_IMAGE_URLS).get(0);
        assertTrue(shown, shown.equals(first.getPath()) || shown.equals(second.getPath()));
        host.back();

        // 选择 then 取消: a tap on a row no longer selects it.
        host.click(R.id.tv_topRight).click(R.id.tv_topRight).clickText(shurumima);
        assertFalse(host.screen(), host.top().findViewById(R.id.ctl_edit).isShown());
        host.click(R.id.tv_topRight);
        host.clickText(shurumima);
        host.click(R.id.iv_delete);
        // The delete hint counts the ticked rows, here one.
        assertTrue(host.screen(), host.screen().contains(Host.app().getString(R.string.alarm_delete_hint, "1")));
        host.click(R.id.tv_queding);
        // Only the ticked file leaves the disk, and afterwards the list and the top-right label
        // return to normal.
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertFalse(host.screen(), host.screen().contains(shurumima));
        assertEquals(Host.app().getString(R.string.select), ((android.widget.TextView) host.view(R.id.tv_topRight)).getText().toString());
    }

    @Test
    public void inEditModeTheThumbnailTicksItsRowAndTicksStayWhenScrolledAwayAndBack() {
        Host.member(true);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Twenty rows give the list room to scroll row 0 out of view; i=0 writes
        // 1000-1600000010000.png, i=19 writes 1019-1600000029000.png.
        for (int i = 0; i < 20; i++) {
            FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 90, photo, new File(FileUtil.getAlarmDir(), (1000 + i) + "-16000000" + (10 + i) + "000.png").getPath());
        }
        Host host = Host.home();
        host.click(R.id.item_right);
        host.clickText(Host.app().getString(R.string.fun_alarm));
        host.click(R.id.ctl_alarmRecord).click(R.id.tv_topRight);
        RecyclerView list = (RecyclerView) host.view(R.id.recyclerView);
        // In edit mode a tap on the thumbnail, not the row text, must tick the row; the shown edit
        // bar proves edit mode held.
        host.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv));
        assertTrue(host.screen(), host.top(AlarmRecordActivity.class).findViewById(R.id.ctl_edit).isShown());
        Vault.scrollAwayAndBack(host);
        // The tick must outlive view recycling: position 0 is looked up again by adapter position
        // and its iv_check must still be selected.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_check).isSelected());
    }
}
