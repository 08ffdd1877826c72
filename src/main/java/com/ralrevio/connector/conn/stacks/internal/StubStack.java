/*
 * Stands in for whatever network type the caller passes in, reporting it as disabled and
 * HARDWARE_NOT_SUPPORTED and never discovering. The network type given to the constructor is its
 * only state and is what getNetworkType returns, so one class can fill in for any type. Discovery
 * calls leave both the caller's params set and the results map untouched.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;
import java.util.Set;

public class StubStack extends Stack {

    @NonNull
    private static final Logger logger = new Logger("StubStack");

    @NonNull
    private final HardwareConnectorTypes.NetworkType networkType;

    public StubStack(@NonNull Context context, @NonNull HardwareConnectorTypes.NetworkType networkType, @NonNull Observer observer) {
        super(context, observer);
        this.networkType = networkType;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @NonNull
    @Override
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params, SensorConnection.Listener listener) {
        // Grants no connection: the caller gets null back for any params and listener.
        return null;
    }

    @NonNull
    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return networkType;
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    /**
     * Adds nothing, so a caller merging params across stacks gets no entries for this type.
     */
    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {

    }

    /**
     * Writes no result for its network type, so a caller reading results for this type finds no
     * entry, unlike the stacks that record a code when they start.
     */
    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested,
                                      @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {

    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }
}
