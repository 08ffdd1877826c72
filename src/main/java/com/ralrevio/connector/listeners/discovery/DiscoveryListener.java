/*
 * Callbacks keyed by a found sensor's ConnectionParams, for when the sensor appears, when it is
 * lost and when its rssi changes.
 */
package com.ralrevio.connector.listeners.discovery;

import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Receives the sensors found while discovery runs.
 */
public interface DiscoveryListener {

    void onDeviceDiscovered(@NonNull ConnectionParams connectionParams);

    void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams);

    void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int rssi);
}
