/*
 * Sends HttpURLConnection GET and JSON POST requests and reads the whole response body as a string
 * in the given charset. Each URL first passes through url, which can swap the NetUtil.IF_PRE
 * prefix for the safebox.api property. commonResolve turns any response whose resultCode is not 0
 * into an MSGException, and getReason maps any exception to text for the user.
 */
package com.obvetro.safebox.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP 请求基础类。响应格式：{"resultCode":0, "obj":...}，resultCode 为 0 表示成功
 */
public class Net {

    /**
     * Applied to both connect and read, in milliseconds.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * The system property safebox.api, when set, takes the place of NetUtil.IF_PRE, so the app
     * can talk to a backend on this machine (see stubs/server.py)
     */
    static String url(String url) {
        String base = System.getProperty("safebox.api");
        // For example, IF_PRE + "/login" becomes base + "/login"; URLs without the prefix are left
        // unchanged.
        return base != null && url.startsWith(NetUtil.IF_PRE) ? base + url.substring(NetUtil.IF_PRE.length()) : url;
    }

    public String doGet(String url, String charset) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(url)).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("GET");
            // Unlike the POST method, IOExceptions reach the caller here; disconnect runs in
            // finally either way.
            return read(conn, charset);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POST JSON 请求体（可为 null）。失败时返回 ""，不抛异常；headers 没有调用方传值
     */
    public String doPostByHttpConn(String url, String body, Map<String, String> headers, String charset) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url(url)).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=" + charset);
            OutputStream os = conn.getOutputStream();
            if (body != null) {
                os.write(body.getBytes(charset));
            }
            // The stream is closed even when there is no body, so a POST with an empty body is
            // still sent.
            os.close();
            return read(conn, charset);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed POST comes back as "", on which commonResolve throws JSONException.
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String read(HttpURLConnection conn, String charset) throws IOException {
        // A status of 400 or above makes getInputStream throw, so error bodies are never read.
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        is.close();
        // The bytes are decoded only once all are read, so a multibyte character split across two
        // buffer reads still decodes correctly.
        return bos.toString(charset);
    }

    /**
     * 校验 resultCode，成功时返回整个响应对象
     */
    public JSONObject commonResolve(String result) throws MSGException, JSONException {
        JSONObject jo = new JSONObject(result);
        // A missing or non-numeric resultCode reads as -1 and fails. For example, {"resultCode":3}
        // with no resultMsg gives "请求失败(3)".
        int resultCode = jo.optInt("resultCode", -1);
        if (resultCode != 0) {
            String msg = jo.optString("resultMsg");
            throw new MSGException(msg.isEmpty() ? "请求失败(" + resultCode + ")" : msg);
        }
        return jo;
    }

    /**
     * 给用户看的失败原因；defReason 为 null 时用通用的网络错误提示
     */
    public String getReason(Exception e, String defReason) {
        // Only MSGException messages reach the user; any other exception gets defReason or the
        // generic text.
        if (e instanceof MSGException) {
            return e.getMessage();
        }
        return defReason != null ? defReason : "网络连接失败，请稍后重试";
    }
}
