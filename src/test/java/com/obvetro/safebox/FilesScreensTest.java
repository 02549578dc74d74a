/*
 * Runs each vault screen under activity/files (album, audio, file, note, paper, video) through the
 * Host helper. Each test answers the intents a screen sends out with files made by Vault. It then
 * checks what lands in the vault folders from Path and what stays in temporary or source places.
 * It also checks toasts and the screens that open. One test deletes the box folder mid-flow to
 * show that captures and recordings are kept when encryption fails.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.android.exoplayer2.Player;
import com.obvetro.safebox.activity.MediaPlayerActivity;
import com.obvetro.safebox.activity.NoteEditActivity;
import com.obvetro.safebox.activity.PicPreviewActivity;
import com.obvetro.safebox.activity.files.AlbumActivity;
import com.obvetro.safebox.activity.files.AudioActivity;
import com.obvetro.safebox.activity.files.FileActivity;
import com.obvetro.safebox.activity.files.NoteActivity;
import com.obvetro.safebox.activity.files.PaperActivity;
import com.obvetro.safebox.activity.files.VideoActivity;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.manager.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** The other-version vault screens (activity/files), started by the host. */
@RunWith(RobolectricTestRunner.class)
public class FilesScreensTest {

    @Before
    public void setUp() throws Exception {
        // Logs in before each test; the screens are then started directly.
        Vault.login();
    }

    private static Intent last(Host host) {
        // The intent the app sent out most recently; every click that leaves the app appends one
        // to host.outside.
        return host.outside.get(host.outside.size() - 1);
    }

    private static File write(String name, String text) throws Exception {
        // Writes UTF-8 text into a new Vault file, to serve as a source that a pick result points
        // at.
        File file = Vault.file(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void albumTakesPhotosMakesFolderAndOpensPhoto() throws Exception {
        Host host = new Host().start(AlbumActivity.class);
        // Two captures, each answered with its own colour, so there are two separate photos.
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            host.click(R.id.iv_add).clickText("拍照");
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, last(host).getAction());
            Vault.shoot(host, color);
        }
        // Both photos end up in the album folder and the temporary picture folder is left empty.
        assertEquals(2, Vault.list(Path.getAlbumPath()).length);
        assertEquals(0, Vault.list(Path.PATH_TEM_PIC).length);

        // An empty folder name is refused with a toast asking for a name; the dialog stays open,
        // so the next type goes into the same field.
        host.click(R.id.iv_add).clickText("新建文件夹").type(R.id.editText, "").click(R.id.tv_affirm);
        assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
        host.type(R.id.editText, "旅行").click(R.id.tv_affirm);
        host.clickText("旅行");
        // The new folder opens showing its name and that it has no files yet.
        assertTrue(host.screen(), host.screen().contains("旅行 | 还没有文件"));
        host.back();

        // cameraFile names the latest photo; tapping that name in the list opens the picture
        // preview.
        host.clickText(host.top(AlbumActivity.class).cameraFile.getName());
        host.top(PicPreviewActivity.class);
    }

    @Test
    public void audioRecordsTwiceAndPlaysWithRecordPermissionOnly() throws Exception {
        Host host = new Host().start(AudioActivity.class);
        host.click(R.id.iv_add).clickText("录音");
        // Without record permission nothing leaves the app, and the screen shows a prompt about
        // the recording permission instead.
        assertTrue(host.outside.isEmpty());
        assertTrue(host.screen(), host.screen().contains("录音权限"));

        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once permission is granted, back dismisses the prompt.
        host.back();
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            host.click(R.id.iv_add).clickText("录音");
            assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, last(host).getAction());
            File recording = Vault.file("Recordings/" + name);
            // Half a second of silence as a WAV file, which the player reads whatever its name.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000, 16, 1, true, false), 4000),
                    AudioFileFormat.Type.WAVE, recording);
            Vault.answer(host, new Intent().setData(Vault.uri(recording)));
            // The source recording is gone after the answer, moved into the vault.
            assertFalse(recording.exists());
        }
        // Both recordings are in the box's audio folder.
        assertEquals(2, Vault.list(Path.getBoxPath() + "audio").length);
        host.clickText("a.mp3");
        MediaPlayerActivity player = host.top(MediaPlayerActivity.class);
        // The player gets the vault copy's path, not the source address.
        assertEquals(Path.getBoxPath() + "audio/a.mp3", player.getIntent().getStringExtra("extra_path"));
        host.waitFor(() -> player.player.getPlaybackState() == Player.STATE_ENDED);
        // Playback ends at 500 ms, the length of the silent WAV written above.
        assertEquals(500, player.player.getCurrentPosition());
    }

    @Test
    public void photoRecordingAndVideoAreKeptWhenTheyCannotBeEncrypted() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File recording = write("Recordings/a.mp3", "sound");
        // Album, video and audio in turn, each clicking the menu text for its capture: photo,
        // video or sound recording.
        for (Class<? extends android.app.Activity> screen : new Class[]{AlbumActivity.class, VideoActivity.class, AudioActivity.class}) {
            Host host = new Host().start(screen);
            host.click(R.id.iv_add).clickText(screen == AlbumActivity.class ? "拍照" : screen == VideoActivity.class ? "录像" : "录音");
            // The vault folder is gone: encryption can't write.
            FileManager.delete(new File(Path.getBoxPath()));
            if (screen == AudioActivity.class) {
                Vault.answer(host, new Intent().setData(Vault.uri(recording)));
            } else {
                // For album and video, the shot is first written into the temporary picture
                // folder.
                Vault.shoot(host, Color.RED);
            }
            // Each screen reports a toast starting with "encryption failed".
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("加密失败"));
        }
        // The source recording is kept, and the two shots from album and video stay in the
        // temporary folder.
        assertTrue(recording.exists());
        assertEquals(2, Vault.list(Path.PATH_TEM_PIC).length);
    }

    @Test
    public void fileAddsTwoFromContentPickerAndOpensOne() throws Exception {
        Host host = new Host().start(FileActivity.class);
        host.click(R.id.iv_add).clickText("添加文件");
        assertEquals(Intent.ACTION_GET_CONTENT, last(host).getAction());
        // A cancelled pick adds nothing.
        shadowOf(host.top()).receiveResult(last(host), android.app.Activity.RESULT_CANCELED, null);
        // Lets posted work run before the folder is counted.
        host.settle();
        assertEquals(0, Vault.list(Path.getFilePath()).length);

        host.click(R.id.iv_add).clickText("添加文件");
        // Two items in one clip, a PDF and a text file, both written under Download.
        ClipData clip = ClipData.newRawUri("", Vault.uri(write("Download/report.pdf", "%PDF-1.4")));
        clip.addItem(new ClipData.Item(Vault.uri(write("Download/memo.txt", "memo"))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        Vault.answer(host, picked);
        // Copying runs behind a progress dialog; counting before it closes could see fewer files.
        host.waitFor(() -> !host.top(FileActivity.class).progressDialog.isShowing());
        assertEquals(2, Vault.list(Path.getFilePath()).length);

        host.clickText("report.pdf");
        assertEquals(Intent.ACTION_VIEW, last(host).getAction());
        // Opening the PDF hands it to another app as a view intent typed application/pdf.
        assertEquals("application/pdf", last(host).getType());
    }

    @Test
    public void noteIsWrittenIntoTheShownFolderAndOpens() throws Exception {
        Host host = new Host().start(NoteActivity.class);
        // The note screen takes the folder dialog with no name typed; the folder then shows under
        // its default label and is opened.
        host.click(R.id.iv_add).clickText("新建文件夹").click(R.id.tv_affirm).clickText("新建文件夹");
        for (String title : new String[]{"购物", "会议"}) {
            host.click(R.id.iv_add).clickText("新建笔记");
            // Each note is saved with its title and the content "content" plus that title.
            host.type(R.id.et_noteTitle, title).type(R.id.et_noteContent, "内容" + title).click(R.id.tv_topRight);
        }
        assertTrue(host.screen(), host.screen().contains("购物") && host.screen().contains("会议"));
        // The note path holds only the one folder, and both notes are inside it.
        File folder = new File(Path.getNotePath()).listFiles()[0];
        assertEquals(2, folder.list().length);

        host.clickText("会议");
        // The editor opens showing the meeting note's title and content.
        assertTrue(host.screen(), host.screen().contains("[会议] [内容会议]"));
        host.top(NoteEditActivity.class);
    }

    @Test
    public void paperTakesTwoCardPhotosAndCancelledCaptureAddsNothing() throws Exception {
        Host host = new Host().start(PaperActivity.class);
        host.click(R.id.iv_add).clickText("拍照");
        // A cancelled capture with no data.
        shadowOf(host.top()).receiveResult(last(host), android.app.Activity.RESULT_CANCELED, null);
        host.settle();
        // The cancelled capture left the card folder empty.
        assertEquals(0, Vault.list(Path.getCardPath()).length);
        for (int color : new int[]{Color.GREEN, Color.YELLOW}) {
            host.click(R.id.iv_add).clickText("拍照");
            Vault.shoot(host, color);
        }
        // Two answered captures give two card photos.
        assertEquals(2, Vault.list(Path.getCardPath()).length);
    }

    @Test
    public void videoRecordsTwoAndPlaysOne() throws Exception {
        Host host = new Host().start(VideoActivity.class);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            host.click(R.id.iv_add).clickText("录像");
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, last(host).getAction());
            Vault.shoot(host, color);
        }
        // Both recordings are in the box's video folder.
        assertEquals(2, Vault.list(Path.getBoxPath() + "video").length);
        // captureFile names the latest recording; its vault path is what the player receives.
        String name = host.top(VideoActivity.class).captureFile.getName();
        host.clickText(name);
        assertEquals(Path.getBoxPath() + "video/" + name, host.top(MediaPlayerActivity.class).getIntent().getStringExtra("extra_path"));
    }
}
