/*
 * Drives firmware debug output. sendEnableDebug and sendDisableDebug write commands to a firmware
 * control point characteristic and switch notifications on a separate debug characteristic. Each
 * incoming FD_Packet becomes the latest FirmwareDebug.Data, which is stored under a lock and
 * posted to listeners on mCallbackHandler. The FirmwareDebug capability is registered on
 * connection.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

    private static final Logger LOG = new Logger("FD_Helper");

    /**
     * Timestamped debug payload. getData returns the same array that was passed to the
     * constructor, not a copy.
     */
    private static class DebugData extends CapabilityData implements FirmwareDebug.Data {

        @NonNull
        private final byte[] data;

        public DebugData(@NonNull TimeInstant timestamp, @NonNull byte[] data) {
            super(timestamp);
            this.data = data;
        }

        @NonNull
        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "FirmwareDebugData [data=" + Arrays.toString(data) + "]";
        }
    }

    /**
     * Serves both as the lock and as storage for the latest debug data, which stays null until the
     * first FD_Packet arrives.
     */
    private static class DataHolder {

        FirmwareDebug.Data data;
    }

    private final CopyOnWriteArraySet<FirmwareDebug.Listener> listeners = new CopyOnWriteArraySet<FirmwareDebug.Listener>();

    private final DataHolder debugDataHolder = new DataHolder();

    /**
     * Every command write names this characteristic explicitly, because the base class is
     * constructed without one.
     */
    private final BTLECharacteristic.Type firmwareCpCh;

    /**
     * The notifications on this characteristic carry the FD_Packet data.
     */
    private final BTLECharacteristic.Type firmwareDebugCh;

    /**
     * Passes null as the base characteristic, so the inherited write path must always be given
     * firmwareCpCh.
     */
    public FD_Helper(ControlPointHelper.Observer observer, BTLECharacteristic.Type firmwareCpCh, BTLECharacteristic.Type firmwareDebugCh) {
        super(observer, null);
        this.firmwareCpCh = firmwareCpCh;
        this.firmwareDebugCh = firmwareDebugCh;
    }

    // ///////////////////////////////////////////////////////////////////////
    // FirmwareDebug API
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(@NonNull FirmwareDebug.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean sendDisableDebug() {
        LOG.i("sendDisableDebug");

        final byte command = FCPR_DisableDebugPacket.encodeRequest();
        final boolean result = executeWriteCommand(firmwareCpCh, command, Packet.Type.FCPR_DisableDebugPacket).success();

        // Notifications are switched off even when the disable write fails, so the debug stream
        // stops on this side whatever the result.
        getCpObserver().getBtleDevice().queueSetNotif(firmwareDebugCh, false);

        return result;
    }

    @Override
    public boolean sendEnableDebug() {
        LOG.i("sendEnableDebug");

        final byte command = FCPR_EnableDebugPacket.encodeRequest();
        final boolean result = executeWriteCommand(firmwareCpCh, command, Packet.Type.FCPR_EnableDebugPacket).success();

        // Notifications are switched on only after a successful enable write.
        if (result) {
            getCpObserver().getBtleDevice().queueSetNotif(firmwareDebugCh, true);
        }

        return result;
    }

    @Override
    public FirmwareDebug.Data getFirmwareDebugData() {
        synchronized (debugDataHolder) {
            return debugDataHolder.data;
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.FD_Packet)) {
            final FD_Packet fdPacket = (FD_Packet) packet;

            synchronized (debugDataHolder) {
                // The packet's millisecond time becomes the TimeInstant. Storing the new data and
                // posting it happen in one locked step, so posts follow the order in which data
                // was stored.
                final TimeInstant timeInstant = TimeInstant.fromMillisecondsSinceRef(fdPacket.getTimeMs());
                debugDataHolder.data = new DebugData(timeInstant, fdPacket.getData());
                notifyFirmwareDebugData(debugDataHolder.data);
            }
        }
    }

    @Override
    public void removeListener(@NonNull FirmwareDebug.Listener listener) {
        listeners.remove(listener);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Notifications
    // ///////////////////////////////////////////////////////////////////////

    private void notifyFirmwareDebugData(final FirmwareDebug.Data data) {
        // Nothing is posted when no listener is registered at call time; the runnable iterates the
        // set as it stands when it runs.
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (Iterator<FirmwareDebug.Listener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                        FirmwareDebug.Listener l = iterator.next();
                        l.onFirmwareDebugData(data);
                    }
                }
            });
        }
    }

    /**
     * A runnable that was already posted sees the emptied set and notifies no one.
     */
    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
