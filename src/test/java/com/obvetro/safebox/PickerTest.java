/*
 * Robolectric tests of the four file pickers and the vault screens that open them. Each test
 * registers MediaStoreProvider under the media authority and fills it with real files through
 * media(). It then opens a picker, either from a vault screen's add popup or directly. open()
 * checks the grid and the folder panel, and pick() ticks cells, confirms and reads back the
 * returned paths; the files are then counted in the vault folder with Vault.list. Other tests
 * cover the ten-picture limit, checks kept across view recycling, closing on an unreadable store,
 * video durations, playback clean-up and the audio info dialog.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.activity.MediaPlayerActivity;
import com.obvetro.safebox.activity.files.AlbumActivity;
import com.obvetro.safebox.activity.files.AudioActivity;
import com.obvetro.safebox.activity.files.PaperActivity;
import com.obvetro.safebox.activity.files.VideoActivity;
import com.obvetro.safebox.activity.filepick.AudioPickActivity;
import com.obvetro.safebox.activity.filepick.DocPickActivity;
import com.obvetro.safebox.activity.filepick.ImgPickActivity;
import com.obvetro.safebox.activity.filepick.VideoPickActivity;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.PlayerState;
import com.obvetro.safebox.obj.AudioInfo;
import com.obvetro.safebox.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pickers, from their vault screen's add action (activity/files): they list the system's media
 * store by folder and return the picked files, which the screen encrypts into its folder; the
 * video picker plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    @Before
    public void setUp() throws Exception {
        Vault.login();
        // setupContentProvider binds the media authority to MediaStoreProvider, so every
        // MediaStore address the pickers query reaches its single in-memory table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** A real file on disk, put into the media store with its type, duration (ms) and modification time. */
    private static File media(Uri table, String name, String mime, int duration, long modified) throws Exception {
        File file = Vault.file(name);
        // Images get real JPEG data from Vault.jpeg; other types get a short text naming the file,
        // which gives a nonzero size and an existing path.
        if (mime.startsWith("image")) {
            Vault.jpeg(file, Color.RED);
        } else {
            Files.write(file.toPath(), ("content of " + name).getBytes());
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        // Duration is set under a plain column name that the provider's table holds for every row;
        // images pass 0.
        values.put("duration", duration);
        // The provider ignores the address when storing, so rows for every media type land in one
        // table and stay until the test ends, across loop rounds too.
        Host.app().getContentResolver().insert(table, values);
        return file;
    }

    private static RecyclerView grid(Host host) {
        // Looks up recyclerView on whatever activity is on top, so the same helper reads a
        // picker's grid and a vault screen's list.
        return (RecyclerView) host.top().findViewById(R.id.recyclerView);
    }

    /**
     * Opens the picker from the screen's add popup and checks what it lists: the "all" grid with
     * both files, and the folder list with "all" first, then the newer file's folder. Goes back to
     * "all".
     */
    private static Host open(Class<? extends Activity> screen, String add, String all, String newerDir, String olderDir) {
        // The add popup's options are found by their text.
        Host host = new Host().start(screen).click(R.id.iv_add).clickText(add);
        // The grid fills asynchronously, so the wait is for both media rows.
        host.waitFor(() -> grid(host).getChildCount() == 2);
        assertEquals(all, host.text(R.id.tv_topCenter));
        // Tapping the title opens the folder panel.
        RecyclerView dirs = (RecyclerView) host.click(R.id.tv_topCenter).view(R.id.recyclerViewDir);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < dirs.getChildCount(); i++) {
            View row = dirs.getChildAt(i);
            // Each row's folder name and count are joined, giving labels such as Camera(1).
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + "" + ((TextView) row.findViewById(R.id.tv_count)).getText());
        }
        // Folder names come from a file's parent directory only, so DCIM/Camera/a.jpg is listed
        // under Camera, not DCIM.
        assertEquals(Arrays.asList(all + "(2)", newerDir + "(1)", olderDir + "(1)"), rows);
        // Choosing the all row closes the panel and returns to the full grid that pick() works on.
        dirs.getChildAt(0).performClick();
        host.settle();
        assertFalse(host.top().findViewById(R.id.ctl_dir).isShown());
        return host;
    }

    /** Ticks the cells in order and confirms: the paths the picker returns under "extra_data". */
    @SuppressWarnings("unchecked")
    private static List<String> pick(Host host, int cells) {
        // The picker is kept before confirming, because confirming finishes it and puts the vault
        // screen on top, while its result stays readable through the shadow.
        Activity picker = host.top();
        for (int i = 0; i < cells; i++) {
            grid(host).getChildAt(i).performClick();
        }
        host.settle().click(R.id.tv_topRight);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<String> paths = new ArrayList<>();
        // The result is an ArrayList of AudioInfo for every picker type, images included; the cast
        // is unchecked.
        for (AudioInfo info : (ArrayList<AudioInfo>) shadowOf(picker).getResultIntent().getSerializableExtra("extra_data")) {
            paths.add(info.getPath());
        }
        return paths;
    }

    @Test
    public void imagePickerReturnsThePickedPictures() throws Exception {
        // Modification times 1000 and 2000 make b.jpg the newer file, so it fills the first cell
        // and comes first in the returned paths.
        File older = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", "image/jpeg", 0, 1000);
        File newer = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/b.jpg", "image/jpeg", 0, 2000);
        Host host = open(AlbumActivity.class, "从相册导入", "所有图片", "Pictures", "Camera");
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), pick(host, 2));
        // The import runs behind a progress dialog; once that dialog closes, both names are listed
        // and two files sit in the album folder.
        host.waitFor(() -> !host.top(AlbumActivity.class).progressDialog.isShowing());
        assertTrue(host.screen(), host.screen().contains("a.jpg") && host.screen().contains("b.jpg"));
        assertEquals(2, Vault.list(Path.getAlbumPath()).length);
    }

    @Test
    public void imagePickerStopsAtTenPictures() throws Exception {
        // Eleven pictures, one over the limit, each with its own modification time.
        for (int i = 0; i < 11; i++) {
            media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/p" + i + ".jpg", "image/jpeg", 0, 1000 + i);
        }
        Host host = new Host().start(PaperActivity.class).click(R.id.iv_add).clickText("从相册导入");
        host.waitFor(() -> grid(host).getChildCount() == 11);
        for (int i = 0; i < 11; i++) {
            grid(host).getChildAt(i).performClick();
        }
        host.settle();
        // The eleventh tick shows the limit toast and leaves that cell unchecked.
        assertEquals("最大选择10张照片", ShadowToast.getTextOfLatestToast());
        assertFalse(grid(host).getChildAt(10).findViewById(R.id.iv_check).isSelected());
        // Confirming with no further ticks returns the ten already picked.
        assertEquals(10, pick(host, 0).size());
        host.waitFor(() -> !host.top(PaperActivity.class).progressDialog.isShowing());
        assertEquals(10, Vault.list(Path.getCardPath()).length);
    }

    @Test
    public void pickersKeepAPickedItemCheckedWhenItScrollsBackIntoView() throws Exception {
        // Each row holds the picker, its media table, a MIME type and a file extension.
        Object[][] pickers = {{DocPickActivity.class, MediaStore.Files.getContentUri("external"), "text/plain", ".txt"},
                {AudioPickActivity.class, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg", ".mp3"},
                {VideoPickActivity.class, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", ".mp4"}};
        for (Object[] picker : pickers) {
            // Sixty rows let the scroll to position 59 take cell 0 off screen, so scrolling back
            // rebinds it, and its check must come from the picked state rather than the old view.
            for (int i = 0; i < 60; i++) {
                media((Uri) picker[1], "Download/" + i + picker[3], (String) picker[2], 1000, 1000 + i);
            }
            Host host = new Host().start((Class<? extends Activity>) picker[0]);
            host.waitFor(() -> grid(host).getChildCount() > 0);
            grid(host).getChildAt(0).performClick();
            grid(host).scrollToPosition(59);
            host.settle();
            grid(host).scrollToPosition(0);
            host.settle();
            assertTrue(grid(host).getChildAt(0).findViewById(R.id.iv_check).isSelected());
            grid(host).getChildAt(0).performClick();
            // Unticking the only picked item hides the confirm button.
            assertFalse(host.top().findViewById(R.id.tv_topRight).isShown());
        }
    }

    @Test
    public void pickersCloseWithAMessageWhenTheMediaStoreCannotBeRead() {
        Object[][] pickers = {{ImgPickActivity.class, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg"},
                {DocPickActivity.class, MediaStore.Files.getContentUri("external"), "text/plain"},
                {AudioPickActivity.class, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg"},
                {VideoPickActivity.class, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4"}};
        for (Object[] picker : pickers) {
            // A row without a file path: reading it throws.
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.MIME_TYPE, (String) picker[2]);
            Host.app().getContentResolver().insert((Uri) picker[1], row);
            MyApplication.get().setNotLock();
            Host host = new Host().start((Class<? extends Activity>) picker[0]);
            // Settling inside the wait lets the failed load finish and close the picker, leaving
            // the stack empty.
            host.waitFor(() -> host.settle().stack.isEmpty());
            // The loading dialog must be dismissed rather than left showing after the picker
            // closes, and the toast need only start with the load-error text, so detail may follow
            // it.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Host.app().getString(R.string.error_loadpick)));
        }
    }

    @Test
    public void videoPickerShowsDurationsAndReturnsThePickedVideos() throws Exception {
        File older = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/a.mp4", "video/mp4", 61500, 1000);
        File newer = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/b.mp4", "video/mp4", 3723000, 2000);
        Host host = open(VideoActivity.class, "从视频导入", "所有视频", "Camera", "Movies");
        // Durations are in milliseconds: 3,723,000 is 3,723 s, shown in hours form as 1:02:03;
        // 61,500 is 61.5 s, shown as 01:02, so the half second is rounded up, not cut off.
        assertEquals("1:02:03", ((TextView) grid(host).getChildAt(0).findViewById(R.id.tv_duration)).getText().toString());
        assertEquals("01:02", ((TextView) grid(host).getChildAt(1).findViewById(R.id.tv_duration)).getText().toString());
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), pick(host, 2));
        host.waitFor(() -> !host.top(VideoActivity.class).progressDialog.isShowing());
        // Imported videos go to the video folder under the box path.
        assertEquals(2, Vault.list(Path.getBoxPath() + "video").length);
    }

    @Test
    public void videoPickerListsAllVideosInItsFolderPanelWhenTheStoreHasNone() {
        Host host = new Host().start(VideoActivity.class).click(R.id.iv_add).clickText("从视频导入");
        // With no videos, the folder panel still has one row, the all row.
        host.waitFor(() -> ((VideoPickActivity) host.top()).dirAdapter.getItemCount() == 1);
        View row = ((RecyclerView) host.click(R.id.tv_topCenter).view(R.id.recyclerViewDir)).getChildAt(0);
        assertEquals("所有视频(0)", ((TextView) row.findViewById(R.id.tv_name)).getText() + "" + ((TextView) row.findViewById(R.id.tv_count)).getText());
    }

    @Test
    public void videoPickerPlaysAVideoAndThePlayerCleansUpWhenClosed() throws Exception {
        File video = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/a.mp4", "video/mp4", 5000, 1000);
        // A file registered in DECODE_PATHS after the separator; closing the player is expected to
        // delete it.
        File decrypted = Vault.file("vault/plain.pdf");
        Files.write(decrypted.toPath(), "plain".getBytes());
        SPUtils.put(C.SP.DECODE_PATHS, C.DECODE_FILE_SEPARATOR + decrypted.getPath());
        Host host = new Host().start(VideoPickActivity.class);
        host.waitFor(() -> grid(host).getChildCount() == 1);
        // view_click on a cell plays the video instead of ticking it, opening MediaPlayerActivity
        // with the file's path.
        grid(host).getChildAt(0).findViewById(R.id.view_click).performClick();
        host.settle();
        assertEquals(video.getPath(), host.top(MediaPlayerActivity.class).getIntent().getStringExtra("extra_path"));
        assertEquals(video.getPath(), PlayerState.currentPath);
        // Going back closes the player, which resets PlayerState.currentPath to an empty string;
        // the registered file is removed possibly later, hence the wait.
        host.back().top(VideoPickActivity.class);
        assertEquals("", PlayerState.currentPath);
        host.waitFor(() -> !decrypted.exists());
    }

    @Test
    public void audioPickerShowsAFilesInfoAndReturnsThePickedAudio() throws Exception {
        File older = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/a.mp3", "audio/mpeg", 5000, 1000);
        File newer = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Download/b.mp3", "audio/mpeg", 5000, 2000);
        Host host = open(AudioActivity.class, "从音频导入", "所有音频", "Download", "Music");
        // Cell 1 holds the older file a.mp3, and its view_click opens an info dialog with the name
        // and path instead of ticking it.
        grid(host).getChildAt(1).findViewById(R.id.view_click).performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("a.mp3 | 路径：" + older.getPath()));
        // Back dismisses the dialog and leaves the picker on top for pick().
        host.back();
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), pick(host, 2));
        host.waitFor(() -> !host.top(AudioActivity.class).progressDialog.isShowing());
        assertEquals(2, Vault.list(Path.getBoxPath() + "audio").length);
    }

    @Test
    public void documentPickerReturnsThePickedTextFiles() throws Exception {
        File older = media(MediaStore.Files.getContentUri("external"), "Documents/a.txt", "text/plain", 0, 1000);
        File newer = media(MediaStore.Files.getContentUri("external"), "Download/b.txt", "text/plain", 0, 2000);
        // No screen opens the document picker: the host starts it.
        Host host = new Host().start(DocPickActivity.class);
        // Waits for both text files to be listed.
        host.waitFor(() -> grid(host).getChildCount() == 2);
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), pick(host, 2));
    }

    /** The system's media store: one table of files behind the images, video, audio and files addresses. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * In-memory database of this provider instance, holding the single files table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens a memory-only database, so each test, whose setup
            // registers the provider anew, starts with an empty table.
            db = SQLiteDatabase.create(null);
            // The columns cover what media() writes, plus width, height and album_id, which stay
            // null unless a caller sets them.
            db.execSQL("create table files (_id integer primary key, _data text, _size integer, mime_type text, width integer,"
                    + " height integer, date_modified integer, duration integer, album_id integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The address is ignored, so an image query also sees audio, video and text rows; the
            // picker's own selection and sort order go straight to SQLite.
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the address the caller gave.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Only query and insert do work here: getType returns null, and delete and update
            // change nothing and report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
