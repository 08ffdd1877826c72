/*
 * Abstract base for firmware-control-point helpers. It accepts only the FIRMWARE_CONTROL_POINT
 * characteristic and leaves the upgrade flow itself (start, cancel, progress, last result, packet
 * handling, connect and disconnect) to subclasses. What it provides are notify methods that
 * subclasses call to report download progress, flash progress and failure. Each of these fetches
 * the current FirmwareUpgrade listeners from the observer and posts the callbacks onto a single
 * handler. postInterupt posts a request through that same handler to ask the observer to interrupt
 * with a reason.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

public abstract class FCP_Helper extends ControlPointHelper {

    @NonNull
    private static final Logger logger = new Logger("FCP_Helper");

    @NonNull
    private final Handler handler;

    @NonNull
    private final Observer fcpObserver;

    /**
     * The superclass constructor runs before the check, so a wrong characteristic type is only
     * rejected after super has finished; callers get IllegalArgumentException for any type other
     * than FIRMWARE_CONTROL_POINT.
     */
    public FCP_Helper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type FCPCharacteristic) {
        super(observer, FCPCharacteristic);
        handler = Handler.main("FCP_Helper");
        // Kept with its narrower FCP_Helper.Observer type so that getFirmwareUpgradeListeners and
        // interupt can be reached without a cast.
        fcpObserver = observer;
        if (!FCPCharacteristic.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT))
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
    }

    //******************************************************************************************
    // ControlPointHelper
    //******************************************************************************************

    @Override
    @NonNull
    protected Observer getObserver() {
        // Overrides the base accessor so it returns the same observer, typed as
        // FCP_Helper.Observer.
        return fcpObserver;
    }

    //******************************************************************************************
    // FCP_Helper
    //******************************************************************************************

    public abstract FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(@NonNull FirmwareVersion targetVersion);

    public abstract void cancelFirmwareUpgrade();

    public abstract int getFirmwareDownloadProgess();

    public abstract int getFirmwareFlashProgess();

    public abstract boolean isFirmwareUpgradeInProgress();

    public abstract FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();

    @Override
    protected abstract void onDeviceConnected();

    @Override
    protected abstract void onDeviceNotConnected();

    @Override
    public abstract void processPacket(@NonNull Packet packet);

    protected void notifyFirmwareDownloadProgressChanged(final int progressPercent, final boolean complete) {
        // Logs only on multiples of five to keep verbose output down, e.g. 35 is logged and 36 or
        // 37 are not; listeners still receive every value.
        if (progressPercent % 5 == 0)
            logger.v("notifyFirmwareDownloadProgressChanged", progressPercent, complete);

        // The collection is read from the observer for each call and captured by the runnable;
        // nothing is posted when it is empty at this moment.
        final Collection<FirmwareUpgrade.Listener> listeners = fcpObserver.getFirmwareUpgradeListeners();
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (FirmwareUpgrade.Listener listener : listeners)
                        listener.onFirmwareDownloadProgressChanged(progressPercent, complete);
                }
            });
        }
    }

    /**
     * Same pattern as the download notifier, for the flashing phase.
     */
    protected void notifyFirmwareFlashProgressChanged(final int progressPercent, final boolean complete) {
        if (progressPercent % 5 == 0)
            logger.v("notifyFirmwareFlashProgressChanged", progressPercent, complete);

        final Collection<FirmwareUpgrade.Listener> listeners = fcpObserver.getFirmwareUpgradeListeners();
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (FirmwareUpgrade.Listener listener : listeners)
                        listener.onFirmwareFlashProgressChanged(progressPercent, complete);
                }
            });
        }
    }
    
    /**
     * Logged on every call, not only every fifth, since failures are rare and each one matters.
     */
    protected void notifyFirmwareUpgradeFailed(@NonNull final FirmwareUpgrade.FirmwareUpgradeResult error) {
        logger.v("notifyFirmwareUpgradeFailed", error);

        final Collection<FirmwareUpgrade.Listener> listeners = fcpObserver.getFirmwareUpgradeListeners();
        if (!listeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (FirmwareUpgrade.Listener listener : listeners)
                        listener.onFirmwareUpgradeFailed(error);
                }
            });
        }
    }

    /**
     * Posts every time, even when there are no listeners, and always passes false for
     * userBackgroundApp. The interrupt therefore runs on the handler after any progress or failure
     * callbacks already queued there.
     */
    protected void postInterupt(@NonNull final String reason) {
        logger.i("postInterupt queuing", reason);
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.i("postInterupt actioning", reason);
                fcpObserver.interupt(false, reason);
            }
        });
    }

    /**
     * Supplied by the owner of the helper: it holds the FirmwareUpgrade listeners and carries out
     * interrupts requested through postInterupt.
     */
    public interface Observer extends ControlPointHelper.Observer {

        @NonNull
        Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();

        void interupt(boolean userBackgroundApp, @NonNull String reason);
    }
}
