/*
 * Presents both ANT networks as one Stack that reports NetworkType.ANT. Constructing it binds the
 * shared ANT service when ANT is supported. It forwards discovery queries to an anonymous
 * ANTDiscoveryManager2 and passes that manager's events on to the stack's observer. Hardware
 * readiness is read fresh from ANTChecker on every call. shutdown stops the base stack, then
 * discovery, and then drops the service binding.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.Map;
import java.util.Set;

/**
 * The stack of both ANT networks (ANT+ and Shimano). It binds the ANT service, which the channel
 * managers acquire their channels from, and runs discovery through ANTDiscoveryManager2.
 */
public class ANTStack extends Stack {

    @NonNull
    private static final Logger logger = new Logger("ANTStack");

    @NonNull
    private final ANTDiscoveryManager2 discoveryManager;

    public ANTStack(@NonNull Context context, @NonNull Observer observer) {
        super(context, observer);

        // Without ANT or its services there is nothing to bind to.
        if (ANTChecker.checkStatus(context).isSupported()) {
            // ANTService.bind is synchronized and binds only while no binder exists, so a repeat
            // call leaves the existing binding in place.
            ANTService.bind(context);
        }

        // Each override forwards its discovery event unchanged to the observer that Stack holds,
        // so this stack adds no filtering of its own.
        discoveryManager = new ANTDiscoveryManager2(context) {

            @Override
            protected void onDeviceDiscovered(@NonNull ConnectionParams connectionParams) {
                mObserver.onDeviceDiscovered(connectionParams);
            }

            @Override
            protected void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams params, int rssi) {
                mObserver.onDiscoveredDeviceRssiChanged(params, rssi);
            }

            @Override
            protected void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams) {
                mObserver.onDiscoveredDeviceLost(connectionParams);
            }
        };
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> aOut) {
        // The caller's set is filled with the manager's discovered params rather than a new set
        // being returned.
        discoveryManager.getDiscoveredConnectionParams(aOut);
    }

    @NonNull
    @Override
    public NetworkType getNetworkType() {
        return NetworkType.ANT;
    }

    @NonNull
    @Override
    public HardwareConnectorState getHardwareState() {
        // ANTChecker is checked on every call, so a change in ANT support shows up without
        // rebuilding the stack. MISSING_SERVICES maps to not enabled, and any other status besides
        // SUPPORTED maps to not supported.
        switch (ANTChecker.checkStatus(mContext)) {
            case SUPPORTED:
                return HardwareConnectorState.HARDWARE_READY;
            case MISSING_SERVICES:
                return HardwareConnectorState.HARDWARE_NOT_ENABLED;
            default:
                return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }
    }

    @Override
    public boolean isDiscovering() {
        return discoveryManager.isDiscovering();
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<NetworkType> needToStart,
                                      @NonNull Map<NetworkType, DiscoveryResultCode> discoveryResults) {
        discoveryManager.refreshDiscoveryState(needToStart, discoveryResults);
    }

    @Override
    public boolean isEnabled() {
        // This is derived from getHardwareState, so it follows the same ANTChecker status on each
        // call.
        return getHardwareState().ready();
    }

    @Override
    public void shutdown() {
        logger.i("shutdown");
        super.shutdown();
        discoveryManager.shutdown();
        // The binding is dropped only after discovery has been shut down. Because ANTService is
        // static, this clears the binding for every user of that class.
        ANTService.unbind();
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }
}
