/*
 * Robolectric tests of the recycle bin for notes. Notes are written as encrypted files by note()
 * and reach the bin either through NoteActivity's selection mode or directly through recorded().
 * The bin screen's list, restore, permanent delete and clear-all are checked against both the bin
 * folder and the DbRecyleBinOperator records. Further tests cover the purge of entries deleted
 * over 30 days ago, a second file whose name is already taken in the bin, a restore that fails,
 * and late thumbnails after scrolling.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.activity.NoteActivity;
import com.obvetro.safebox.activity.RecycleBinActivity;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.db.DbRecyleBinOperator;
import com.obvetro.safebox.db.obj.RecycleBinFileBean;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {

    /**
     * Milliseconds per day as a long, so 31 * DAY, about 2.68 billion, does not overflow int
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        Vault.login();
    }

    static File note(String dir, String title) throws Exception {
        // The name is derived from the title by Encoder, and the content is the title encrypted
        // with a fixed key, which later assertions decrypt.
        File note = new File(dir, Encoder.genNoteFileName(title));
        Files.write(note.toPath(), Encoder.encrypt(title, "NOTE_KEY_16CHARS").getBytes());
        return note;
    }

    @Test
    public void binRestoresDeletesAndClearsAll() throws Exception {
        File first = note(Path.getNotePath(), "一");
        File second = note(Path.getNotePath(), "二");
        File third = note(Path.getNotePath(), "三");
        Host host = new Host().start(NoteActivity.class);
        // Selection mode opens from the top right, the three notes are ticked by title,
        // item_bottom3 deletes them and tv_queding confirms.
        host.click(R.id.tv_topRight).clickText("一").clickText("二").clickText("三").click(R.id.item_bottom3).click(R.id.tv_queding);
        assertTrue(host.screen(), host.screen().contains("还没有笔记"));

        host.start(RecycleBinActivity.class);
        // A fresh entry shows 30 days left.
        assertTrue(host.screen(), host.screen().contains("一 | 30天"));
        host.clickText("一");
        // The detail shows the original location under the notes folder.
        assertTrue(host.screen(), host.screen().contains("原位置： | 笔记/一"));
        host.clickText("恢复");
        assertTrue(first.exists());
        // Permanent delete removes both the file and its record, leaving only the third note in
        // the bin.
        host.clickText("二").clickText("彻底删除");
        assertEquals(1, Vault.list(Path.getRecyclBinPath()).length);
        assertEquals(1, DbRecyleBinOperator.get().getAllFile().size());
        assertFalse(host.screen(), host.screen().contains("一 |") || host.screen().contains("二 |"));

        // Clearing the bin removes the remaining file and record and shows the empty view; the
        // restored note is untouched.
        host.click(R.id.tv_deleteAll).click(R.id.tv_queding);
        assertEquals(0, Vault.list(Path.getRecyclBinPath()).length);
        assertEquals(0, DbRecyleBinOperator.get().getAllFile().size());
        assertTrue(host.screen(), host.view(R.id.tv_noData).isShown());
        assertTrue(first.exists());
        assertFalse(second.exists() || third.exists());
    }

    private static File binned(String title, long age) throws Exception {
        // Writes the note straight into the bin folder and records it.
        return recorded(note(Path.getRecyclBinPath(), title), age);
    }

    /** Records a file in the bin as deleted that long ago. */
    private static File recorded(File file, long age) {
        RecycleBinFileBean bean = new RecycleBinFileBean();
        bean.fileName = file.getName();
        // The original path points to the top-level notes folder under the same name.
        bean.ongPath = new File(Path.getNotePath(), file.getName()).getPath();
        bean.deleteTime = System.currentTimeMillis() - age;
        DbRecyleBinOperator.get().insert(bean);
        return file;
    }

    @Test
    public void entriesOlderThan30DaysArePurgedWhenTheBinOpens() throws Exception {
        // 31 days and a minute is past the 30-day limit; 29 days and a minute leaves 23 h 59 min,
        // shown as 1天, so a partial day counts as a whole day.
        File old = binned("旧", 31 * DAY + 60000);
        File recent = binned("新", 29 * DAY + 60000);
        Host host = new Host().start(RecycleBinActivity.class);
        assertTrue(host.screen(), host.screen().contains("新 | 1天"));
        assertFalse(host.screen(), host.screen().contains("旧"));
        // Purging removes the expired file and its record, not just the row on screen.
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertEquals(1, DbRecyleBinOperator.get().getAllFile().size());
    }

    @Test
    public void aNameAlreadyInTheBinIsNotOverwritten() throws Exception {
        File first = note(Path.getNotePath(), "一");
        // A subfolder of the notes folder, listed by the screen as 夹.
        File folder = new File(Path.getNotePath(), "en-夹-5000");
        folder.mkdirs();
        // The same note name in a folder, with other content.
        File second = new File(folder, first.getName());
        Files.write(second.toPath(), Encoder.encrypt("二", "NOTE_KEY_16CHARS").getBytes());
        Host host = new Host().start(NoteActivity.class);
        host.click(R.id.tv_topRight).clickText("一").click(R.id.item_bottom3).click(R.id.tv_queding);
        // Deleting the folder's note finds its name already in the bin: that note stays in its
        // folder, the bin file still decrypts to the first title, and only one record exists.
        host.clickText("夹").click(R.id.tv_topRight).clickText("一").click(R.id.item_bottom3).click(R.id.tv_queding);
        assertTrue(second.exists());
        assertEquals("一", Encoder.decrypt(new String(Files.readAllBytes(new File(Path.getRecyclBinPath(), first.getName()).toPath())), "NOTE_KEY_16CHARS"));
        assertEquals(1, DbRecyleBinOperator.get().getAllFile().size());
    }

    @Test
    public void aRestoreWhoseFolderIsGoneKeepsTheFileInTheBin() throws Exception {
        File file = binned("旧", DAY);
        // Removing the whole notes folder leaves the recorded original path without a folder to
        // restore into.
        FileManager.delete(new File(Path.getNotePath()));
        Host host = new Host().start(RecycleBinActivity.class);
        host.clickText("旧").clickText("恢复");
        // The failed restore shows a toast and changes nothing: the file, the record and the 29
        // days left all remain, since an age of exactly one day leaves 29.
        assertEquals("恢复失败", ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());
        assertEquals(1, DbRecyleBinOperator.get().getAllFile().size());
        assertTrue(host.screen(), host.screen().contains("旧 | 29天"));
    }

    @Test
    public void aLateThumbnailGoesOnlyToTheCellStillShowingItsPicture() throws Exception {
        for (int i = 0; i < 40; i++) {
            // Forty entries, every third (i = 0, 3, 6, ...) a picture and the rest notes, so
            // picture and note cells are reused for one another while scrolling.
            recorded(i % 3 != 0 ? note(Path.getRecyclBinPath(), "n" + i) : VaultAlbumTest.put(Path.getRecyclBinPath(), Vault.jpeg(Vault.file("DCIM/p" + i + ".jpg"), Color.RED), 1000 + i), DAY);
        }
        // The pool is busy, so the thumbnails come after scrolling has rebound the cells.
        CountDownLatch busy = Vault.holdPool();
        Host host = new Host().start(RecycleBinActivity.class);
        Vault.scrollAwayAndBack(host);
        Vault.releasePool(host, busy);
        RecyclerView grid = (RecyclerView) host.view(R.id.recyclerView);
        // Only note cells are checked, and each must still show the note icon, so no late
        // thumbnail replaced it.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.tv_fileName)).getText().toString().startsWith("n")) {
                assertEquals(R.drawable.icon_filetype_note, shadowOf(((ImageView) cell.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
            }
        }
    }
}
