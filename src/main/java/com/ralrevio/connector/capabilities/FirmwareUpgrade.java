package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Upgrades a device's firmware: download, then flash. Progress and failure arrive through
 * Listener.
 */
public interface FirmwareUpgrade extends Capability {

    enum FirmwareUpgradeResult {
        SUCCESS,
        BUSY,
        NOT_READY,
        UPGRADE_ALREADY_IN_PROGRESS,
        USER_CANCELLED,
        FIRMWARE_MISSING_ERROR,
        FIRMWARE_PARSE_ERROR,
        FILE_ERROR,
        ENCRYPTED_NOT_SUPPORTED,
        DOWNLOAD_CONNECTION_ERROR,
        DOWNLOAD_SERVER_ERROR,
        DEVICE_CONNECTION_ERROR,
        DEVICE_ERROR,
        DEVICE_TIMEOUT,
        DEVICE_NO_DFU_MODE,
        INVALID_TARGET_LOCATION_AB,
        ;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    interface Listener {

        void onFirmwareDownloadProgressChanged(int progressPercent, boolean complete);

        void onFirmwareFlashProgressChanged(int progressPercent, boolean complete);

        void onFirmwareUpgradeFailed(@NonNull FirmwareUpgradeResult result);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * Starts an upgrade to the recommended firmware.
     */
    FirmwareUpgradeResult upgradeFirmware();

    /**
     * Starts an upgrade to the named firmware version.
     */
    FirmwareUpgradeResult upgradeFirmware(String name);

    void cancelFirmwareUpgrade();

    boolean isFirmwareUpgradeInProgress();

    FirmwareUpgradeResult getLastFirmwareUpgradeResult();

    /**
     * The progress getters return -1 before an upgrade has been prepared.
     */
    int getFirmwareDownloadProgess();

    int getFirmwareFlashProgess();

    /**
     * @return the description of a firmware version, or null if the version is unknown
     */
    String getFirmwareDescription(@NonNull String version);
}
