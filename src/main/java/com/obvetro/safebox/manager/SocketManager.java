/*
 * Copies every file under the box folder from one device to another over a TCP socket, with one
 * side serving and the other connecting. The server binds with startServer, then accept waits for
 * one client; the client calls connect, which opens the exchange. Both sides send fixed 2048-byte
 * JSON control packages, and the raw file bytes go between them. The exchange runs
 * REQ_TOTAL/RES_TOTAL, then REQ_FILE_INFO/RES_FILE_INFO and REQ_FILE for each file, and ends with
 * RES_FINISH. Progress, errors and completion go to the single Callback set by addObserver, and
 * closeSocket resets the shared byte counters and releases the sockets.
 */
package com.obvetro.safebox.manager;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.obj.DataPackage;
import com.obvetro.safebox.utils.Slog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SocketManager {

    /**
     * Set only when RES_FINISH is sent or received, so a read loop that ends without it is
     * reported as a disconnect.
     */
    private boolean isSuccess = false;
    /**
     * Every control package is exactly this many bytes, zero-padded, and file data is also moved
     * in chunks of this size.
     */
    private final int PACKAGE_SIZE = 2048;
    /**
     * Total bytes of all files, counted from the file list on the server and taken from RES_TOTAL
     * on the client; it is the divisor for progress.
     */
    private long tatolLenth = 0;
    /**
     * Running count of file bytes written or received, used by both sendFile and receiveFile; only
     * closeSocket resets it.
     */
    private long sendLenth = 0;
    ServerSocket serverSocket = null;
    Socket socket = null;
    Socket sSocket = null;
    private Callback callback;
    private static SocketManager instance = null;
    private SocketManager() {

    }
    /**
     * Creates the single instance lazily under the class lock, so concurrent first calls share one
     * object.
     */
    public static SocketManager get(){
        synchronized (SocketManager.class) {
            if (instance == null) {
                instance = new SocketManager();
            }
        }
        return instance;
    }

    /**
     * If binding fails, it retries recursively on port+1 until a bind succeeds, and callBack
     * receives the port actually bound, e.g. 8001 when 8000 is taken.
     */
    public void startServer(int port, CallBack<Integer> callBack){
        try {
            serverSocket = new ServerSocket(port);
            callBack.action(port);
        } catch (IOException e) {
            e.printStackTrace();
            startServer(port+1, callBack);
        }
    }

    /**
     * Blocks until one client connects, then answers its requests in a loop until RES_FINISH is
     * sent, the stream ends, or an IOException is reported through callback.
     */
    public void accept(CallBack callBack) {
        try {
            isSuccess = false;
            List<File> fileList = new ArrayList<>();
            sSocket = serverSocket.accept();
            callBack.action("");
            int bytesum = 0;
            int byteread = 0;

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The order of this list fixes the index that position walks through, one file per
            // REQ_FILE_INFO/REQ_FILE pair.
            getAllFile(fileList,new File(Path.getBoxPath()));
            InputStream is = sSocket.getInputStream();
            OutputStream os = sSocket.getOutputStream();
            int position = 0;
            byte buffer[] = new byte[PACKAGE_SIZE];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((byteread = is.read(buffer)) != -1) {
                bytesum += byteread;
                bos.write(buffer, 0, byteread);
                // A control package is complete only when exactly 2048 bytes have accumulated; the
                // buffered bytes are then parsed and the buffer cleared.
                if (bytesum == PACKAGE_SIZE) {
                    bytesum = 0;
                    byte[] result = bos.toByteArray();
                    bos.reset();
                    // Parsing stops at the first zero byte so the padding is not part of the JSON.
                    String readString = new String(result, 0, returnActualLength(result), "utf-8");
                    DataPackage dataPackage = O.gson.fromJson(readString, DataPackage.class);
                    Slog.i("服务端读到 dataPackage = " + dataPackage);
                    if (dataPackage.getIntent() == DataPackage.INTENT_REQ_TOTAL) {
                        long tatol = 0;
                        for (File file : fileList) {
                            tatol += file.length();
                        }
                        tatolLenth = tatol;
                        // With no file bytes, an error goes to the callback and no RES_TOTAL is
                        // sent.
                        if (tatol > 0) {
                            Slog.i("文件个数 = " + fileList.size() + ", 文件总大小 = " + tatol);
                            sendPackage(os, new DataPackage(DataPackage.INTENT_RES_TOTAL, tatol, ""));
                        } else {
                            if(callback!=null){
                                callback.onError(MyApplication.get().getString(R.string.datamove_hint_nofile_service));
                            }
                        }
                    }else if (dataPackage.getIntent() == DataPackage.INTENT_REQ_FILE_INFO) {
                        // Once every file has been sent, the server replies RES_FINISH and closes
                        // both streams.
                        if (position >= fileList.size()) {
                            isSuccess = true;
                            sendPackage(os, new DataPackage(DataPackage.INTENT_RES_FINISH, 0, ""));
                            is.close();
                            os.close();
                            callback.onFinish();
                            return;
                        }
                        File file = fileList.get(position);
                        String path = file.getAbsolutePath();
                        // Sends a path relative to the box folder, e.g. box /sdcard/box and file
                        // /sdcard/box/a/b.jpg give /a/b.jpg, which the client resolves under its
                        // own box.
                        if (path.startsWith(Path.getBoxPath())) {
                            path = path.replace(Path.getBoxPath(), "");
                        }
                        sendPackage(os, new DataPackage(DataPackage.INTENT_RES_FILE_INFO, file.length(),
                                path));
                    } else if (dataPackage.getIntent() == DataPackage.INTENT_REQ_FILE) {
                        // position advances only after the whole file is streamed, so the next
                        // REQ_FILE_INFO describes the next file.
                        sendFile(os, new FileInputStream(fileList.get(position++)));
                    }
                }
            }
            if(!isSuccess){
                if(callback!=null){
                    callback.onError(MyApplication.get().getString(R.string.datamove_error_disconnect));
                }
            }
        } catch (IOException e) {
            Slog.e("[accept]异常e = " + e.getMessage());
            if(callback!=null){
                callback.onError(e.getMessage());
            }
            e.printStackTrace();
        }
    }
    public void addObserver(Callback callback){
        this.callback = callback;
    }
    /**
     * Streams the file in 2048-byte chunks and reports cumulative progress, e.g. 512 of 2048 total
     * bytes gives "25%".
     */
    private void sendFile(OutputStream os, FileInputStream fis) throws IOException {
        int len = 0;
        byte buffer[] = new byte[PACKAGE_SIZE];
        while ((len = fis.read(buffer)) != -1) {
            os.write(buffer, 0, len);
            sendLenth = sendLenth+len;
            if(callback!=null&&tatolLenth!=0){
                callback.onProgress((sendLenth*100/tatolLenth )+"%");
            }
        }
        fis.close();
    }

    /**
     * Reads until exactly lenth bytes have arrived. Raw file bytes stay separate from packages
     * only because the server sends nothing further until the next request.
     */
    private void receiveFile(InputStream is, FileOutputStream fos,long lenth)throws IOException {
        int len = 0;
        long sumLenth = 0;
        byte buffer[] = new byte[PACKAGE_SIZE];
        // An empty file has no bytes to wait for.
        while (sumLenth < lenth && (len = is.read(buffer)) != -1) {
            fos.write(buffer,0,len);
            sendLenth = sendLenth+len;
            if(callback!=null&&tatolLenth!=0){
                callback.onProgress((sendLenth*100/tatolLenth )+"%");
            }
            sumLenth =sumLenth+len;
            // Stops at the exact length so bytes of the next package are not consumed as file
            // data.
            if(sumLenth == lenth){
                break;
            }
        }
        fos.close();
    }

    /**
     * Client side: connects, then drives the exchange by sending one request after each reply
     * until RES_FINISH arrives.
     */
    public void connect(String ip, int port){
        try {
            isSuccess = false;
            socket = new Socket(ip, port);
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            sendPackage(os, new DataPackage(DataPackage.INTENT_REQ_TOTAL, 0,
                    ""));
            int bytesum = 0;
            int byteread = 0;
            byte buffer[] = new byte[PACKAGE_SIZE];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((byteread = is.read(buffer)) != -1) {
                bytesum += byteread;
                Slog.i("客户端读取bytesum = " + bytesum);
                bos.write(buffer, 0, byteread);
                if (bytesum == PACKAGE_SIZE) {
                    Slog.i("客户端读取到2048");
                    bytesum = 0;
                    byte[] result = bos.toByteArray();
                    bos.reset();
                    String readString = new String(result, 0, returnActualLength(result), "utf-8");
                    DataPackage dataPackage = O.gson
                            .fromJson(readString, DataPackage.class);
                    Slog.i("客户端收到 dataPackage = " + dataPackage);
                    if (dataPackage.getIntent() == DataPackage.INTENT_RES_TOTAL) {
                        long tatol = dataPackage.getLenth();
                        tatolLenth = tatol;
                        if (tatol > 0) {
                            sendPackage(os, new DataPackage(DataPackage.INTENT_REQ_FILE_INFO));
                        } else {
                            if(callback!=null){
                                callback.onError(MyApplication.get().getString(R.string.datamove_hint_nofile_client));
                            }
                        }
                    } else if (dataPackage.getIntent() == DataPackage.INTENT_RES_FILE_INFO) {
                        // A path that resolves outside the box throws IOException, which ends the
                        // transfer through the catch below.
                        File file = resolveInBox(dataPackage.getPath());
                        // The request is sent before the file is created; the incoming bytes wait
                        // in the socket until receiveFile reads them.
                        sendPackage(os, new DataPackage(DataPackage.INTENT_REQ_FILE));
                        String path = file.getPath();
                        Slog.i("接收文件path = " + path);
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(path);
                        receiveFile(is, fos,dataPackage.getLenth());
                        // Asks for the next file's info only after the current file is fully
                        // written, which keeps the peers in lockstep.
                        sendPackage(os, new DataPackage(DataPackage.INTENT_REQ_FILE_INFO));
                    } else if (dataPackage.getIntent() == DataPackage.INTENT_RES_FINISH) {
                        is.close();
                        os.close();
                        socket.close();
                        callback.onFinish();
                        isSuccess = true;
                        Slog.i("客户端收到文件读写结束============end");
                        return;
                    }
                }
            }
            if(!isSuccess){
                if(callback!=null){
                    callback.onError(MyApplication.get().getString(R.string.datamove_error_disconnect));
                }
            }
        } catch (IOException e) {
            if(callback!=null){
                callback.onError(e.getMessage());
            }
            e.printStackTrace();
        }
    }


    /**
     * Serializes the package to UTF-8 JSON and copies it into a zeroed 2048-byte array, so the
     * receiver always gets a full fixed-size frame. Failures go to the callback and are not
     * thrown.
     */
    public void sendPackage(OutputStream os,DataPackage dataPackage) {
        Slog.i("sendPackage开始写:" + dataPackage.toString());
        try {
            byte[] buffer = new byte[PACKAGE_SIZE];
            byte[] tmpBuf = O.gson.toJson(dataPackage).getBytes("utf-8");
            System.arraycopy(tmpBuf, 0, buffer, 0, tmpBuf.length);
            os.write(buffer);
            os.flush();
        } catch (Exception e) {
            Slog.e("[sendPackage] e = " + e.getMessage());
            if(callback!=null){
                callback.onError(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Canonicalizes box path plus relative path and rejects any result not under the box, e.g.
     * "/../x" resolves beside the box and throws.
     */
    private static File resolveInBox(String relativePath) throws IOException {
        File base = new File(Path.getBoxPath()).getCanonicalFile();
        File target = new File(Path.getBoxPath() + relativePath).getCanonicalFile();
        // The trailing separator keeps a sibling such as /sdcard/box2 from matching the prefix
        // /sdcard/box.
        String prefix = base.getPath().endsWith(File.separator)
                ? base.getPath() : base.getPath() + File.separator;
        if (!target.getPath().startsWith(prefix)) {
            throw new IOException("Invalid file path: " + relativePath);
        }
        return target;
    }

    // Packages are zero-padded; the content ends at the first zero byte
    public static int returnActualLength(byte[] data) {
        // Returns the index of the first zero byte, or data.length if there is none, e.g. bytes
        // '{','}',0,0 give 2.
        int i = 0;
        for (i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            }
        }
        return i;
    }

    /**
     * Walks depth-first and adds only regular files, so empty directories are not transferred.
     */
    private void getAllFile(List<File> fileList,File dir){
        File[] files = dir.listFiles();
        for(File file:files){
            if(file.isDirectory()){
                getAllFile(fileList,file);
            }else {
                fileList.add(file);
            }
        }
    }

    /**
     * Each socket is handled in its own try block, so an exception on one does not stop the others
     * from being processed.
     */
    public void closeSocket() {
        tatolLenth = 0;
        sendLenth = 0;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(sSocket!=null){
            try {
                sSocket.shutdownInput();
                sSocket.shutdownOutput();
                sSocket.close();
                sSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(socket!=null){
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Receives progress as a percent string, error messages from exceptions or string resources,
     * and completion once per successful transfer.
     */
    public interface Callback {
        void onProgress(String progress);
        void onError(String error);
        void onFinish();
    }
}
