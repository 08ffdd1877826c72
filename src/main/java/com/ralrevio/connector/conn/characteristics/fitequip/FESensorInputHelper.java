/*
 * Sends heart rate and cadence values to the fitness equipment through a control point; it keeps
 * no cache or listeners. Each send method encodes its values with GCSensorInputCodec and writes
 * them together with the packet type expected in reply. It then reports success as a boolean. The
 * FESensorInput capability is registered as soon as the device connects.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FESensorInput;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCSensorInputCodec;

public class FESensorInputHelper extends ControlPointHelper implements FESensorInput {

    private static final Logger log = new Logger("FESensorInputHelper");

    public FESensorInputHelper(Observer observer) {
        // Passes a null control point type to the two-argument constructor.
        this(observer, null);
    }

    public FESensorInputHelper(Observer observer, BTLECharacteristic.Type controlPoint) {
        super(observer, controlPoint);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }

    @Override // FESensorInput
    public boolean sendHeartrate(int heartrateBpm) {
        log.i("sendHeartrate", heartrateBpm);
        // The second argument names the packet type expected as the reply to this write.
        return executeWriteCommand(GCSensorInputCodec.encodeSendHeartrateReq(heartrateBpm),
                Packet.Type.GCSendHeartratePacket).success();
    }

    @Override // FESensorInput
    public boolean sendHeartrateCadence(int heartrateBpm, int cadenceRpm) {
        log.i("sendHeartrateCadence", heartrateBpm, cadenceRpm);
        return executeWriteCommand(GCSensorInputCodec.encodeSendHeartrateCadenceReq(heartrateBpm, cadenceRpm),
                Packet.Type.GCSendHeartrateCadencePacket).success();
    }

    @Override // FESensorInput
    public boolean sendCadence(int cadenceRpm) {
        log.i("sendCadence", cadenceRpm);
        return executeWriteCommand(GCSensorInputCodec.encodeSendCadenceReq(cadenceRpm),
                Packet.Type.GCSendCadencePacket).success();
    }

    @Override
    protected void onDeviceConnected() {
        // The base behaviour runs first; the capability is registered on connection rather than on
        // a received packet, since this helper handles none.
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FESensorInput);
    }

}
