/*
 * Tests the file vault (FileActivity) and Encoder's file naming and byte handling on a fresh vault
 * per test. add starts the vault in add mode and answers its content picker with a ClipData of
 * media uris, one item per file, so several files go in at once. Opened files are decrypted into
 * the vault folder beside their encrypted copies and handed out in a view intent, except notes and
 * pictures, which open in the app. The tests also check icons, late thumbnails, removal of
 * decrypted copies at the next start, and how names, types and times survive encryption.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;

import com.obvetro.safebox.activity.FileActivity;
import com.obvetro.safebox.activity.NoteEditActivity;
import com.obvetro.safebox.activity.PicPreviewActivity;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VaultFileTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from empty vault folders, a new database and user 1001.
        Vault.login();
    }

    private static File write(String name, String text) throws Exception {
        File file = Vault.file(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Adds the files through the content picker, as the file vault's "+" does. */
    private static Host add(File... files) {
        Host host = new Host().start(new Intent(Host.app(), FileActivity.class).putExtra("extra_add", true));
        host.clickText("添加文件");
        assertEquals(Intent.ACTION_GET_CONTENT, host.outside.get(0).getAction());
        // The first file seeds the clip and the rest are added as items; an empty files array
        // throws here.
        ClipData clip = ClipData.newRawUri("", Vault.uri(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Vault.uri(files[i])));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        Vault.answer(host, picked);
        return host;
    }

    @Test
    public void fileVaultAddsOpensAndEditsFiles() throws Exception {
        File note = new File(Path.getFilePath(), Encoder.genNoteFileName("会议"));
        // A note is stored as text encrypted with the fixed note key.
        Files.write(note.toPath(), Encoder.encrypt("九点开会", "NOTE_KEY_16CHARS").getBytes(StandardCharsets.UTF_8));
        File pdf = write("Download/report.pdf", "%PDF-1.4 report body");
        Host host = add(pdf, write("Download/memo.txt", "memo"));
        // Three entries: the note and the two added files.
        assertEquals(3, Vault.list(Path.getFilePath()).length);
        String list = host.screen();
        assertTrue(list, list.contains("会议") && list.contains("report.pdf") && list.contains("memo.txt"));

        // A note opens in the note editor, decrypted.
        host.clickText("会议");
        assertEquals("九点开会", ((EditText) host.top(NoteEditActivity.class).findViewById(R.id.et_noteContent)).getText().toString());
        host.back();

        // Another file is decrypted beside it and handed to a viewer; the plain copy is not listed.
        host.clickText("report.pdf");
        // Index 1 because index 0 is the content picker request.
        Intent view = host.outside.get(1);
        assertEquals("application/pdf", view.getType());
        File copy = new File(view.getData().getPath());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(new File(Path.getFilePath(), "report.pdf"), copy);
        assertEquals(list, host.screen());

        // Rename, export, delete to the bin.
        host.click(R.id.tv_topRight).clickText("memo.txt").click(R.id.item_bottom2).type(R.id.editText, "备忘.txt").click(R.id.tv_affirm);
        host.click(R.id.tv_topRight).clickText("备忘.txt").click(R.id.item_bottom4);
        assertArrayEquals("memo".getBytes(), Files.readAllBytes(new File(Path.getExportPath(), "备忘.txt").toPath()));
        host.click(R.id.tv_topRight).clickText("备忘.txt").click(R.id.item_bottom3).click(R.id.tv_queding);
        assertFalse(host.screen(), host.screen().contains("备忘"));
        assertEquals(1, Vault.list(Path.getRecyclBinPath()).length);
    }

    @Test
    public void pdfFilesShowThePdfIcon() throws Exception {
        ImageView thumb = (ImageView) add(write("Download/report.pdf", "%PDF-1.4")).view(R.id.iv_thumb);
        assertEquals(R.drawable.icon_filetype_pdf, shadowOf(thumb.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPictureOpensInThePreviewAndAFileNoAppViewsGivesAToast() throws Exception {
        Host host = add(Vault.jpeg(Vault.file("DCIM/sea.jpg"), Color.BLUE), write("Download/a.pdf", "a"));
        host.clickText("sea.jpg");
        host.top(PicPreviewActivity.class);
        host.back();
        // No installed app views a pdf.
        shadowOf(Host.app()).checkActivities(true);
        host.clickText("a.pdf");
        assertEquals("没有可以打开此文件的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSelectedRowScrolledAwayAndBackStaysTicked() throws Exception {
        for (int i = 0; i < 30; i++) {
            // Thirty notes make the list longer than the screen.
            RecycleBinTest.note(Path.getFilePath(), "n" + i);
        }
        Vault.tickStaysWhenScrolledAwayAndBack(FileActivity.class);
    }

    @Test
    public void aLateThumbnailIsNotSetOnARowNowShowingAnotherFile() throws Exception {
        RecycleBinTest.note(Path.getFilePath(), "备忘");
        add(Vault.jpeg(Vault.file("DCIM/sea.jpg"), Color.BLUE)).back();
        // The pool is busy, so the thumbnail comes after the sort has rebound the rows.
        CountDownLatch busy = Vault.holdPool();
        // The sort rebinds the rows while the thumbnail task still waits for the pool.
        Host host = new Host().start(FileActivity.class).click(R.id.iv_sort);
        Vault.releasePool(host, busy);
        assertEquals(R.drawable.icon_filetype_note, shadowOf(((ImageView) Vault.row(host, "备忘").findViewById(R.id.iv_thumb)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void decryptedCopiesAreDeletedAtTheNextStart() throws Exception {
        Host host = add(write("Download/a.pdf", "a"), write("Download/b.txt", "b"));
        host.clickText("a.pdf").clickText("b.txt");
        String dir = Path.getFilePath();
        File a = new File(dir, "a.pdf");
        File b = new File(dir, "b.txt");
        assertTrue(a.exists() && b.exists());
        // Each decrypted copy's path is stored after a "(&&)" marker, in the order the files were
        // opened.
        assertEquals("(&&)" + a + "(&&)" + b, SPUtils.get("decode_paths", ""));

        // Logged out, so the start asks the server nothing.
        UserManager.clearUser();
        host.start(HomeActivity.class).waitFor(() -> !a.exists() && !b.exists());
        // Only the two encrypted files remain after the copies are removed.
        assertEquals(2, Vault.list(dir).length);
    }

    @Test
    public void encryptedNamesKeepNameTypeAndTime() throws Exception {
        File plain = write("Download/2024年度 报告abcdefghijklmnop.pdf", "x");
        String name = Encoder.genFileName(plain.getPath());
        assertTrue(name, Encoder.isEncryptFile(name));
        File stored = new File(Path.getFilePath(), name);
        FileInfo info = Encoder.getFileInfo(stored);
        // The 25-character base name is cut to 20 characters ("2024年度 报告" plus eleven letters),
        // and the extension is kept.
        assertEquals("2024年度 报告abcdefghijk.pdf", info.fileFullName);
        assertEquals("2024年度 报告abcdefghijk", info.fileName);
        assertEquals("pdf", info.postFix);
        assertEquals("application/pdf", info.mineType);
        assertEquals(Encoder.getCreateTime(name), info.createTime);

        FileInfo renamed = Encoder.getFileInfo(new File(Path.getFilePath(), Encoder.changeFileName(stored, "新.txt")));
        // Renaming changes only the shown name; the type stays pdf and the time is unchanged.
        assertEquals(Arrays.asList("新.txt", "application/pdf", info.createTime), Arrays.asList(renamed.fileFullName, renamed.mineType, renamed.createTime));

        String dir = Encoder.genDirName("相册-2024");
        // The original folder name comes back whole, even with a '-' in it.
        assertEquals("相册-2024", Encoder.getOnglDirName(dir));
        assertTrue(Encoder.isEncryptFile(dir));
        assertFalse(Encoder.isEncryptFile("report.pdf"));
        // The "en-" prefix alone does not make a name encrypted.
        assertFalse(Encoder.isEncryptFile("en-report-pdf"));
    }

    @Test
    public void decryptionGivesBackEveryByte() throws Exception {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            // i * 7 wraps when cast to byte, e.g. i = 37 gives 259, which becomes 3, so the bytes
            // vary.
            data[i] = (byte) (i * 7);
        }
        File plain = Vault.file("Download/data.bin");
        Files.write(plain.toPath(), data);
        // A code of 0 means the file was stored.
        assertEquals(0, Encoder.encryptFile(plain.getPath(), Path.getFilePath()).getCode());
        File stored = new File(Path.getFilePath()).listFiles()[0];
        assertFalse(Arrays.equals(data, Files.readAllBytes(stored.toPath())));

        // decryptPic returns the bytes in memory, and decryptFile writes them under the original
        // name data.bin.
        assertArrayEquals(data, Encoder.decryptPic(stored.getPath()));
        File out = Vault.file("out/x");
        assertEquals(0, Encoder.decryptFile(stored.getPath(), out.getParent()).getCode());
        assertArrayEquals(data, Files.readAllBytes(new File(out.getParent(), "data.bin").toPath()));
    }
}
