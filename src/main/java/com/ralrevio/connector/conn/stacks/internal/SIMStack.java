/*
 * Simulates discovery: while SIM discovery is wanted, a poller reports eight fixed
 * SIMConnectionParams to the observer each time it fires. refreshDiscoveryState starts the poller
 * when SIM is in the interested set and stops it otherwise. Whether the poller is running is the
 * stack's only discovery state, read by isDiscovering and getDiscoveredConnectionParams. The stack
 * always reports itself enabled and HARDWARE_READY, so it never depends on real hardware.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;
import java.util.Set;

/**
 * A special SIMULATION ({@link HardwareConnectorTypes.NetworkType#SIM}) version of the Stack.<br> While discovering it
 * advertises a fixed set of fake devices once per second.
 */
public class SIMStack extends Stack {

    @NonNull
    private static final Logger logger = new Logger("SIMStack");

    /**
     * Each firing reports the same eight instances, so observers see the same objects discovered
     * again, not new devices. The params fields it uses are declared further down; the runnable
     * reads them only when it runs, not when the poller is built.
     */
    @NonNull
    private final RunPoller poller = RunPoller.main(1000, "SIMStack.Discover", new Runnable() {

        @Override
        public void run() {
            mObserver.onDeviceDiscovered(heartRateParams);
            mObserver.onDeviceDiscovered(rflktPlusParams);
            mObserver.onDeviceDiscovered(footpodParams);
            mObserver.onDeviceDiscovered(rpmParams);
            mObserver.onDeviceDiscovered(blueScParams);
            mObserver.onDeviceDiscovered(bikePowerParams);
            mObserver.onDeviceDiscovered(bikePowerSpdCadParams);
            mObserver.onDeviceDiscovered(di2Params);
        }
    });

    /**
     * Each fake device is a separate instance with its own name; this order of fields does not set
     * the order of reports, which the runnable fixes.
     */
    @NonNull
    private final ConnectionParams heartRateParams = new SIMConnectionParams(HardwareConnectorTypes.SensorType.HEARTRATE,
            ProductType.GENERIC_HEARTRATE, "HRM-1");

    @NonNull
    private final ConnectionParams rflktPlusParams = new SIMConnectionParams(HardwareConnectorTypes.SensorType.DISPLAY,
            ProductType.WAHOO_RFLKT_PLUS, "RFLKT-PLUS-1");

    @NonNull
    private final ConnectionParams bikePowerParams = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.GENERIC_BIKE_POWER, "PWR-1");

    @NonNull
    private final ConnectionParams footpodParams = new SIMConnectionParams(HardwareConnectorTypes.SensorType.FOOTPOD,
            ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");

    @NonNull
    private final ConnectionParams rpmParams = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE,
            ProductType.WAHOO_RPM, "RPM-1");

    /**
     * Shares its sensor type with rpmParams but has a different product type.
     */
    @NonNull
    private final ConnectionParams blueScParams = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE,
            ProductType.WAHOO_BLUESC, "BLUE-SC-1");

    /**
     * Same sensor and product type as bikePowerParams; only the name tells the two apart.
     */
    @NonNull
    private final ConnectionParams bikePowerSpdCadParams = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.GENERIC_BIKE_POWER,
            "PWR-SPD-CAD-1"
    );

    @NonNull
    private final ConnectionParams di2Params = new SIMConnectionParams(HardwareConnectorTypes.SensorType.GEAR_SELECTION,
            ProductType.SHIMANO_DI2, "Di2");

    public SIMStack(@NonNull Context context, @NonNull Observer observer) {
        super(context, observer);
    }

    @NonNull
    private DiscoveryResult.DiscoveryResultCode startSimDiscovery() {
        // A refresh while polling returns DISCOVERY_ALREADY_IN_PROGRESS and leaves the running
        // poller as it is, so repeated refreshes do not start it again.
        if (poller.isPolling()) {
            return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }

        poller.start();
        return DiscoveryResult.DiscoveryResultCode.SUCCESS;
    }

    /**
     * Called on every refresh that excludes SIM, whether or not the poller is running.
     */
    private void stopSimDiscovery() {
        poller.stop();
    }

    @Override
    public boolean isEnabled() {
        // Constant true, like the HARDWARE_READY state below: the simulation needs no hardware to
        // be present or switched on.
        return true;
    }

    @NonNull
    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.SIM;
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
    }

    @Override
    public boolean isDiscovering() {
        return poller.isPolling();
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
        // Adds the eight fakes only while polling, so after a stop the caller's set gets nothing.
        // These are the same objects the poller announces, so a caller's set holds each one once.
        if (isDiscovering()) {
            cps.add(heartRateParams);
            cps.add(footpodParams);
            cps.add(rpmParams);
            cps.add(blueScParams);
            cps.add(bikePowerSpdCadParams);
            cps.add(bikePowerParams);
            cps.add(rflktPlusParams);
            cps.add(di2Params);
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
        // As with InternalStack, results gets a SIM entry only on the start path; stopping writes
        // nothing.
        if (interested.contains(HardwareConnectorTypes.NetworkType.SIM)) {
            DiscoveryResult.DiscoveryResultCode result = startSimDiscovery();
            results.put(HardwareConnectorTypes.NetworkType.SIM, result);
        } else {
            stopSimDiscovery();
        }
    }
}
