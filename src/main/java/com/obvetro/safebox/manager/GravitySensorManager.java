/*
 * Listens to the accelerometer and calls the application's exitApp on a shake or a flip to face
 * down, each only when its preference switch is on. start must run before stop, because stop uses
 * the SensorManager that start looks up. Each sensor event feeds two independent checks that keep
 * their own last readings and timestamps.
 */
package com.obvetro.safebox.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.utils.SPUtils;

public class GravitySensorManager implements SensorEventListener {
    public static GravitySensorManager instance;

    private SensorManager sensorManager;
    private Sensor sensor;

    // 要检测的最小x+y+z速度
    private static final int SPEED_SHRESHOLD = 1200;
    // 两次检测间隔50ms
    private static final int UPTATE_INTERVAL_TIME = 50;
    // 上次数据更新的时间
    private long lastUpdateTime;
    // 上次检测数据
    private float lastX;
    private float lastY;
    private float lastZ;

    // 上次检测数据
    private float lastOverturnZ;

    private long lastOverturnTime;

    private Context context;

    /**
     * Lazily creates one shared instance without synchronization, keeping the context passed on
     * the first call.
     */
    public static GravitySensorManager get(Context context) {
        if (instance == null) {
            instance = new GravitySensorManager(context);
        }
        return instance;
    }

    private GravitySensorManager(Context context) {
        this.context = context;

    }

    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // Without an accelerometer nothing is registered and no events arrive.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        long currentUpdateTime = System.currentTimeMillis();
        long overturnInterval = currentUpdateTime - lastOverturnTime;
        // The flip check runs at most once per 300 ms. A z reading that goes from positive to
        // below -2 with a change over 8, such as 9.8 to -9.5, counts as the screen turning face
        // down.
        if (overturnInterval >= 300) {
            lastOverturnTime = currentUpdateTime;
            float delta = z - lastOverturnZ;
            if (z < -2 && lastOverturnZ > 0 && Math.abs(delta) > 8) {
                boolean open = (Boolean) SPUtils.get(C.SP.OPEN_OVERTURN_EXIT, false);
                if (open) {
                    MyApplication.get().exitApp();
                }
            }
            lastOverturnZ = z;
        }


        // On the first event lastUpdateTime is 0, so the interval is huge and the computed speed
        // is near zero.
        long timeInterval = currentUpdateTime - lastUpdateTime;
        // Shake samples are taken at least 50 ms apart; faster events only feed the flip check
        // above.
        if (timeInterval < UPTATE_INTERVAL_TIME) {
            return;
        }

        lastUpdateTime = currentUpdateTime;

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // Gives the change in acceleration per millisecond, scaled by 10000. For example, a change
        // of 6 across 50 ms gives 6 / 50 × 10000 = 1200, exactly the threshold.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;



        if (speed >= SPEED_SHRESHOLD) {
            boolean open = (Boolean) SPUtils.get(C.SP.OPEN_SHAKE_EXIT, false);
            if (open) {
                MyApplication.get().exitApp();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
