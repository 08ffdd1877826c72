/*
 * Reports the GPS network's hardware state by asking the Android LocationManager about its GPS
 * provider, and otherwise acts as a passive stack: it never runs a scan and never adds params to
 * the caller's set. The instance getHardwareState and isEnabled both route through the static
 * getHardwareState(Context), so code holding only a Context gets the same answer as the stack.
 * Nothing is cached, so each call reads the provider state fresh.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stub {@link Stack} of the {@link HardwareConnectorTypes.NetworkType#GPS} network,<br> no sensors (ConnectionParams)
 * will ever be discovered.<br> Its hardware state follows the availability of the GPS location provider.
 */
public class GPSStack extends Stack {

    private static final Set<ConnectionParams> connectionParams = new HashSet<>();

    @NonNull
    private static final Logger logger = new Logger("GPSStack");

    public GPSStack(Context context, Observer observer) {
        super(context, observer);
    }

    /**
     * Leaves cps unchanged, so a caller merging params from several stacks gets no GPS entries.
     */
    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
        // NA
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return getHardwareState(getContext());
    }

    @NonNull
    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.GPS;
    }

    @Override
    public boolean isDiscovering() {
        // Always false, which matches refreshDiscoveryState starting nothing.
        return false;
    }

    @Override
    public boolean isEnabled() {
        // True only when the state computed by the static check reports ready(), so it changes as
        // soon as the provider is switched on or off.
        return getHardwareState().ready();
    }

    /**
     * Three outcomes: no LocationManager or no GPS provider in the list gives
     * HARDWARE_NOT_SUPPORTED, a listed but disabled provider gives HARDWARE_NOT_ENABLED, and a
     * listed, enabled provider gives HARDWARE_READY.
     */
    @NonNull
    public static HardwareConnectorEnums.HardwareConnectorState getHardwareState(Context context) {
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        final HardwareConnectorEnums.HardwareConnectorState state;

        if (locationManager != null) {
            final List<String> allProviders = locationManager.getAllProviders();

            // Checking list membership first separates a device without a GPS provider
            // (unsupported) from one whose provider is merely switched off (not enabled).
            if (allProviders != null && allProviders.contains(LocationManager.GPS_PROVIDER)) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    state = HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
                } else {
                    state = HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
                }
            } else {
                state = HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
            }
        } else {
            state = HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }

        return state;
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested,
                                      @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {
        // Records SUCCESS for GPS whether or not GPS is in interested, because there is no scan
        // that could fail; any earlier GPS entry in results is overwritten.
        results.put(HardwareConnectorTypes.NetworkType.GPS, DiscoveryResult.DiscoveryResultCode.SUCCESS);
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }
}
