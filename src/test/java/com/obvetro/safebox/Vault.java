package com.obvetro.safebox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.FileProvider;

import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.db.DbRecyleBinOperator;
import com.obvetro.safebox.db.ExDBHelper;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.obj.User;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** Vault test setup: storage, a logged-in user, and the system's gallery and camera answers. */
public class Vault {

    /** Storage granted, fresh vault folders and database, user 1001 logged in, no lock over the next start. */
    public static void login() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Path.PATH_TEM_PIC is fixed when Path first loads in this JVM: keep external storage there.
        File root = new File(Path.PATH_TEM_PIC).getParentFile().getParentFile();
        FileManager.delete(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        if (field(ExDBHelper.class, "instance").get(null) != null) {
            ExDBHelper.get().close();
        }
        field(ExDBHelper.class, "instance").set(null, null);
        field(DbRecyleBinOperator.class, "instance").set(null, null);
        HomeActivity.handler = null;
        Global.user = null;
        UserManager.saveUser(O.gson.fromJson("{\"id\":\"1001\",\"phoneNumber\":\"13800000000\"}", User.class));
        Path.initPath();
        MyApplication.get().setNotLock();
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static File file(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        return file;
    }

    public static File jpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The media store's address of a file under external storage. */
    public static Uri uri(File file) {
        Robolectric.setupContentProvider(Media.class, "media");
        return Uri.parse("content://media/external/" + Environment.getExternalStorageDirectory().toURI().relativize(file.toURI()));
    }

    /** The gallery answers the last intent sent out with this picture. */
    public static void pick(Host host, File picture) {
        answer(host, new Intent().setData(uri(picture)));
    }

    /** The camera writes a picture where the last intent asked and answers OK. */
    public static void shoot(Host host, int color) throws Exception {
        Uri out = host.outside.get(host.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(file(out.getPath().substring("/external/".length())), color);
        answer(host, null);
    }

    public static void answer(Host host, Intent data) {
        shadowOf(host.top()).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK, data);
        host.settle();
    }

    /** The row on screen (a bound holder) of the list recyclerView that shows this name. */
    public static View row(Host host, String name) {
        RecyclerView list = (RecyclerView) host.view(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not on screen\n" + host.screen());
    }

    /** In edit mode the user ticks the first row of this screen's list and scrolls away and back: it stays ticked. */
    public static void tickStaysWhenScrolledAwayAndBack(Class<? extends Activity> screen) {
        Host host = new Host().start(screen);
        String first = ((TextView) ((RecyclerView) host.view(R.id.recyclerView)).getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
        host.click(R.id.tv_topRight).clickText(first);
        scrollAwayAndBack(host);
        assertTrue(screen.getSimpleName(), row(host, first).findViewById(R.id.iv_check).isSelected());
    }

    /** The user scrolls the list recyclerView to its end and back to its top. */
    public static void scrollAwayAndBack(Host host) {
        RecyclerView list = (RecyclerView) host.view(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle();
        list.scrollToPosition(0);
        host.settle();
    }

    /** Keeps the app's thread pool busy (thumbnails wait) until the latch is counted down. */
    public static CountDownLatch holdPool() {
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < ThreadPoolOperator.MAX_THREAD_NUM; i++) {
            ThreadPoolOperator.get().excute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return busy;
    }

    /** Lets the pool go and waits until its work is done and its results are on screen. */
    public static void releasePool(Host host, CountDownLatch busy) {
        busy.countDown();
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ThreadPoolOperator.get(), "mPool");
        host.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    public static String[] list(String dir) {
        String[] names = new File(dir).list();
        return names == null ? new String[0] : names;
    }

    /** Media store: gives the file path of an address made by uri(). */
    public static class Media extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(uri.getPath().substring("/external/".length())).getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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
