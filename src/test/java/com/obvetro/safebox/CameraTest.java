package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Size;
import android.view.TextureView;

import com.obvetro.safebox.activity.CameraActivity;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/** The camera screen, started by the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeCamera.Device.class, FakeCamera.Frame.class, FakeCamera.Session.class})
public class CameraTest {

    /** The camera delivers a 64x48 frame, red with a black stripe on its left, for the shot asked. */
    static void shoot(Host host) {
        int[] colors = new int[64 * 48];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = i % 64 < 16 ? Color.BLACK : Color.RED;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(colors, 64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        host.click(R.id.iv_takePic);
        FakeCamera.frame((ImageReader) ReflectionHelpers.getField(host.top(), "mImageReader"), jpeg.toByteArray());
        host.settle();
    }

    @Test
    public void previewsTakesAPhotoSwitchesToTheFrontCameraAndTakesAnother() throws Exception {
        HomeActivity.handler = null;
        File dir = new File(Path.PATH_TEM_PIC);
        // Other tests in this JVM may have left pictures in this folder (its path is fixed at class load).
        for (File old : dir.exists() ? dir.listFiles() : new File[0]) {
            old.delete();
        }
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install();
        MyApplication.get().setNotLock();
        Host host = new Host().start(CameraActivity.class);
        // The shutter before the camera is ready does nothing.
        host.click(R.id.iv_takePic);
        TextureView preview = (TextureView) host.view(R.id.textureView);
        FakeCamera.surfaceReady(preview);
        host.settle();
        // The 720x1280 preview (portrait) fills the 360x640 screen.
        assertEquals(360, preview.getLayoutParams().width);
        assertEquals(640, preview.getLayoutParams().height);
        assertNotNull(ReflectionHelpers.getField(host.top(), "mCaptureSession"));

        shoot(host);
        File[] photos = dir.listFiles();
        assertEquals(1, photos.length);
        // The preview goes on after the shot, into the screen alone.
        assertEquals(1, ((Collection<?>) ReflectionHelpers.callInstanceMethod(FakeCamera.Session.repeating, "getTargets")).size());
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // The back camera's photo is the frame as it came, unturned and unmirrored.
        assertEquals(64, photo.getWidth());
        assertEquals(48, photo.getHeight());
        assertTrue(Color.red(photo.getPixel(4, 24)) < 40);
        assertTrue(Color.red(photo.getPixel(60, 24)) > 200);

        SystemClock.sleep(1); // photos are named by the millisecond
        host.click(R.id.iv_switch);
        assertEquals("1", ReflectionHelpers.getField(host.top(), "currentCameraId"));
        shoot(host);
        photos = dir.listFiles();
        Arrays.sort(photos);
        assertEquals(2, photos.length);
        // Mirrored bitmaps keep no pixels in Robolectric's default graphics mode: the size is what shows.
        photo = BitmapFactory.decodeFile(photos[1].getPath());
        assertEquals(64, photo.getWidth());
        assertEquals(48, photo.getHeight());

        // Away and back: the display takes the texture, which closes the camera, then gives a new one.
        CameraDevice device = ReflectionHelpers.getField(host.top(), "cameraDevice");
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(preview.getSurfaceTexture());
        assertTrue((boolean) ReflectionHelpers.getField(Shadow.extract(device), "closed"));
        assertNull(ReflectionHelpers.getField(host.top(), "mCaptureSession"));
        FakeCamera.surfaceReady(preview);
        host.settle();
        SystemClock.sleep(1);
        shoot(host);
        assertEquals(3, dir.listFiles().length);
    }

    @Test
    public void aLowResolutionFrontCameraPreviewsAtItsLargestSize() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install();
        // Both sizes are below two thirds of the 360x640 screen.
        CameraManager manager = (CameraManager) Host.app().getSystemService(CameraManager.class);
        shadowOf(manager).removeCamera("1");
        shadowOf(manager).addCamera("1", FakeCamera.characteristics(CameraCharacteristics.LENS_FACING_FRONT, new Size(320, 240), new Size(176, 144)));
        MyApplication.get().setNotLock();
        Host host = new Host().start(CameraActivity.class);
        FakeCamera.surfaceReady((TextureView) host.view(R.id.textureView));
        host.click(R.id.iv_switch);
        assertEquals(new Size(320, 240), ReflectionHelpers.getField(host.top(), "previewSize"));
        assertNotNull(ReflectionHelpers.getField(host.top(), "mCaptureSession"));
    }
}
