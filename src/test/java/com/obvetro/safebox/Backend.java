package com.obvetro.safebox;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.obj.RegisterInfo;

import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Runs the backend stand-in (stubs/server.py) for a test or the start command: on a free port,
 * keeping its state in the given folder, and points the app at it (safebox.api, safebox.oss).
 * As a test rule (`@Rule public Backend backend = new Backend();`) each test gets a fresh one in a
 * temporary folder, with the app logged out and past its lock.
 */
public class Backend implements AutoCloseable, TestRule {
    public File dir;
    private Process process;
    private String api, oss;

    public Backend() {
    }

    public Backend(File dir) throws IOException, InterruptedException {
        start(dir);
    }

    @Override
    public Statement apply(Statement base, Description description) {
        TemporaryFolder tmp = new TemporaryFolder();
        return tmp.apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                start(tmp.getRoot());
                try {
                    Global.user = null;
                    MyApplication.get().setNotLock();
                    base.evaluate();
                } finally {
                    close();
                }
            }
        }, description);
    }

    private void start(File dir) throws IOException, InterruptedException {
        this.dir = dir;
        dir.mkdirs();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port), dir.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 200 || !process.isAlive()) {
                    throw new IOException("stubs/server.py did not start", e);
                }
                Thread.sleep(50);
            }
        }
        api = System.setProperty("safebox.api", "http://127.0.0.1:" + port + "/api/");
        oss = System.setProperty("safebox.oss", "http://127.0.0.1:" + port);
    }

    /** The server's state, as stubs/server.py keeps it in state.json. */
    public JsonObject state() throws IOException {
        File file = new File(dir, "state.json");
        return file.exists() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
    }

    /** What the server printed: each code it sent, with the number and country code it was sent to. */
    public String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "server.log").toPath()), StandardCharsets.UTF_8);
    }

    /** Changes the server's state from test code (the only way an order gets paid). */
    public void edit(Consumer<JsonObject> change) throws IOException {
        JsonObject state = state();
        change.accept(state);
        Files.write(new File(dir, "state.json").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Marks a paid order of some months for the user, as the billing side would after a payment. */
    public void paid(String userId, int months) throws IOException {
        edit(state -> {
            JsonObject order = new JsonObject();
            order.addProperty("userId", userId);
            order.addProperty("months", months);
            order.addProperty("paid", true);
            order.addProperty("paidAt", System.currentTimeMillis() / 1000);
            state.getAsJsonArray("orders").add(order);
        });
    }

    /** Logs in (registering on first use) through the stand-in with the code it sent, as LoginActivity does. */
    public static void login(String tel) throws Exception {
        RegisterInfo info = new RegisterInfo();
        info.setCountryCode(86);
        info.setRegisterUuid(UUID.randomUUID().toString());
        NetUtil.get().registerOrLogin(NetUtil.get().requestVerifyCodeForResult("86", tel), tel, info);
    }

    @Override
    public void close() {
        process.destroy();
        restore("safebox.api", api);
        restore("safebox.oss", oss);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
