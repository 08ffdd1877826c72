package com.minevia.journeyplanner.view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.minevia.journeyplanner.services.HardwareConnectorService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does Android's part for MineVia under Robolectric: gives the phone its compass sensors and
 * Bluetooth LE, binds the hardware
 * connector service when the app asks for it, starts the activity as the launcher does, runs the main looper, and at the end
 * stops the activity.
 */
public final class MineViaHost {
    private MineViaHost() {
    }

    public static ActivityController<MineVia> start() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HardwareConnectorService service = Robolectric.setupService(HardwareConnectorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HardwareConnectorService.class), service.onBind(null));
        return Robolectric.buildActivity(MineVia.class).setup();
    }

    /** Runs the main looper, its clock keeping pace with real time, until condition holds; false when it does not within timeoutMs. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void stop(ActivityController<MineVia> controller) {
        controller.pause().stop().destroy();
    }
}
