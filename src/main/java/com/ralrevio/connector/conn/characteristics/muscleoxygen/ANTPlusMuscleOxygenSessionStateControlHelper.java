/*
 * Forwards session state commands to an attached ANT+ muscle oxygen device. setControlInterface
 * stores the device under the holder's lock and then registers the SessionStateControlPoint
 * capability. sendSessionStateCommand takes the same lock, maps the command type to an ANT+
 * command id and sends it. Until a device is attached, every command is refused with false.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.SessionStateControlHelper;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceMuscleOxygen;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;

/**
 * Sends session state commands to an ANT+ MuscleOxygen device.
 */
public class ANTPlusMuscleOxygenSessionStateControlHelper extends SessionStateControlHelper {

    @NonNull
    private static final Logger log = new Logger("ANTPlusMuscleOxygenSessionStateControlHelper");

    /**
     * Its instance is the lock that both the setter and the sender synchronize on, so a send
     * cannot interleave with a swap of the device.
     */
    private static class DeviceHolder {
        ANTDeviceMuscleOxygen device = null;
    }

    @NonNull
    private final DeviceHolder deviceHolder = new DeviceHolder();

    public ANTPlusMuscleOxygenSessionStateControlHelper(@NonNull CharacteristicHelper.Observer observer) {
        super(observer);
    }

    /**
     * The capability is registered only after the device is stored and the lock is released. A
     * null argument clears the device, so later sends return false.
     */
    public void setControlInterface(ANTDeviceMuscleOxygen antPlusMuscleOxygenDevice) {
        synchronized (deviceHolder) {
            deviceHolder.device = antPlusMuscleOxygenDevice;
        }
        registerCapability(Capability.CapabilityType.SessionStateControlPoint);
    }

    @Override
    public boolean sendSessionStateCommand(@NonNull SessionStateControl.SessionStateCommandType commandType) {
        log.i("sendSessionStateCommand", commandType);
        synchronized (deviceHolder) {
            if (deviceHolder.device != null) {
                deviceHolder.device.sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId.fromSessionStateCommandType(commandType));
                return true;
            }
        }
        return false;
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

    }

    @Override
    protected void clearListeners() {

    }
}
