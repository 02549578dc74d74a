/*
 * Unlocks the app by checking either a four-digit text password typed on a keypad grid or a drawn
 * pattern against PasswordManager, returning RESULT_OK and finishing on a match. When camera
 * permission, VIP status and the alarm setting all hold, it also picks the front camera and a
 * preview size, then runs a repeating preview into a TextureView. On each wrong entry lockFocus
 * fires a single capture, and the image listener mirrors that JPEG and saves it to the alarm
 * directory, named after the wrong input. The calls must run in order: initCamera fills
 * previewSize, the surface listener set in init opens the camera, onOpened builds the session, and
 * onConfigured sets mCaptureSession, which lockFocus needs. A forgotten password goes through
 * question verification and then a text-password reset, chained through onActivityResult.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.obj.CommonBean;
import com.obvetro.safebox.ui.gesturelock.ScreenLockView;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * 解锁页面
 */
public class UnlockActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only PasswordManager.TYPE_TEXT selects the keypad; any other value read in onCreate shows
     * the pattern view.
     */
    private int pswType = 0;
    /**
     * Request codes for the two screens in the forgot-password chain, so onActivityResult can tell
     * their results apart.
     */
    private static final int REQ_VERIFY_QUESTION = 16;
    private static final int REQ_RESET_TEXT_PSW = 17;
    private ConstraintLayout ctl_textPsw;
    private TextView tv_psw_input;//输入的密码
    /**
     * Built by the digit keys and capped at four characters; cleared after a wrong confirm or a
     * long press on delete.
     */
    private String password = "";//当前输入的密码

    private ConstraintLayout ctl_designPsw;
    private TextView tv_designHint;
    private ScreenLockView screenLockView;

    /**
     * Twelve keys in grid order. The adapter treats position 9 as delete and 11 as confirm, so the
     * shuffle in initKeyPad keeps those two indices fixed.
     */
    List<CommonBean> commonBeanList = new ArrayList<>();
    /**
     * Set by lockFocus just before a capture and read by the image listener to name the saved
     * photo.
     */
    private String tempWrongPsw = "";//输入错误的密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_unlock);
        // With no password set it opens setup and returns before any camera or view work is done.
        if (!PasswordManager.get().isSettedPsw()) {//未设置密码，则跳转到设置密码页面
            API.startActivity(this, TextPswSettingActivity.class);
            finish();
            return;
        }

        // If any condition fails, previewSize and mCaptureSession stay null, so lockFocus later
        // returns without taking a photo. initCamera must come before init because the surface
        // callback opens the camera using previewSize.
        if (PermissionMamager.hasPermission(Manifest.permission.CAMERA) && UserManager.isVip() && UserSetting.isOpenAlarm()) {
            initCamera();
            init();
        }

        pswType = PasswordManager.get().getCurrentPswType();
        findView();
        if (pswType == PasswordManager.TYPE_TEXT) {//文本密码解锁
            ctl_textPsw.setVisibility(View.VISIBLE);
            ctl_designPsw.setVisibility(View.GONE);
            // The key list is filled before initView attaches the adapter, so the first layout
            // already shows all twelve keys.
            initKeyPad();
            initView();
        } else {//图案密码解锁
            ctl_textPsw.setVisibility(View.GONE);
            ctl_designPsw.setVisibility(View.VISIBLE);
            tv_designHint.setText(R.string.designpsw_hint);
            screenLockView.setOnScreenLockListener(new ScreenLockView.OnScreenLockListener() {
                @Override
                public void onPressed() {

                }

                @Override
                public void getStringPassword(String designPassword) {
                    // An empty pattern is ignored silently, with no error shown.
                    if (designPassword.length() < 1) {
                        return;
                    }
                    // Patterns of one to three points show an error and are never compared, so
                    // they never trigger a photo.
                    if (designPassword.length() < 4) {
                        tv_designHint.setText(R.string.designpsw_error_lessthan4);
                        screenLockView.onError();
                        return;
                    }

                    if (designPassword.equals(PasswordManager.get().getDesignPsw())) {//密码正确
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {//密码错误
                        tv_designHint.setText(R.string.wrong_password);
                        screenLockView.onError();
                        // The drawn string goes to lockFocus, which stores it for the photo's file
                        // name.
                        lockFocus(designPassword);
                    }
                }
            });
        }
        findViewById(R.id.iv_wenhao).setOnClickListener(this);

        // Temp files are only cleared with storage permission, and the work runs on the pool
        // thread, off the UI thread.
        if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ThreadPoolOperator.get().excute(new Runnable() {
                @Override
                public void run() {
                    //删除缓存的解码后文件
                    FileUtil.clearTempFiles();
                }
            });
        }
    }

    /**
     * Opening the camera waits for onSurfaceTextureAvailable because onOpened needs
     * textureView.getSurfaceTexture() to be non-null. Returning false from
     * onSurfaceTextureDestroyed tells TextureView not to release the SurfaceTexture itself.
     */
    private void init() {
        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    private void findView() {
        ctl_textPsw = findViewById(R.id.ctl_textPsw);
        ctl_designPsw = findViewById(R.id.ctl_designPsw);

        tv_designHint = findViewById(R.id.tv_designHint);
        screenLockView = findViewById(R.id.screenLockView);
    }

    /**
     * 初始化文本密码的键盘，开启随机键盘时打乱数字位置
     */
    private void initKeyPad() {
        // The default layout is rows 1-2-3, 4-5-6 and 7-8-9, then delete, 0, confirm. Type 1 marks
        // a digit shown as text, type 0 a key shown as an icon.
        commonBeanList.add(new CommonBean(0, "1", 1));
        commonBeanList.add(new CommonBean(0, "2", 1));
        commonBeanList.add(new CommonBean(0, "3", 1));
        commonBeanList.add(new CommonBean(0, "4", 1));
        commonBeanList.add(new CommonBean(0, "5", 1));
        commonBeanList.add(new CommonBean(0, "6", 1));
        commonBeanList.add(new CommonBean(0, "7", 1));
        commonBeanList.add(new CommonBean(0, "8", 1));
        commonBeanList.add(new CommonBean(0, "9", 1));
        commonBeanList.add(new CommonBean(R.mipmap.icon_keyboard_delete, "", 0));
        commonBeanList.add(new CommonBean(0, "0", 1));
        commonBeanList.add(new CommonBean(R.mipmap.icon_box_checked, "", 0));
        // Each index other than 9 and 11 is swapped with a random index. A draw of 9 is redrawn
        // from 0 to 7 and a draw of 11 becomes 10, so delete and confirm never move. Example: at i
        // = 0 a draw of 11 swaps "1" with the "0" key at index 10.
        if (UserSetting.isOpenRandomPsw()) {
            Random random = new Random();
            for (int i = 0; i < commonBeanList.size(); i++) {//随机交换按键
                if (i == 9 || i == 11) {//删除  确定  位置不变
                    continue;
                }
                int random_index = random.nextInt(commonBeanList.size());
                if (random_index == 9) {
                    random_index = random.nextInt(8);
                }
                if (random_index == 11) {
                    random_index = 10;
                }
                CommonBean temp = commonBeanList.get(random_index);
                commonBeanList.set(random_index, commonBeanList.get(i));
                commonBeanList.set(i, temp);

            }
        }
    }

    /**
     * A three-column grid lays the twelve keys out in four rows.
     */
    private void initView() {
        tv_psw_input = findViewById(R.id.tv_psw_input);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        Adapter adapter = new Adapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_wenhao://忘记密码
                PswQuestionActivity.start(this, PswQuestionActivity.TYPE_VERIFY, REQ_VERIFY_QUESTION);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A passed security question leads straight to setting a new text password.
        if (requestCode == REQ_VERIFY_QUESTION && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(this, TextPswSettingActivity.class), REQ_RESET_TEXT_PSW);
        }
        // A successful reset closes the unlock screen.
        if (requestCode == REQ_RESET_TEXT_PSW && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    //跳转到当前页面
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UnlockActivity.class);
        activity.startActivity(intent);
    }

    /**
     * After the normal back handling it asks MyApplication to exit the whole app.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MyApplication.get().exitApp();
    }

    @Override
    public boolean checkClip() {
        return false;
    }

    /**
     * Binds keys by position, so click handling depends on positions 9 and 11 being delete and
     * confirm.
     */
    public class Adapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_pswkey, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            CommonBean commonBean = commonBeanList.get(position);
            // Type 1 keys show their text; every other key shows its icon resource.
            if (commonBean.type == 1) {
                holder.tv.setVisibility(View.VISIBLE);
                holder.iv.setVisibility(View.GONE);
                holder.tv.setText(commonBean.text);
            } else {
                holder.tv.setVisibility(View.GONE);
                holder.iv.setVisibility(View.VISIBLE);
                holder.iv.setImageResource(commonBean.picRes);
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 9) {//点击删除
                        if (password.length() > 0) {
                            password = password.substring(0, password.length() - 1);
                            tv_psw_input.setText(password);
                        }
                    } else if (position == 11) {//点击确定
                        // Confirm needs exactly four characters. For example, "123" only shows a
                        // toast and is not checked against the stored password.
                        if (TextUtils.isEmpty(password) || password.length() != 4) {
                            ToastUtils.showToast(getString(R.string.textpsw_error_lessthan4));
                            return;
                        }
                        if (password.equals(PasswordManager.get().getTextPsw())) {//密码正确
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {//密码错误
                            // lockFocus receives the wrong password before it is cleared, because
                            // the photo name is built from it.
                            lockFocus(password);
                            password = "";
                            tv_psw_input.setText(password);
                        }
                    } else {//点击数字
                        // Digits past the fourth are ignored. The appended digit is read from the
                        // bound TextView, so a shuffled key adds the digit it displays.
                        if (password.length() < 4) {
                            String text = holder.tv.getText().toString();
                            password += text;
                            tv_psw_input.setText(password);
                        }
                    }
                }
            });
            // Long press on delete clears the whole input. Returning false leaves the event
            // unconsumed, so the ordinary click can also run, but it finds the input already
            // empty.
            if (position == 9) {
                holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (position == 9) {//长按删除
                            password = "";
                            tv_psw_input.setText(password);
                        }
                        return false;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return commonBeanList.size();
        }
    }

    public class Holder extends RecyclerView.ViewHolder {
        private View view;
        private TextView tv;
        private ImageView iv;

        public Holder(View itemView) {
            super(itemView);
            view = itemView;
            tv = itemView.findViewById(R.id.tv);
            iv = itemView.findViewById(R.id.iv);
        }
    }

    /**
     * Replaced in initCamera by the id of the last front-facing camera found.
     */
    private String currentCameraId = "0";

    private TextureView textureView;

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;

    private CameraCaptureSession mCaptureSession;

    private CaptureRequest.Builder mPreviewRequestBuilder;

    /**
     * Maps display rotation to a degree value used in the JPEG orientation formula in
     * onConfigured.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Holds up to two JPEG images at preview size. Its surface is part of the session and is added
     * as a target by lockFocus.
     */
    private ImageReader mImageReader;

    private String[] cameraList;

    /**
     * SurfaceTexture output sizes of the chosen front camera, searched by getBestPreviewSize.
     */
    private Size[] sizeMap = null;
    private Size previewSize = null;
    private int mSensorOrientation = 0;

    /**
     * Screen width and screen height plus status bar height, used for the size and aspect filter
     * when choosing a preview size.
     */
    private int surfaceW;
    private int surfaceH;

    /**
     * Checks every camera id. Each front-facing one overwrites currentCameraId, previewSize and
     * mSensorOrientation, so the last one wins. With no front camera, previewSize stays null and
     * openCamera does nothing.
     */
    private void initCamera() {
        surfaceW = DeviceUtil.getWindowWidth();
        surfaceH = DeviceUtil.getWindowHeight() + DeviceUtil.getStatusHeight(this);
        /**
         * 获取CameraManager camera的管理者 负责管理所有摄像头的状态
         */
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraList = cameraManager.getCameraIdList();
            for (String id : cameraList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                //默认打开前置摄像头
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {

                    currentCameraId = id;

                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        sizeMap = map.getOutputSizes(SurfaceTexture.class);
                        previewSize = getBestPreviewSize(0.1);
                        mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * 打开摄像头
     */
    private void openCamera() {
        // Without a front lens (or its sizes) there is no preview size: no intruder photo is taken.
        if (previewSize == null) {
            return;
        }
        try {
            /**
             * 参数1：该摄像头的 对应id
             * 参数2：相机创建状态回调
             * 参数3：线程间的通信 如果为null就是主线程
             */
            cameraManager.openCamera(currentCameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the opened device, sizes the preview buffer, creates the JPEG reader and asks for a
     * session holding both surfaces.
     */
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            /**
             * 创建一个session对话了，但是要获取 预览屏幕的尺寸（需要注意的是 camera预览尺寸和实际camera的尺寸不一致）
             * 所以 一般需要你写一个算法来最佳获取camera的尺寸，防止预览的照片有方向不对称的问题，当然也可以写死
             *
             */
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // Should not be null here, because the camera is only opened from
            // onSurfaceTextureAvailable.
            if (surfaceTexture == null) {
                throw new AssertionError();
            }
            //设置摄像头的尺寸
            Slog.e(DeviceUtil.getWindowWidth() + ",," + DeviceUtil.getWindowHeight());
            Slog.e(previewSize.getWidth() + ":::::::" + previewSize.getHeight());
            // Sets the preview buffer to previewSize so frames arrive at the chosen size rather
            // than the view's size.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            Surface previewSurface = new Surface(surfaceTexture);
            try {
                mPreviewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewRequestBuilder.addTarget(previewSurface);

                // The reader has the same size as the preview, so a still capture matches the
                // chosen preview size.
                mImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.JPEG, 2);
                mImageReader.setOnImageAvailableListener(onImageAvailableListener, null);
                /**
                 * 参数1：需要传递数据的surface
                 * 参数2：状态回调
                 * 参数3：isHandler 如果是null代表当前线程（但必须要looper） 比如开启子线程 实现Handler 来new
                 *
                 * 这边要注意哦，为啥要传数组呢，因为我们既要预览摄像头，又要能够拍照，所以传递两个surface对象
                 */
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), captureSessionstateCallback, null);


            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDisconnected(CameraDevice camera) {

        }


        @Override
        public void onError(CameraDevice camera, int error) {

        }
    };

    /**
     * Starts the preview once the session exists. It returns early when cameraDevice is null,
     * because mPreviewRequestBuilder is only built after the device opens.
     */
    private CameraCaptureSession.StateCallback captureSessionstateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (cameraDevice == null) {
                return;
            }
            //保存返回的 session
            mCaptureSession = session;
            try {

                //设置持续自动对焦
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // Example: at ROTATION_0 the table gives 90, and with a sensor orientation of 270
                // the result is (90 + 270 + 270) % 360 = 270. With a sensor orientation of 90 it
                // is (90 + 90 + 270) % 360 = 90.
                int jpegOrientation = (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
                mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
                //请求拿到相机捕获的数据
                CaptureRequest mPreviewRequest = mPreviewRequestBuilder.build();
                //给相机源设置 捕获请求 真正执行 其实这边就是拿到摄像头的数据
                session.setRepeatingRequest(mPreviewRequest, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // On failure mCaptureSession stays null, so lockFocus returns and no photo is taken.
            Slog.e("configureFailed");
        }
    };

    /**
     * 获取一个 最合适的 size （因为要考虑方向不对称的问题）
     *
     * @return
     */
    private Size getBestPreviewSize(double diff) {
        Slog.e("getBestPreviewSizegetBestPreviewSize");
        double scRatio = 1.0 * surfaceW / surfaceH;
        List<Size> sizeList = new ArrayList<>();
        for (Size size : sizeMap) {
            if (size.getHeight() > 2.0 * surfaceW / 3
                    && size.getWidth() > 2.0 * surfaceH / 3) {
                double sizeRatio = 1.0 * size.getHeight() / size.getWidth();
                if (Math.abs(sizeRatio - scRatio) < diff) {
                    sizeList.add(size);
                }
            }
        }
        if (sizeList.size() == 0) {
            // Each retry widens the tolerance by half, so 0.1 becomes 0.15 and then 0.225. On a
            // 1080x2340 screen (ratio about 0.4615), a 1920x1080 size (ratio 0.5625) is off by
            // about 0.101. It is rejected at 0.1 and accepted at 0.15. Once the tolerance passes 1
            // no size covers two thirds of the screen, so the largest of all is taken.
            return diff > 1 ? Collections.max(Arrays.asList(sizeMap), new CompareSizesByArea()) : getBestPreviewSize(diff + diff / 2);
        }

        // Among the candidates the largest area wins, which gives the highest resolution that fits
        // the tolerance.
        return Collections.max(sizeList, new CompareSizesByArea());
    }

    /**
     * 自定义比较器（比较size宽*高 大小）
     */
    static class CompareSizesByArea implements Comparator<Size> {

        /**
         * The products are formed as long values so that large sizes cannot overflow an int, and
         * signum reduces the difference to -1, 0 or 1.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Runs on the main thread because the listener was registered with a null handler.
     * acquireLatestImage discards older queued images and returns null when none is ready.
     */
    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Slog.e("OnImageAvailableListener-onImageAvailable");
            /**
             * 拿到拍照照片数据
             */
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            // For JPEG images, plane 0 holds the compressed bytes. They are copied before close()
            // because the buffer is no longer usable after the image is closed.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();

            byte[] bytes = new byte[buffer.capacity()];
            Slog.e("data-size=" + bytes.length);

            buffer.get(bytes);
            image.close();
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
            //翻转
            Matrix matrix = new Matrix();
            // Scaling x by -1 mirrors the decoded photo left to right before it is saved.
            matrix.postScale(-1, 1);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            //保存图片到指定目录
            String wrongName = tempWrongPsw + "-" + System.currentTimeMillis() + ".png";
            File photoFile = new File(FileUtil.getAlarmDir(), wrongName);
            FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 100, bmp, photoFile.getPath());

        }
    };

    /**
     * 聚焦操作
     */
    private void lockFocus(String wrongPassword) {
        if (!UserManager.isVip()) {
            return;
        }
        if (!UserSetting.isOpenAlarm()) {
            return;
        }
        //摄像头未打开时无法拍照
        if (mCaptureSession == null) {
            return;
        }
        tempWrongPsw = wrongPassword;
        try {
            mCaptureSession.stopRepeating();
            //捕获静态画面
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {

            e.printStackTrace();
        }
    }

    /**
     * Releases the camera along with the activity, so the device is not left held after the screen
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCamera();
    }

    /**
     * 关闭摄像头
     */
    private void closeCamera() {
        try {
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }

            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (Exception e) {
            Slog.e("closeCamera异常" + e.getMessage());
        }
    }

}
