package com.obvetro.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Size;
import android.view.TextureView;
import android.widget.ImageView;

import com.obvetro.safebox.activity.DataMoveMainActivity;
import com.obvetro.safebox.activity.DataMovingActivity;
import com.obvetro.safebox.activity.ScanActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.manager.SocketManager;
import com.obvetro.safebox.obj.DataPackage;
import com.obvetro.safebox.utils.QRUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Data moving (VIP) between two phones over loopback. Each phone has its own box
 * folder, so the old phone runs in a second JVM ({@link OldPhone}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeCamera.Device.class, FakeCamera.Frame.class})
public class DataMoveTest {
    // Paths relative to the box folder, used by both JVMs so sent and received files can be
    // compared by name.
    static final String[] FILES = {"album/en-pic-1", "note/en-note-2"};

    @Before
    public void setUp() {
        Global.user = null;
        // The socket singleton lives across tests in this JVM, so any connection left open is
        // closed before each test and after it.
        SocketManager.get().closeSocket();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        SocketManager.get().closeSocket();
    }

    /** Home, the user tab, its data moving cell. */
    static Host openDataMove() {
        Host host = Host.home();
        host.click(R.id.item_right);
        // Returns the host after clicking the cell, so callers go straight on from the data moving
        // screen.
        return host.clickText(Host.app().getString(R.string.func_datamoving));
    }

    /** Lets the screens run until the condition holds (both phones work at once, so up to two minutes). */
    static void await(Host host, BooleanSupplier condition) throws InterruptedException {
        // settle() runs the app's pending work between checks; the final assertion puts the screen
        // text in the failure message, showing where it stalled.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle();
            Thread.sleep(50);
        }
        assertTrue(host.screen(), condition.getAsBoolean());
    }

    static void write(File file, byte[] bytes) throws IOException {
        // Creates missing folders first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Test
    public void theNewPhoneScansTheOldPhonesCodeAndReceivesItsBox() throws Exception {
        // A folder both JVMs reach by path; the child gets it through -Ddatamove.dir.
        File work = Files.createTempDirectory("datamove").toFile();
        byte[] pic = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run.
        new Random(1).nextBytes(pic);
        write(new File(work, "box/" + FILES[0]), pic);
        write(new File(work, "box/" + FILES[1]), "hello".getBytes());
        // The child runs on the same Java with the same class path, so it sees the app and the
        // same test classes.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Ddatamove.dir=" + work));
        for (String key : System.getProperties().stringPropertyNames()) {
            // Robolectric settings given to this JVM, such as its graphics mode, are passed on so
            // the old phone runs the same way.
            if (key.startsWith("robolectric.")) {
                command.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        // JUnitCore runs OldPhone as its own test and exits with 0 only if it passes.
        command.addAll(Arrays.asList("org.junit.runner.JUnitCore", OldPhone.class.getName()));
        File log = new File(work, "old-phone.log");
        Process oldPhone = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        try {
            File qr = new File(work, "qr.jpg");
            long end = System.currentTimeMillis() + 120000;
            // Waits up to two minutes for the QR file, giving up early if the child has already
            // exited; on failure the child's log is the message.
            while (!qr.exists() && oldPhone.isAlive() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(new String(Files.readAllBytes(log.toPath())), qr.exists());

            // A non-member tapping new device only gets the VIP hint, which is dismissed before
            // the user becomes a member.
            Host.member(false);
            Host host = openDataMove();
            host.click(R.id.tv_newDevice);
            assertTrue(host.screen(), host.screen().contains(Host.app().getString(R.string.hint_getVip)));
            host.click(R.id.tv_quxiao);

            Host.member(true);
            FakeCamera.install();
            host.click(R.id.tv_newDevice);
            ScanActivity scan = host.top(ScanActivity.class);
            FakeCamera.surfaceReady((TextureView) host.view(R.id.textureView));
            host.settle();
            // The camera sees the old phone's screen.
            FakeCamera.frame((ImageReader) ReflectionHelpers.getField(scan, "mImageReader"), Files.readAllBytes(qr.toPath()));
            // The scanner finishes once it reads a code it accepts, and the moving screen opens.
            host.waitFor(scan::isFinishing);
            DataMovingActivity moving = host.top(DataMovingActivity.class);
            // Waits for the transfer to end either way, then requires that it ended finished,
            // showing the screen otherwise.
            await(host, () -> moving.status != moving.STATUS_READY && moving.status != moving.STATUS_MOVING);
            assertEquals(host.screen(), moving.STATUS_FINISH, moving.status);
            assertTrue(host.screen().contains(Host.app().getString(R.string.datamove_moving_finish)));
            assertArrayEquals(pic, Files.readAllBytes(new File(Path.getBoxPath() + FILES[0]).toPath()));
            assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(Path.getBoxPath() + FILES[1]).toPath()));
            // The child's exit code is checked last, with its log as the message.
            assertEquals(new String(Files.readAllBytes(log.toPath())), 0, oldPhone.waitFor());
        } finally {
            // Runs even when the test fails, so no old phone outlives it.
            oldPhone.destroy();
        }
    }

    @Test
    public void theScannerPassesOverForeignCodesToTheOldPhonesCode() throws Exception {
        Host.member(true);
        // A camera whose sizes are all smaller than two thirds of the screen.
        FakeCamera.install(new Size(320, 240));
        // Opens the scanner from the data moving screen as a member.
        Host host = openDataMove().click(R.id.tv_newDevice);
        ScanActivity scan = host.top(ScanActivity.class);
        FakeCamera.surfaceReady((TextureView) host.view(R.id.textureView));
        host.settle();
        ImageReader reader = (ImageReader) ReflectionHelpers.getField(scan, "mImageReader");
        // Its done field is read after each code to know the frames have been handled.
        Object listener = ReflectionHelpers.getField(scan, "onImageAvailableListener");
        // The camera passes over a web address, a code without the flag and one without the IP, then the old phone's.
        for (String code : new String[]{"https://example.com/", "{\"ip\":\"127.0.0.1\"}", "{\"flag\":\"safebox\"}", "{\"flag\":\"safebox\",\"ip\":\"127.0.0.1\",\"port\":9}"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each text becomes a QR image and then a JPEG, the form the camera delivers.
            QRUtils.createQR(code).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Two frames at once: the second call finds the newest already taken.
            FakeCamera.frame(reader, out.toByteArray());
            FakeCamera.frame(reader, out.toByteArray());
            // Waits for the listener to finish with this code before the next one is offered.
            host.waitFor(() -> ReflectionHelpers.<Boolean>getField(listener, "done"));
        }
        assertTrue(scan.isFinishing());
        // Only the last code was accepted: the moving screen was given the port 9 it carried.
        assertEquals(9, host.top(DataMovingActivity.class).getIntent().getIntExtra("extra_port", 0));
    }

    /** The old phone, run by the test above in its own JVM with its own box folder. */
    @RunWith(RobolectricTestRunner.class)
    public static class OldPhone {
        @Test
        public void showsItsCodeAndSendsItsBox() throws Exception {
            File work = new File(System.getProperty("datamove.dir"));
            // Points the app's API at a loopback address for this JVM.
            System.setProperty("safebox.api", "http://127.0.0.1:9/api/");
            shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Host.member(true);
            for (String name : FILES) {
                // The box files come from the work folder, so both phones hold identical bytes.
                write(new File(Path.getBoxPath() + name), Files.readAllBytes(new File(work, "box/" + name).toPath()));
            }
            wifi();
            // Holds the usual port until the transfer ends; if the port was already taken, the
            // catch leaves this null and nothing is closed.
            ServerSocket usual = null;
            try {
                // The usual port is taken, so the code must carry the port this phone really got.
                usual = new ServerSocket(20187);
            } catch (IOException taken) {
            }
            Host host = openDataMove();
            host.click(R.id.tv_oldDevice);
            // The QR code is read straight off the image view's drawable.
            Bitmap qr = ((BitmapDrawable) ((ImageView) host.view(R.id.iv_qr)).getDrawable()).getBitmap();
            File tmp = new File(work, "qr.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                qr.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The image is written under another name and then renamed, so the parent, which polls
            // for qr.jpg, never reads a half-written image.
            tmp.renameTo(new File(work, "qr.jpg"));
            // Passes once the moving screen is on top and its status reaches 2.
            await(host, () -> host.top() instanceof DataMovingActivity && ((DataMovingActivity) host.top()).status == 2);
            if (usual != null) {
                usual.close();
            }
        }
    }

    /** The phone is on Wi-Fi with the address 127.0.0.1. */
    static void wifi() throws IOException {
        // A connected Wi-Fi network, so the old phone's Wi-Fi check passes.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is loopback, so the code names an IP the other JVM can dial on this
        // machine.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void theOldPhoneNeedsFilesAndWifi() throws Exception {
        Host.member(true);
        Host host = openDataMove();
        host.click(R.id.tv_oldDevice);
        // With an empty box, the old-phone option only shows a toast, and the start screen stays.
        assertEquals(Host.app().getString(R.string.datamove_hint_nofile_service), ShadowToast.getTextOfLatestToast());
        host.top(DataMoveMainActivity.class);

        write(new File(Path.getBoxPath() + FILES[1]), "hello".getBytes());
        // Now there is a file but no active network, which brings up the no-Wi-Fi dialog; OK
        // returns to the start screen.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.click(R.id.tv_oldDevice);
        assertTrue(host.screen(), host.screen().contains(Host.app().getString(R.string.datamove_hint_nowifi)));
        host.click(R.id.tv_ok);
        host.top(DataMoveMainActivity.class);
    }

    private static void send(OutputStream out, int intent, long lenth, String path) throws IOException {
        byte[] block = new byte[2048];
        // The JSON sits at the start of a 2048-byte block and the rest stays zero; JSON longer
        // than the block makes arraycopy throw.
        byte[] json = O.gson.toJson(new DataPackage(intent, lenth, path)).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(json, 0, block, 0, json.length);
        out.write(block);
    }

    private static DataPackage receive(DataInputStream in) throws IOException {
        byte[] block = new byte[2048];
        // readFully blocks until a whole block arrives or the 10-second socket timeout fails the
        // test.
        in.readFully(block);
        // Bytes past the JSON must all be zero, as send() pads them.
        int end = SocketManager.returnActualLength(block);
        for (int i = end; i < block.length; i++) {
            assertEquals(0, block[i]);
        }
        return O.gson.fromJson(new String(block, 0, end, StandardCharsets.UTF_8), DataPackage.class);
    }

    @Test
    public void theReceiverDialsThePortInTheCodeSpeaksInBlocksAndKeepsFilesInItsBox() throws Exception {
        Host.member(true);
        // A free loopback port with a backlog of one, since only the app connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accept and reads time out after 10 seconds, so a silent app fails the test instead
            // of hanging it.
            server.setSoTimeout(10000);
            // What the scanner starts for a code naming this address and port.
            Intent intent = new Intent(Host.app(), DataMovingActivity.class)
                    .putExtra("extra_isclient", true).putExtra("extra_ip", "127.0.0.1").putExtra("extra_port", server.getLocalPort());
            MyApplication.get().setNotLock();
            Host host = new Host().start(intent);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                OutputStream out = peer.getOutputStream();
                // The app speaks first with 16, and the test answers 17 with a length of 3 and no
                // path.
                assertEquals(16, receive(in).getIntent());
                send(out, 17, 3, "");
                // For each 18 the test names one file with 19, giving its length and box-relative
                // path; the app answers 20, and then exactly that many raw bytes follow.
                assertEquals(18, receive(in).getIntent());
                send(out, 19, 3, "album/x");
                assertEquals(20, receive(in).getIntent());
                out.write("abc".getBytes());
                assertEquals(18, receive(in).getIntent());
                // A 0-byte file: after 20 no bytes are written, and the app asks for the next file
                // with 18.
                send(out, 19, 0, "album/empty");
                assertEquals(20, receive(in).getIntent());
                assertEquals(18, receive(in).getIntent());
                // A path climbing out of the box, after which the app's status turns 3.
                send(out, 19, 3, "../../outside");
                host.waitFor(() -> ((DataMovingActivity) host.top()).status == 3);
            }
            // The first file holds exactly the three bytes sent, and the empty one exists.
            assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(Path.getBoxPath() + "album/x").toPath()));
            assertTrue(new File(Path.getBoxPath() + "album/empty").exists());
            // Nothing was written at the climbing path, and the screen reports the path as
            // invalid.
            assertFalse(new File(Path.getUserPath(), "../outside").exists());
            assertTrue(host.screen(), host.screen().contains("Invalid file path"));
        }
    }
}
