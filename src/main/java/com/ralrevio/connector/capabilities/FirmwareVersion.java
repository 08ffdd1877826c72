package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * The firmware version a device runs, and whether an upgrade is recommended.
 */
public interface FirmwareVersion extends Capability {

    interface Listener {

        void onFirmwareVersion(@NonNull String firmwareVersion);

        void onFirmwareUpgradeRequired(String currentVersion, String recommendedVersion);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /**
     * @return the device's firmware version, or null while not known
     */
    String getFirmwareVersion();

    String getFirmwareVersion(@NonNull SensorComponent sensorComponent);

    @NonNull
    Map<SensorComponent, String> getFirmwareVersions();

    boolean isFirmwareUpgradeRequired();

    String getRecommendedFirmwareVersion();
}
