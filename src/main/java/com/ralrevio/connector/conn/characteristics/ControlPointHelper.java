/*
 * Wraps the device's BTLE read and write queue for helpers bound to one characteristic. Every
 * overload funnels into either the read that takes a charType or the four-argument write. Those
 * two look up the BTLEDevice through the observer, queue the request, log it with its success flag
 * and return the BTLEQueueResult unchanged.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;

/**
 * Base of the helpers that write commands to a characteristic (by default their control point)
 * through the device's command queue. The responses come back as packets in processPacket.
 */
public abstract class ControlPointHelper extends CharacteristicHelper {

    /**
     * Adds the BTLE device and getMaxPacketSize to the base observer for subclasses; nothing in
     * this class reads the packet size.
     */
    public interface Observer extends CharacteristicHelper.Observer {

        @NonNull
        BTLEDevice getBtleDevice();

        int getMaxPacketSize();
    }

    @NonNull
    private static final Logger logger = new Logger("ControlPointHelper");

    /**
     * The same object the base class holds, kept with this narrower type so getBtleDevice needs no
     * cast.
     */
    @NonNull
    private final Observer cpObserver;

    /**
     * Default target of the overloads that take no charType; a subclass can still address another
     * characteristic explicitly.
     */
    @NonNull
    private final BTLECharacteristic.Type characteristic;

    protected ControlPointHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type characteristic) {
        super(observer);
        this.cpObserver = observer;
        this.characteristic = characteristic;
    }

    @NonNull
    protected Observer getCpObserver() {
        return cpObserver;
    }

    @NonNull
    protected BTLECharacteristic.Type getCharacteristic() {
        return characteristic;
    }

    @NonNull
    protected BTLEQueueResult executeReadCommand() {
        return executeReadCommand(characteristic);
    }

    @NonNull
    protected BTLEQueueResult executeReadCommand(@NonNull BTLECharacteristic.Type charType) {
        // The device is fetched on each call rather than cached, so each request goes to whatever
        // device the observer returns at that moment.
        BTLEQueueResult result = cpObserver.getBtleDevice().queueRead(charType);
        logger.ve(result.success(), "executeReadCommand", charType, result);
        return result;
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(byte opCode, @NonNull Packet.Type packetType) {
        // A bare opcode is sent as a one-byte payload at index 0, so it replaces a queued write of
        // the same packet type at index 0.
        return executeWriteCommand(characteristic, new byte[]{opCode}, packetType, 0);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull byte[] data, @NonNull Packet.Type packetType) {
        return executeWriteCommand(characteristic, data, packetType, 0);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull byte[] data, @NonNull Packet.Type packetType, int index) {
        return executeWriteCommand(characteristic, data, packetType, index);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type charType, byte opCode,
            @NonNull Packet.Type packetType) {
        return executeWriteCommand(charType, new byte[]{opCode}, packetType, 0);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type charType, @NonNull byte[] data,
            @NonNull Packet.Type packetType) {
        return executeWriteCommand(charType, data, packetType, 0);
    }

    /**
     * The index tells apart writes of one packet type that must all be sent; a queued write with
     * the same type and index is replaced.
     */
    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type charType, @NonNull byte[] data,
            @NonNull Packet.Type packetType, int index) {
        // No retry happens here; the caller must check the returned result itself.
        BTLEQueueResult result = cpObserver.getBtleDevice().queueWrite(charType, data, packetType, index);
        logger.ve(result.success(), "executeWriteCommand", charType, packetType, index, result);
        return result;
    }
}
