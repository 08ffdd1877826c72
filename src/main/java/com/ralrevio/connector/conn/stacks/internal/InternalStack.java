/*
 * Scans the device's SensorManager for pressure, temperature, ambient-temperature and
 * accelerometer sensors and reports each one found to the observer. refreshDiscoveryState is the
 * entry point: when INTERNAL is wanted it runs startSensorDiscovery and stores the returned code,
 * and otherwise it calls stopSensorDiscovery. The discoveredParams set and the discovering flag
 * are the shared state. getHardwareState, isEnabled and getDiscoveredConnectionParams all read
 * that set, so before the first INTERNAL refresh, or after a stop, the stack reports
 * HARDWARE_NOT_SUPPORTED even on a device that has these sensors.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Discovers the device's built-in sensors: barometer, temperature, ambient temperature and accelerometer.
 */
public class InternalStack extends Stack {

    @NonNull
    private static final Logger logger = new Logger("InternalStack");

    /**
     * Set only by a scan that found at least one sensor and cleared by stopSensorDiscovery; while
     * set, further starts are refused rather than rescanning.
     */
    private boolean discovering;

    /**
     * Emptied at the start of each scan and on stop, then filled with one params per sensor found;
     * whether it is empty alone decides the hardware state.
     */
    @NonNull
    private final Set<ConnectionParams> discoveredParams = new HashSet<>();

    /**
     * Observer callbacks go through this handler instead of being made inline from the scan.
     */
    @NonNull
    private final Handler handler = Handler.main("InternalStack");

    public InternalStack(@NonNull Context context, @NonNull Observer observer) {
        super(context, observer);
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
        // Adds to the caller's set rather than replacing it, so the set may already hold params
        // from other stacks.
        cps.addAll(discoveredParams);
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Example: a device with only an accelerometer ends a scan with one params, giving
        // HARDWARE_READY; with no scan yet the set is empty, giving HARDWARE_NOT_SUPPORTED.
        if (discoveredParams.isEmpty()) {
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        } else {
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
        }
    }

    @NonNull
    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.INTERNAL;
    }

    @Override
    public boolean isDiscovering() {
        return discovering;
    }

    @Override
    public boolean isEnabled() {
        return getHardwareState().ready();
    }

    /**
     * Returns SUCCESS when at least one sensor was found, HARDWARE_NOT_SUPPORTED when none was
     * (including when SENSOR_SERVICE is unavailable), and DISCOVERY_ALREADY_IN_PROGRESS while an
     * earlier scan is active. Only the success path sets discovering, so a failed scan is retried
     * on the next INTERNAL refresh.
     */
    @NonNull
    private DiscoveryResult.DiscoveryResultCode startSensorDiscovery() {
        DiscoveryResult.DiscoveryResultCode rv = DiscoveryResult.DiscoveryResultCode.SUCCESS;

        if (!discovering) {
            // Clearing first drops params from an earlier scan, so a sensor that is no longer
            // reported does not linger.
            discoveredParams.clear();
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                // Each sensor type is probed on its own; a missing one is only logged and does not
                // stop the rest of the scan.
                Sensor baro = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (baro != null) {
                    logger.i("startDiscovery BAROM name=", baro.getName());
                    logger.i("startDiscovery BAROM vendor=", baro.getVendor());
                    logger.i("startDiscovery BAROM version=", baro.getVersion());
                    logger.i("startDiscovery BAROM reporting=", sensorReportingMode(baro));

                    BaromConnectionParams connectionParams = new BaromConnectionParams(SensorManager.SENSOR_DELAY_NORMAL);
                    discoveredParams.add(connectionParams);
                } else {
                    logger.i("startDiscovery BAROM not found");
                }

                Sensor temp = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                if (temp != null) {
                    logger.i("startDiscovery TEMP name=", temp.getName());
                    logger.i("startDiscovery TEMP vendor=", temp.getVendor());
                    logger.i("startDiscovery TEMP version=", temp.getVersion());
                    logger.i("startDiscovery TEMP reporting=", sensorReportingMode(temp));

                    // Both temperature kinds use TempConnectionParams, told apart by the sensor
                    // type passed in, so a device with both contributes two entries.
                    TempConnectionParams connectionParams = new TempConnectionParams(Sensor.TYPE_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
                    discoveredParams.add(connectionParams);
                } else {
                    logger.i("startDiscovery TEMP not found");
                }

                Sensor ambtemp = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                if (ambtemp != null) {
                    logger.i("startDiscovery AMB-TEMP name=", ambtemp.getName());
                    logger.i("startDiscovery AMB-TEMP vendor=", ambtemp.getVendor());
                    logger.i("startDiscovery AMB-TEMP version=", ambtemp.getVersion());
                    logger.i("startDiscovery AMB-TEMP reporting=", sensorReportingMode(ambtemp));

                    TempConnectionParams connectionParams = new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE,
                            SensorManager.SENSOR_DELAY_NORMAL);
                    discoveredParams.add(connectionParams);
                } else {
                    logger.i("startDiscovery AMB-TEMP not found");
                }

                Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (accel != null) {
                    logger.i("startDiscovery ACCEL name=", accel.getName());
                    logger.i("startDiscovery ACCEL vendor=", accel.getVendor());
                    logger.i("startDiscovery ACCEL version=", accel.getVersion());
                    logger.i("startDiscovery ACCEL reporting=", sensorReportingMode(accel));

                    AccelConnectionParams connectionParams = new AccelConnectionParams(SensorManager.SENSOR_DELAY_NORMAL);
                    discoveredParams.add(connectionParams);
                } else {
                    logger.i("startDiscovery ACCEL not found");
                }
            } else {
                logger.w("startDiscovery SENSOR_SERVICE not found");
            }

            // With no sensors found, nothing is posted and discovering stays false.
            if (!discoveredParams.isEmpty()) {
                // The runnable reads discoveredParams at the moment it runs, so it reports
                // whatever the set holds then, and nothing if a stop has emptied it.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        for (ConnectionParams connectionParams : discoveredParams) {
                            mObserver.onDeviceDiscovered(connectionParams);
                        }
                    }
                });

                discovering = true;
            } else {
                logger.e("startDiscovery no sensors found");
                rv = DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
            }
        } else {
            logger.w("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
            rv = DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }

        return rv;
    }

    /**
     * Runs on every refresh that excludes INTERNAL, even when no scan is active; emptying the set
     * also puts getHardwareState back to HARDWARE_NOT_SUPPORTED.
     */
    private void stopSensorDiscovery() {
        logger.i("stopDiscovery");
        discovering = false;
        discoveredParams.clear();
    }

    /**
     * Builds text for the discovery logs only. Sensor.getReportingMode needs API 21, so older
     * devices get a fixed note, and the SDK check is why the lint warning is suppressed. An
     * unlisted mode keeps its number, for example 7 gives "UNKOWN_7".
     */
    @SuppressLint("NewApi")
    private static String sensorReportingMode(@NonNull Sensor sensor) {
        if (Build.VERSION.SDK_INT >= 21) {
            final int reportingMode = sensor.getReportingMode();
            switch (reportingMode) {
                case Sensor.REPORTING_MODE_CONTINUOUS:
                    return "CONTINUOUS";
                case Sensor.REPORTING_MODE_ON_CHANGE:
                    return "ON_CHANGE";
                case Sensor.REPORTING_MODE_ONE_SHOT:
                    return "ONE_SHOT";
                case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                    return "SPECIAL_TRIGGER";
                default:
                    return "UNKOWN_" + reportingMode;
            }
        } else {
            return "Requires SDK 21+";
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested,
                                      @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {
        // A result code is written only on the start path; a stop leaves results without an
        // INTERNAL entry.
        if (interested.contains(HardwareConnectorTypes.NetworkType.INTERNAL)) {
            DiscoveryResult.DiscoveryResultCode result = startSensorDiscovery();
            results.put(HardwareConnectorTypes.NetworkType.INTERNAL, result);
        } else {
            stopSensorDiscovery();
        }
    }
}
