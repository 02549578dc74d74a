/*
 * Exercises the notes screens with a vault login before each test. Each note is a file under
 * Path.getNotePath(), its content encrypted by Encoder with a fixed key and its title read back
 * through Encoder.getFileInfo. The tests create and edit a note, keep a tick through scrolling,
 * refuse empty fields or a missing notes folder, and move, rename and delete notes across folders,
 * with a deleted note landing in the recycle bin folder.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obvetro.safebox.activity.NoteActivity;
import com.obvetro.safebox.activity.NoteEditActivity;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.manager.Encoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts already logged in to the vault.
        Vault.login();
    }

    private static String text(File note) throws Exception {
        return new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8);
    }

    private static File only(String dir) {
        // Only plain files count, so a folder such as the one notesMoveRenameAndDeleteInFolders
        // creates is left out.
        File[] files = new File(dir).listFiles(File::isFile);
        // Fails unless exactly one note file exists; if the folder itself were missing, listFiles
        // would return null and this line would throw instead.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void noteIsCreatedSavedEncryptedAndEdited() throws Exception {
        // extra_add makes NoteActivity open the editor straight away, which the next line checks.
        Host host = new Host().start(new Intent(Host.app(), NoteActivity.class).putExtra("extra_add", true));
        host.top(NoteEditActivity.class);
        host.type(R.id.et_noteTitle, "购物").type(R.id.et_noteContent, "牛奶 面包").click(R.id.tv_topRight);
        host.top(NoteActivity.class);
        assertTrue(host.screen(), host.screen().contains("购物"));
        File note = only(Path.getNotePath());
        // The file must not hold the plain text; decrypting it with the note key gives the content
        // back exactly.
        assertFalse(text(note).contains("牛奶"));
        assertEquals("牛奶 面包", Encoder.decrypt(text(note), "NOTE_KEY_16CHARS"));

        host.clickText("购物");
        // Opening the note puts its title and content back in the editor, shown by host.screen()
        // as bracketed fields.
        assertTrue(host.screen(), host.screen().contains("[购物] [牛奶 面包]"));
        host.type(R.id.et_noteTitle, "清单").type(R.id.et_noteContent, "牛奶 面包 鸡蛋").click(R.id.tv_topRight);
        assertTrue(host.screen(), host.screen().contains("清单") && !host.screen().contains("购物"));
        // Saving the edit rewrites the same note rather than adding a file, and the new title is
        // what the file info holds.
        note = only(Path.getNotePath());
        assertEquals("清单", Encoder.getFileInfo(note).fileName);
        assertEquals("牛奶 面包 鸡蛋", Encoder.decrypt(text(note), "NOTE_KEY_16CHARS"));
    }

    @Test
    public void aSelectedNoteScrolledAwayAndBackStaysTicked() throws Exception {
        for (int i = 0; i < 30; i++) {
            // Thirty notes make the list longer than the screen, so the ticked row can scroll out
            // of view.
            RecycleBinTest.note(Path.getNotePath(), "n" + i);
        }
        Vault.tickStaysWhenScrolledAwayAndBack(NoteActivity.class);
    }

    @Test
    public void emptyTitleOrContentIsRefused() {
        Host host = new Host().start(new Intent(Host.app(), NoteActivity.class).putExtra("extra_add", true));
        // Title is checked before content: with only content typed, the title toast appears.
        host.type(R.id.et_noteContent, "内容").click(R.id.tv_topRight);
        assertEquals("笔记标题不能为空", ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_noteTitle, "标题").type(R.id.et_noteContent, "").click(R.id.tv_topRight);
        assertEquals("笔记内容不能为空", ShadowToast.getTextOfLatestToast());
        host.top(NoteEditActivity.class);
        // Neither refusal wrote a file.
        assertEquals(0, Vault.list(Path.getNotePath()).length);
        // The notes folder is gone when the note is written: the user is told and the screen stays.
        assertTrue(new File(Path.getNotePath()).delete());
        host.type(R.id.et_noteContent, "内容").click(R.id.tv_topRight);
        assertEquals("笔记保存失败", ShadowToast.getTextOfLatestToast());
        host.top(NoteEditActivity.class);
    }

    @Test
    public void notesMoveRenameAndDeleteInFolders() throws Exception {
        Host host = new Host().start(NoteActivity.class);
        host.click(R.id.iv_add).clickText("新建文件夹").type(R.id.editText, "工作").click(R.id.tv_affirm);
        host.clickText("工作").click(R.id.iv_add).clickText("新建笔记");
        host.type(R.id.et_noteTitle, "周报").type(R.id.et_noteContent, "完成").click(R.id.tv_topRight);
        // Inside the folder the screen dump begins with the folder name, the select action and
        // then the note.
        assertTrue(host.screen(), host.screen().startsWith("[NoteActivity]\n工作 | 选择 | 周报"));

        // Move up to the notes root, rename, delete to the bin.
        host.click(R.id.tv_topRight).clickText("周报").click(R.id.item_bottom1).click(R.id.ctl_bottom);
        // Back leaves the folder for the root, where the moved note now sits next to the folder.
        host.back();
        host.click(R.id.tv_topRight).clickText("周报").click(R.id.item_bottom2).type(R.id.editText, "月报").click(R.id.tv_affirm);
        assertTrue(host.screen(), host.screen().contains("工作") && host.screen().contains("月报"));
        // Moving and renaming keep the content and leave exactly one file in the root.
        assertEquals("完成", Encoder.decrypt(text(only(Path.getNotePath())), "NOTE_KEY_16CHARS"));
        host.click(R.id.tv_topRight).clickText("月报").click(R.id.item_bottom3).click(R.id.tv_queding);
        assertFalse(host.screen(), host.screen().contains("月报"));
        // The deleted note is now the only entry in the recycle bin folder.
        assertEquals(1, Vault.list(Path.getRecyclBinPath()).length);
    }
}
