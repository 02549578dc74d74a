/*
 * Opens the back camera, previews it in a TextureView and scans frames for a QR code describing a
 * device on the network. Control runs from the texture becoming available to openCamera, then
 * onOpened (which sizes the view and builds a request aimed at the texture and a JPEG
 * ImageReader), then onConfigured, which starts the repeating request. Each frame reaches
 * onImageAvailable, which passes at most one at a time to a pool task. A decoded code with the
 * "safebox" flag and a valid IPv4 address starts DataMovingActivity as a client with that IP and
 * port.
 */
package com.obvetro.safebox.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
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
import android.text.TextUtils;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonSyntaxException;
import com.obvetro.safebox.R;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.obj.DeviceNetInfo;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.QRUtils;
import com.obvetro.safebox.utils.Slog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Maps display rotation to a degree offset that onConfigured adds into the JPEG orientation.
     */
    private final static SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private TextureView textureView;
    /**
     * Id of the camera to open; initCamera overwrites it with a back-facing camera's id, and it
     * stays "0" when none is found.
     */
    private String currentCameraId = "0";
    private CameraManager cameraManager;
    private Size[] sizeMap = null;
    private Size previewSize = null;
    private String[] cameraList;
    private int mSensorOrientation = 0;
    /**
     * Window width, and window height plus status bar height, in pixels; they drive both the
     * preview size choice and the view sizing.
     */
    private int surfaceW;
    private int surfaceH;
    private CameraDevice cameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scan);

        // These are set before initCamera because getBestPreviewSize compares candidate sizes
        // against them.
        surfaceW = DeviceUtil.getWindowWidth();
        surfaceH = DeviceUtil.getWindowHeight() + DeviceUtil.getStatusHeight(this);
        initCamera();
        initView();
    }

    private void initCamera() {
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraList = cameraManager.getCameraIdList();
            // Each back-facing camera overwrites the id, and when it has a stream map also the
            // sizes and sensor orientation, so the last one listed wins.
            for (String id : cameraList) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    currentCameraId = id;
                    StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        // Sizes offered for SurfaceTexture output; getBestPreviewSize picks from
                        // them starting with a 0.1 ratio tolerance.
                        sizeMap = map.getOutputSizes(SurfaceTexture.class);
                        previewSize = getBestPreviewSize(0.1);
                        mSensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {
        try {
            // With a null handler the state callbacks arrive on the current thread's looper.
            cameraManager.openCamera(currentCameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        try {
            // Session, then device, then reader are closed and nulled; a null device makes a late
            // onConfigured return without using its session.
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

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

            // openCamera is only called from onSurfaceTextureAvailable, so the texture is expected
            // to exist here.
            if (surfaceTexture == null) throw new AssertionError();

            setTextureSize();
            // Camera frames take the chosen preview size, and setTextureSize has just reshaped the
            // view to that size's aspect ratio.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);

            try {
                mPreviewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewRequestBuilder.addTarget(previewSurface);
                // Same size in JPEG with at most 2 images held; since its surface is also a target
                // of the preview request, every repeating frame reaches onImageAvailable too.
                mImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.JPEG, 2);
                mImageReader.setOnImageAvailableListener(onImageAvailableListener, null);
                mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
                camera.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()),
                        captureSessionstateCallback, null);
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

    private CameraCaptureSession.StateCallback captureSessionstateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The camera may have been closed before the session finished configuring; the session
            // is then left unused.
            if (null == cameraDevice) {
                return;
            }
            mCaptureSession = session;
            try {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // With the display at ROTATION_0 (offset 90) and a sensor orientation of 90, (90 +
                // 90 + 270) % 360 = 90.
                int rotationInt = (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
                mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, rotationInt);
                CaptureRequest previewRequest = mPreviewRequestBuilder.build();
                mCaptureSession.setRepeatingRequest(previewRequest, null, null);//根据请求获取图像
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            finish();
        }
    };
    /**
     * Set once a matching code is found so later frames are ignored while the next screen starts.
     */
    private boolean closeScan = false;

    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        // done is true while no scan task runs; only then is a frame copied, so frames arriving
        // during a decode are dropped. data holds the copied bytes the task reads.
        private boolean done = true;
        private byte[] data;
        private Runnable scanTask = new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    // Plane 0 of a JPEG image holds the compressed picture, so the copied bytes
                    // decode straight into a bitmap; a frame that fails to decode or holds no code
                    // is skipped.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                    if (bitmap != null) {
                        String string = QRUtils.decode(bitmap);
                        if (!TextUtils.isEmpty(string)) {
                            // A foreign code (no JSON object, no flag or no IP) counts as not matching.
                            DeviceNetInfo deviceNetInfo = null;
                            try {
                                deviceNetInfo = O.gson.fromJson(string, DeviceNetInfo.class);
                            } catch (JsonSyntaxException e) {
                                Slog.e("解析二维码失败 " + string);
                            }
                            if (deviceNetInfo != null && "safebox".equals(deviceNetInfo.getFlag())
                                    && isCorrectIp(deviceNetInfo.getIp())) {
                                //如果解析符合规范，开启对应的
                                closeScan = true;
                                Intent intent = new Intent(ScanActivity.this, DataMovingActivity.class);
                                intent.putExtra("extra_isclient", true);
                                intent.putExtra("extra_ip", deviceNetInfo.getIp());
                                intent.putExtra("extra_port", deviceNetInfo.getPort());
                                API.startActivity(ScanActivity.this, intent);
                                finish();
                            }
                        }
                    }
                }
                // Reset on every path so the next frame can be scanned.
                done = true;
            }
        };

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (closeScan)
                return;
            // Takes the newest frame and discards older ones; there is none when an earlier call
            // already took it. The image is closed on every path to free one of the reader's 2 slots.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (done) {
                done = false;
                ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                // The whole buffer capacity is copied into a fresh array, which the task reads
                // after the image is closed.
                data = new byte[byteBuffer.capacity()];
                byteBuffer.get(data);
                ThreadPoolOperator.get().excute(scanTask);
            }
            image.close();
        }
    };

    private void initView() {
        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The camera opens only once the texture exists, which onOpened relies on.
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
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    public boolean isCorrectIp(String ipString) {
        String ipRegex = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
        if (ipString != null && ipString.matches(ipRegex)) {
            String[] ipArray = ipString.split("\\.");
            for (int i = 0; i < ipArray.length; i++) {
                int number = Integer.parseInt(ipArray[i]);
                if (number < 0 || number > 255) {
                    return false;
                }
            }
            return true;
        }
        return false;

    }

    private void setTextureSize() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textureView.getLayoutParams();
        // Preview sizes are compared with width and height swapped against the surface. For a
        // 1920x1080 preview (0.5625) on a 1080x2340 surface (0.4615) the preview is relatively
        // wider, so the view becomes 1080 wide and 1080 * 1920 / 1080 = 1920 high, keeping the
        // preview's ratio.
        int pW = previewSize.getHeight();
        int pH = previewSize.getWidth();
        double previewSca = pW / (double) pH;
        double textureViewSca = surfaceW / (double) surfaceH;
        if (previewSca > textureViewSca) {
            params.width = surfaceW;
            params.height = surfaceW * pH / pW;
        } else {
            params.height = surfaceH;
            params.width = surfaceH * pW / pH;
        }
        textureView.setLayoutParams(params);
    }

    /**
     * Keeps sizes whose height exceeds 2/3 of the surface width and whose width exceeds 2/3 of the
     * surface height, and whose swapped ratio is within diff of the screen ratio. The largest by
     * area wins. Once diff passes 1 (no ratio is off by as much), no size is that large, and the
     * largest of all is taken.
     */
    private Size getBestPreviewSize(double diff) {
        double scRatio = surfaceW / (double) surfaceH;
        List<Size> sizeList = new ArrayList<Size>();
        for (Size size : sizeMap) {
            // On a 1080x2340 surface (ratio 0.4615), 1920x1080 passes the 720 and 1560 floors with
            // swapped ratio 0.5625; off by 0.101, it misses at 0.1 but fits at 0.15.
            if (size.getHeight() > surfaceW * 2.0 / 3.0 && size.getWidth() > surfaceH * 2.0 / 3.0) {
                double sizeRatio = size.getHeight() / (double) size.getWidth();
                if (Math.abs(sizeRatio - scRatio) < diff) {
                    sizeList.add(size);
                }
            }
        }
        if (sizeList.size() == 0)
            return diff > 1 ? Collections.max(Arrays.asList(sizeMap), new CompareSizesByArea()) : getBestPreviewSize(diff + diff / 2.0);
        return Collections.max(sizeList, new CompareSizesByArea());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the session, camera and reader opened through the callbacks.
        closeCamera();
    }

    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are multiplied as long so large sizes cannot overflow int, and signum turns
            // the difference back into a comparison result.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
