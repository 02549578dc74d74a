/*
 * Shows a full-screen camera2 preview and saves one still per shutter tap. Once the CAMERA
 * permission is present, initCamera picks the back and front camera ids and a preview size, and
 * initView waits for the TextureView's SurfaceTexture before opening the device. The device
 * callback resizes the view and builds a preview request and a session over the preview surface
 * plus a JPEG ImageReader, and the session callback starts the repeating preview. The shared
 * mPreviewRequestBuilder is reused by lockFocus for stills, whose bytes reach
 * onImageAvailableListener and are written under Path.PATH_TEM_PIC. closeCamera tears everything
 * down before a switch, when the texture goes away and on destroy.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request code matched in onRequestPermissionsResult, so only this camera request runs the
     * setup there.
     */
    private final int REQ_PERMISSION_CAMERA = 0x10;
    private TextureView textureView;
    private CameraManager cameraManager;
    private String[] cameraList;//保存着摄像头Id
    /**
     * Kept when no back camera is found; otherwise initCamera overwrites it with the last
     * back-facing id, and switchCameraId advances it through cameraList.
     */
    private String currentCameraId = "0";
    /**
     * Stays empty when no front camera exists, so the mirror step in onImageAvailable never runs.
     */
    private String front_cameraId = "";//前置摄像头
    private CameraDevice cameraDevice;//摄像头设备
    /**
     * Output sizes of the chosen camera for SurfaceTexture targets; getBestPreviewSize iterates
     * it, so it must be filled before that call.
     */
    private Size[] sizeMap = null;
    /**
     * Set by getBestPreviewSize; sizes the view, the texture buffer and the ImageReader in
     * onOpened, so it must be non-null by then.
     */
    private Size previewSize = null;
    /**
     * Shared by the session callback (AF mode, JPEG orientation) and lockFocus, so settings put
     * here apply to both the preview and stills.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession mCaptureSession;
    /**
     * Full screen size in pixels, used as the target area for both the size choice and the view
     * layout.
     */
    private int surfaceW;
    private int surfaceH;
    private ImageReader mImageReader;
    /**
     * Degrees read from SENSOR_ORIENTATION and added into the JPEG orientation in onConfigured.
     */
    private int mSensorOrientation = 0; // 摄像头方向


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_camera);

        surfaceW = DeviceUtil.getWindowWidth();
        // The status bar height is added so the preview targets the whole screen rather than only
        // the window height.
        surfaceH = DeviceUtil.getWindowHeight() + DeviceUtil.getStatusHeight(this);

        //判断权限
        if (PermissionMamager.hasPermission(Manifest.permission.CAMERA)) {
            Slog.e("有权限");
            // initCamera must run before initView: the texture listener installed there calls
            // openCamera, which needs cameraManager and currentCameraId.
            initCamera();
            initView();
        } else {
            Slog.e("没有权限-开始申请");
            // Without the permission nothing is set up here; onRequestPermissionsResult makes the
            // same two calls once it is granted.
            PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION_CAMERA);
        }
    }

    /**
     * Scans every camera id; each back-facing one overwrites currentCameraId, sizeMap, previewSize
     * and mSensorOrientation, so the last back camera in the list wins, and the last front-facing
     * one is kept as front_cameraId. An access failure is only printed, leaving the values set so
     * far.
     */
    private void initCamera() {
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            //获取摄像头
            cameraList = cameraManager.getCameraIdList();
            for (String cameraId : cameraList) {
                //获取某个摄像头的特性，支持的参数
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                //不使用前置摄像头
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    currentCameraId = cameraId;
                    //获取摄像头支持的配置属性
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        //获取摄像头支持的输出尺寸
                        sizeMap = map.getOutputSizes(SurfaceTexture.class);
                        //根据屏幕尺寸获取预览帧的最佳宽高
                        previewSize = getBestPreviewSize(0.1);
                        // Unboxed from Integer, so this assumes the key is present whenever the
                        // stream map is.
                        mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    }
                }
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    front_cameraId = cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening is asynchronous and stateCallback receives the device; a null handler delivers
     * callbacks on the calling thread's looper, here the main thread. Every path to this call
     * starts after the CAMERA permission check.
     */
    @SuppressLint("MissingPermission")
    private void openCamera() {
        //打开摄像头
        try {
            //打开摄像头做预览准备
            cameraManager.openCamera(currentCameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes session, then device, then reader, nulling each so repeated calls do nothing and
     * lockFocus returns early until a new session is configured. An exception is logged and the
     * remaining steps in the try are skipped.
     */
    private void closeCamera() {
        // 关闭摄像头与会话
        try {
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            // 关闭拍照处理器
            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (Exception e) {
            Slog.e("closeCamera异常" + e.getMessage());
        }

    }

    /**
     * Closes the current camera, moves to the next id in cameraList with wrap-around, reloads its
     * sizes and orientation, and reopens on the existing texture. Example: with ids "0","1" and
     * current "1", i becomes 2, wraps to 0, and "0" is chosen. If the current id is not in the
     * list it stays unchanged and the same camera reopens. Does nothing before initCamera has
     * filled the list.
     */
    private void switchCameraId() {
        if (cameraList == null) {
            return;
        }
        closeCamera();
        for (int i = 0; i < cameraList.length; i++) {
            if (currentCameraId.equals(cameraList[i])) {
                i++;
                if (i >= cameraList.length) {
                    i=0;
                }
                currentCameraId = cameraList[i];
                break;
            }
        }
        //获取某个摄像头的特性，支持的参数
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Unlike initCamera, any known facing is accepted here, so a front camera also gets
            // its own sizes and previewSize is recomputed for it.
            if (facing != null) {
                //获取摄像头支持的配置属性
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    //获取摄像头支持的输出尺寸
                    sizeMap = map.getOutputSizes(SurfaceTexture.class);
                    //根据屏幕尺寸获取预览帧的最佳宽高
                    previewSize = getBestPreviewSize(0.1);
                    mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        openCamera();
    }

    private void initView() {
        // Opening is deferred to onSurfaceTextureAvailable because onOpened needs the texture to
        // exist.
        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                //当SurfaceTexture可用的时候，打开相机
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The camera is closed with its texture (the screen went to the background) and
                // opened again when a new one is available; returning true lets the TextureView
                // release this one.
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }

        });
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_switch).setOnClickListener(this);
        ImageView iv_takePic = findViewById(R.id.iv_takePic);
        // The shutter button is drawn as a white filled circle.
        GradientDrawable gd_record = ImgUtil.getSolidCircle(Color.WHITE);
        iv_takePic.setImageDrawable(gd_record);
        iv_takePic.setOnClickListener(this);

    }

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            //打开摄像头,执行对预览界面的设置
            cameraDevice = camera;

            SurfaceTexture texture = textureView.getSurfaceTexture();
            // A missing texture aborts with an AssertionError instead of building a session.
            if (texture == null) {
                throw new AssertionError();
            }
            // The view is resized first; its proportions come from previewSize, which the buffer
            // then takes below.
            setTextureSize();
            Slog.e(DeviceUtil.getWindowWidth() + ",," + DeviceUtil.getWindowHeight());
            Slog.e(previewSize.getWidth() + ":::::::" + previewSize.getHeight());
            // The buffer takes the camera's landscape size, while setTextureSize has given the
            // view the matching portrait proportions.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            try {
                mPreviewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewRequestBuilder.addTarget(surface);
                //获取拍照帧
                mImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                        ImageFormat.JPEG,
                        2); //maxImages
                //设置ImageReader回调
                mImageReader.setOnImageAvailableListener(onImageAvailableListener, null);
                //建立会话
                camera.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()), captureSessionstateCallback, null);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {

        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {

        }
    };

    /**
     * Sizes the TextureView to the preview's portrait aspect, swapping the sensor's landscape
     * width and height, and fits one side to the screen. Example: preview 1920x1080 gives pW 1080,
     * pH 1920, ratio 0.5625; on a 1080x2340 screen (0.4615) the preview is relatively wider, so
     * width is 1080 and height 1080*1920/1080 = 1920. Otherwise the height takes surfaceH and the
     * width is scaled.
     */
    private void setTextureSize() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) textureView.getLayoutParams();
        int pW = previewSize.getHeight();
        int pH = previewSize.getWidth();
        double previewSca = (double) pW / pH;
        int surfaceW = this.surfaceW;
        int surfaceH = this.surfaceH;
        double textureViewSca = (double) surfaceW / surfaceH;
        if (previewSca > textureViewSca) {
            layoutParams.width = surfaceW;
            layoutParams.height = this.surfaceW * pH / pW;
        } else {
            layoutParams.height = surfaceH;
            layoutParams.width = this.surfaceH * pW / pH;
        }
        textureView.setLayoutParams(layoutParams);

        Slog.e(layoutParams.width + " :layoutParams: " + layoutParams.height);
    }

    //根据屏幕尺寸和摄像头支持的尺寸来选择相机预览尺寸，找不到时放宽比例误差重试
    // Once the ratio error passes 1 no size covers two thirds of the screen, so the largest of all
    // is taken.
    private Size getBestPreviewSize(double diff) {
        // Screen width over height, compared with each size's height over width because camera
        // sizes are landscape.
        double scRatio = (double) surfaceW / surfaceH;
        List<Size> sizeList = new ArrayList<>();
        for (Size size : sizeMap) {
            // A size must exceed two thirds of the screen on both axes. Example: on 1080x2340,
            // 1920x1080 passes (1080 > 720, 1920 > 1560); its ratio 0.5625 differs from 0.4615 by
            // about 0.101, so it fails at diff 0.1.
            if ((double) size.getHeight() > surfaceW * 2.0 / 3.0 && (double) size.getWidth() > surfaceH * 2.0 / 3.0) {
                double sizeRatio = (double) size.getHeight() / size.getWidth();
                if (Math.abs(sizeRatio - scRatio) < diff) {
                    sizeList.add(size);
                }
            }
        }
        if (sizeList.size() == 0) {
            // Each retry raises diff by half: 0.1, 0.15, 0.225, 0.34, 0.51, 0.76, 1.14; the
            // 1920x1080 example is accepted at 0.15. Collections.max throws on an empty sizeMap.
            return diff > 1 ? Collections.max(Arrays.asList(sizeMap), new CompareSizesByArea()) : getBestPreviewSize(diff + diff / 2.0);
        }
        // Among the matches the largest area wins.
        return Collections.max(sizeList, new CompareSizesByArea());
    }

    //通过比较尺寸大小来得到最大尺寸
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are computed as long so products of large sizes cannot overflow int, and
            // signum reduces the difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Stops the repeating preview and sends one capture that also targets the JPEG reader and
     * triggers autofocus, then takes the reader target and AF trigger off the shared builder and
     * starts the preview again. Before the session is configured a tap does nothing.
     */
    private void lockFocus() {
        if (mCaptureSession == null) {
            return;
        }
        try {
            // 停止预览的重复请求
            mCaptureSession.stopRepeating();
            // 创建捕获请求
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
            // 触发自动对焦
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);

            // build() captures the builder's current targets and settings, so removing the reader
            // target afterwards does not change the capture already submitted; no result callback
            // is attached.
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, null);
            // 恢复预览
            mPreviewRequestBuilder.removeTarget(mImageReader.getSurface());
            // Resetting the trigger to IDLE keeps the repeating preview from sending an AF start
            // on every frame.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private CameraCaptureSession.StateCallback captureSessionstateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
            // If the camera was closed before the session finished configuring, the session is
            // neither kept nor started.
            if (null == cameraDevice) {
                return;
            }
            mCaptureSession = cameraCaptureSession;
            try {
                // 设置连续自动对焦
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                // 设置Preview 请求
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // 摄像头角度加上手机本身旋转角度
                int jpegOrientation = (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
                mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
                // 最后开始一直预览请求
                CaptureRequest captureRequest = mPreviewRequestBuilder.build();
                // The repeating preview targets only the texture surface, so frames reach the
                // ImageReader only through lockFocus's single capture.
                mCaptureSession.setRepeatingRequest(captureRequest, null, null);
            } catch (Exception e) {
                // A failure is only printed, leaving no preview running while mCaptureSession is
                // already set.
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
            Slog.e("configureFailed");
        }
    };
    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Slog.e("OnImageAvailableListener-onImageAvailable");
            // acquireLatestImage drops older queued images and returns null when none is ready.
            Image image = reader.acquireLatestImage();
            if (image != null) {
                // A JPEG image has one plane holding the compressed bytes; the buffer is copied
                // out whole and the image closed before decoding so its reader slot is freed.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.capacity()];
                Slog.e("data-size=" + data.length);
                buffer.get(data);
                image.close();
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                // Stills from the front camera are flipped horizontally before saving.
                if (currentCameraId.equals(front_cameraId)) {
                    //前置摄像头需要左右镜像翻转
                    Matrix mirror = new Matrix();
                    mirror.postScale(-1,1);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mirror, true);
                }

                Slog.e("保存图片bmp = " + bmp);
                File dir = new File(Path.PATH_TEM_PIC);
                // The directory is created on the first save.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Named by the current time in milliseconds and written by FileUtil as JPEG at
                // quality 100.
                File saveFile = new File(dir, System.currentTimeMillis() + ".png");
                FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG,100,bmp,saveFile.getPath());
            }
        }
    };
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
        if (v.getId() == R.id.iv_switch) {
            switchCameraId();
        }
        if (v.getId() == R.id.iv_takePic) {
            lockFocus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // closeCamera does nothing for parts already released by onSurfaceTextureDestroyed.
        closeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSION_CAMERA) {
            if (PermissionMamager.hasPermission(Manifest.permission.CAMERA)) {
                // Runs the same setup as onCreate once granted; a denial leaves the screen without
                // a camera and without click handlers.
                initCamera();
                initView();
            }
        }
    }

    /**
     * Maps display rotation to the degree offset added into the JPEG orientation in onConfigured.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
}
