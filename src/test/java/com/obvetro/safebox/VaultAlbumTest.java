/*
 * Exercises the album (AlbumActivity), the card vault (PaperActivity) and the picture preview over
 * a fresh vault from Vault.login. Pictures arrive through simulated gallery and camera answers or
 * through put, which stores an encrypted copy under a chosen create time so the sort order is
 * fixed. The tests then check folders, grid and list layout, rename, move, delete to the bin,
 * export, sorting, ticks kept across scrolling, and thumbnails that arrive late. shown picks the
 * screen dump's second line, which holds the list in the "相册 | 选择 | …" form.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvetro.safebox.activity.AlbumActivity;
import com.obvetro.safebox.activity.PaperActivity;
import com.obvetro.safebox.activity.PicPreviewActivity;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.db.DbRecyleBinOperator;
import com.obvetro.safebox.manager.Encoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VaultAlbumTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from empty vault folders, a new database and user 1001.
        Vault.login();
    }

    private static String shown(Host host) {
        // The second line holds the title, the select button and the rows; a dump with fewer lines
        // throws here.
        return host.screen().split("\n")[1];
    }

    @Test
    public void albumAddsPicturesAndEditsThem() throws Exception {
        File red = Vault.jpeg(Vault.file("DCIM/red.jpg"), Color.RED);
        Host host = new Host().start(AlbumActivity.class);
        assertTrue(host.screen(), host.screen().contains("还没有图片"));

        // From the gallery, then from the camera (its plain temporary copy is removed).
        host.click(R.id.iv_add).clickText("从相册导入");
        // The gallery request targets the media store's external images uri.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, host.outside.get(0).getData());
        Vault.pick(host, red);
        host.click(R.id.iv_add).clickText("拍照");
        Vault.shoot(host, Color.BLUE);
        // The camera's plain temporary picture is gone once its encrypted copy is stored, so the
        // album holds two files.
        assertEquals(0, Vault.list(Path.PATH_TEM_PIC).length);
        assertEquals(2, Vault.list(Path.getAlbumPath()).length);
        assertTrue(shown(host), shown(host).startsWith("相册 | 选择 | red.jpg"));

        // A new folder; grid and list.
        host.click(R.id.iv_add).clickText("新建文件夹").type(R.id.editText, "旅行").click(R.id.tv_affirm);
        assertTrue(shown(host), shown(host).startsWith("相册 | 选择 | 旅行"));
        RecyclerView grid = (RecyclerView) host.view(R.id.recyclerView);
        // In grid mode a cell takes at most half the list width; iv_display switches to list rows
        // wider than half.
        assertTrue(grid.getChildAt(0).getWidth() <= grid.getWidth() / 2);
        host.click(R.id.iv_display);
        assertTrue(grid.getChildAt(0).getWidth() > grid.getWidth() / 2);

        // Preview shows the tapped picture, decrypted (default graphics decode JPEG pixels in Java).
        host.clickText("red.jpg");
        ViewPager pager = (ViewPager) host.top(PicPreviewActivity.class).findViewById(R.id.pager);
        Bitmap shownBitmap = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        // (32, 24) is the centre of the 64×48 picture; the bounds allow for JPEG drift from pure
        // red.
        int middle = shownBitmap.getPixel(32, 24);
        assertTrue(Integer.toHexString(middle), shownBitmap.getWidth() == 64 && Color.red(middle) > 200 && Color.green(middle) < 50);
        host.back();

        // Rename, then into the folder: a picture added there moves back up to the album root.
        host.click(R.id.tv_topRight).clickText("red.jpg").click(R.id.item_bottom2).type(R.id.editText, "海边").click(R.id.tv_affirm);
        assertTrue(shown(host), shown(host).contains("| 海边 |"));
        host.clickText("旅行").click(R.id.iv_add).clickText("从相册导入");
        Vault.pick(host, Vault.jpeg(Vault.file("DCIM/green.jpg"), Color.GREEN));
        // Moving without choosing a folder puts the picture at the album root, so the folder
        // becomes empty.
        host.click(R.id.tv_topRight).clickText("green.jpg").click(R.id.item_bottom1).click(R.id.ctl_bottom);
        assertTrue(host.screen(), host.screen().contains("还没有图片"));
        host.back();
        assertTrue(shown(host), shown(host).contains("green.jpg"));

        // Delete to the bin.
        host.click(R.id.tv_topRight).clickText("海边").click(R.id.item_bottom3).click(R.id.tv_queding);
        assertFalse(shown(host), shown(host).contains("海边"));
        // The deleted picture lands in the recycle bin folder, and the bin's database gets one
        // record.
        assertEquals(1, Vault.list(Path.getRecyclBinPath()).length);
        assertEquals(1, DbRecyleBinOperator.get().getAllFile().size());

        // Export decrypts into the export folder.
        host.click(R.id.tv_topRight).clickText("green.jpg").click(R.id.item_bottom4);
        assertTrue(host.screen(), host.screen().contains(Path.getExportPath()));
        // Export must give back the original JPEG byte for byte.
        assertArrayEquals(Files.readAllBytes(Vault.file("DCIM/green.jpg").toPath()), Files.readAllBytes(new File(Path.getExportPath(), "green.jpg").toPath()));
    }

    @Test
    public void aPictureThatCannotBeShownKeepsItsPageInThePreview() throws Exception {
        // Times 3000 and 5000 place the missing entry at 4000 between them.
        File red = put(Path.getAlbumPath(), Vault.jpeg(Vault.file("DCIM/red.jpg"), Color.RED), 3000);
        File green = put(Path.getAlbumPath(), Vault.jpeg(Vault.file("DCIM/green.jpg"), Color.GREEN), 5000);
        // The second picture cannot be read when the pager builds its page.
        String gone = new File(Path.getAlbumPath(), "en-x-y-4000").getPath();
        Host host = new Host().start(new Intent(Host.app(), PicPreviewActivity.class).putStringArrayListExtra(PicPreviewActivity.EXTRA_IMAGE_URLS,
                new ArrayList<>(Arrays.asList(red.getPath(), gone, green.getPath()))));
        ViewPager pager = (ViewPager) host.view(R.id.pager);
        // Showing page 2 makes the pager build page 1, the unreadable one, next to it.
        pager.setCurrentItem(2);
        host.settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap();
                assertTrue(Color.green(shown.getPixel(32, 24)) > 200);
                return;
            }
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void cardVaultAddsFromGalleryAndCameraAndExports() throws Exception {
        // extra_add opens the add chooser at start, so the gallery option is tapped without
        // iv_add.
        Host host = new Host().start(new Intent(Host.app(), PaperActivity.class).putExtra("extra_add", true));
        host.clickText("从相册导入");
        Vault.pick(host, Vault.jpeg(Vault.file("DCIM/id.jpg"), Color.GREEN));
        host.click(R.id.iv_add).clickText("拍照");
        Vault.shoot(host, Color.YELLOW);
        assertEquals(2, Vault.list(Path.getCardPath()).length);
        assertEquals(0, Vault.list(Path.PATH_TEM_PIC).length);
        host.clickText("id.jpg");
        host.top(PicPreviewActivity.class);
        host.back();
        host.click(R.id.tv_topRight).clickText("id.jpg").click(R.id.item_bottom4);
        assertArrayEquals(Files.readAllBytes(Vault.file("DCIM/id.jpg").toPath()), Files.readAllBytes(new File(Path.getExportPath(), "id.jpg").toPath()));
    }

    @Test
    public void newFolderNamesAreNumberedAndChecked() throws Exception {
        Host host = new Host().start(AlbumActivity.class);
        // The first folder takes the default name, and the next dialog prefills it with 1
        // appended.
        host.click(R.id.iv_add).clickText("新建文件夹").click(R.id.tv_affirm);
        host.click(R.id.iv_add).clickText("新建文件夹");
        assertEquals("新建文件夹1", ((EditText) host.view(R.id.editText)).getText().toString());
        host.type(R.id.editText, "").click(R.id.tv_affirm);
        assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
        host.type(R.id.editText, "a/b").click(R.id.tv_affirm);
        assertEquals("文件夹名称不合法", ShadowToast.getTextOfLatestToast());
        // Neither the empty name nor "a/b" created a folder, so only the first one exists.
        assertEquals(1, Vault.list(Path.getAlbumPath()).length);
        host.type(R.id.editText, "新建文件夹 2").click(R.id.tv_affirm);
        assertTrue(shown(host), shown(host).contains("新建文件夹 2"));
    }

    @Test
    public void movesAPictureIntoAFolderWithoutSubFolders() throws Exception {
        put(Path.getAlbumPath(), Vault.jpeg(Vault.file("DCIM/red.jpg"), Color.RED), 3000);
        Host host = new Host().start(AlbumActivity.class);
        host.click(R.id.iv_add).clickText("新建文件夹").type(R.id.editText, "旅行").click(R.id.tv_affirm);
        host.click(R.id.tv_topRight).clickText("red.jpg").click(R.id.item_bottom1).clickText("旅行").click(R.id.ctl_bottom);
        assertFalse(shown(host), shown(host).contains("red.jpg"));
        host.clickText("旅行");
        assertTrue(shown(host), shown(host).contains("red.jpg"));
    }

    @Test
    public void albumAndCardRowsKeepTheirTickWhenScrolledAwayAndBack() throws Exception {
        // Thirty folders in each vault make the list longer than the screen, so rows are recycled
        // while scrolling.
        for (int i = 0; i < 30; i++) {
            new File(Path.getAlbumPath(), "en-夹" + i + "-5000").mkdirs();
            new File(Path.getCardPath(), "en-夹" + i + "-5000").mkdirs();
        }
        Vault.tickStaysWhenScrolledAwayAndBack(AlbumActivity.class);
        Vault.tickStaysWhenScrolledAwayAndBack(PaperActivity.class);
    }

    @Test
    public void aLateThumbnailGoesOnlyToTheRowStillShowingItsPicture() throws Exception {
        for (String dir : Arrays.asList(Path.getAlbumPath(), Path.getCardPath())) {
            put(dir, Vault.jpeg(Vault.file("DCIM/red.jpg"), Color.RED), 9000);
            new File(dir, "en-夹-5000/en-甲-6000").mkdirs();
            new File(dir, "en-夹-5000/en-乙-7000").mkdirs();
            // The pool is busy, so the picture's thumbnail comes after the folder's rows took its row.
            CountDownLatch busy = Vault.holdPool();
            Host host = new Host().start(dir.equals(Path.getAlbumPath()) ? AlbumActivity.class : PaperActivity.class).clickText("夹");
            Vault.releasePool(host, busy);
            for (String name : Arrays.asList("甲", "乙")) {
                // Both rows must keep the folder icon, not the late picture.
                assertEquals(dir + name, R.drawable.icon_filetype_dir, shadowOf(((ImageView) Vault.row(host, name).findViewById(R.id.iv_thumb)).getDrawable()).getCreatedFromResId());
            }
        }
    }

    /** Stores a plain file encrypted under the given create time. */
    static File put(String dir, File plain, long time) {
        // encryptFile stores the file in dir under a generated name ending in "-" and its create
        // time.
        Encoder.encryptFile(plain.getAbsolutePath(), dir);
        for (File f : new File(dir).listFiles()) {
            // Matches the stored file by its decrypted name; a file that already has this time is
            // skipped.
            if (f.isFile() && Encoder.getFileInfo(f).fileFullName.equals(plain.getName()) && Encoder.getCreateTime(f.getName()) != time) {
                // Swaps the text after the last '-' for the time, e.g. "…-1712" becomes "…-3000".
                File to = new File(dir, f.getName().substring(0, f.getName().lastIndexOf('-') + 1) + time);
                f.renameTo(to);
                return to;
            }
        }
        // No matching file was stored; the message lists what dir holds.
        throw new AssertionError(Arrays.toString(Vault.list(dir)));
    }

    @Test
    public void sortKeepsFoldersFirstAndFlipsTheTimeOrder() throws Exception {
        put(Path.getAlbumPath(), Vault.jpeg(Vault.file("DCIM/late.jpg"), Color.RED), 9000);
        put(Path.getAlbumPath(), Vault.jpeg(Vault.file("DCIM/early.jpg"), Color.RED), 3000);
        new File(Path.getAlbumPath(), "en-夹-5000").mkdirs();
        Host host = new Host().start(AlbumActivity.class);
        // Folders come first, then pictures with the oldest first (3000 before 9000); after
        // iv_sort only the pictures swap.
        assertTrue(shown(host), shown(host).matches("相册 \\| 选择 \\| 夹 .*early.jpg .*late.jpg .*"));
        host.click(R.id.iv_sort);
        assertTrue(shown(host), shown(host).matches("相册 \\| 选择 \\| 夹 .*late.jpg .*early.jpg .*"));
    }
}
