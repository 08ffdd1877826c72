/*
 * Caches a device's identification strings (name, firmware, hardware and software revisions,
 * manufacturer, model, serial number, system ID) and tells listeners about them. processPacket
 * turns each incoming info packet into a Type and a string, stores the string in SharedPreferences
 * under the Type's name and then posts it to every listener. getDeviceInfo reads from that same
 * store, so it returns values from earlier sessions with the same deviceID as well.
 * sendReadDeviceInfo maps a Type to a BLE characteristic and queues a read on the optional
 * BTLEDevice; the answer comes back later through processPacket.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {

    private static final Logger logger = new Logger("DeviceInfo_Helper");

    /**
     * Package-private. Being copy-on-write, adding the same listener twice has no effect, and the
     * posted callback loop can iterate while listeners are added or removed.
     */
    final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * One preferences file per deviceID, so cached values for different devices never mix.
     */
    private final SharedPreferences preferences;

    /**
     * Null when built with the three-argument constructor; in that case every sendReadDeviceInfo
     * call returns false.
     */
    @Nullable
    private final BTLEDevice device;

    public DeviceInfo_Helper(@NonNull Context context, @NonNull String deviceID, @NonNull Observer observer) {
        this(context, deviceID, observer, null);
    }

    public DeviceInfo_Helper(@NonNull Context context,
                             @NonNull String deviceID,
                             @NonNull Observer observer,
                             @Nullable BTLEDevice deviceCapable) {
        super(observer);
        preferences = context.getSharedPreferences("DeviceInfo_Helper-" + deviceID, Context.MODE_PRIVATE);
        device = deviceCapable;
    }

    //******************************************************************************************
    // DeviceInfo
    //******************************************************************************************

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override
    public @Nullable String getDeviceInfo(Type type) {
        // Returns null for any type that has never arrived in a packet for this deviceID.
        return preferences.getString(type.name(), null);
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // Advertises the DeviceInfo capability each time the device connects, after the
        // superclass's own connect handling has run.
        registerCapability(Capability.CapabilityType.DeviceInfo);
    }

    //******************************************************************************************
    // CharacteristicHelper
    //******************************************************************************************

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Both stay null for packet types outside this switch, which makes the guard at the end
        // skip storing and notifying.
        Type type = null;
        String value = null;

        switch (packet.getType()) {
            case DeviceNamePacket: {
                DeviceNamePacket dataPacket = (DeviceNamePacket) packet;
                type = Type.DEVICE_NAME;
                value = dataPacket.getDeviceName();
            } break;
            case FirmwareRevisionPacket: {
                FirmwareRevisionPacket dataPacket = (FirmwareRevisionPacket) packet;
                type = Type.FIRMWARE_REVISION;
                value = dataPacket.getFirmwareRevisionName();
            } break;
            case HardwareRevisionPacket: {
                HardwareRevisionPacket dataPacket = (HardwareRevisionPacket) packet;
                type = Type.HARDWARE_REVISION;
                value = dataPacket.getHardwareRevision();
            } break;
            case ManufacturerNamePacket: {
                ManufacturerNamePacket dataPacket = (ManufacturerNamePacket) packet;
                type = Type.MANUFACTURER_NAME;
                value = dataPacket.getManufacturerName();
            } break;
            case ModelNumberPacket: {
                ModelNumberPacket dataPacket = (ModelNumberPacket) packet;
                type = Type.MODEL_NUMBER;
                value = dataPacket.getModelNumber();
            } break;
            case SerialNumberPacket: {
                SerialNumberPacket dataPacket = (SerialNumberPacket) packet;
                type = Type.SERIAL_NUMBER;
                value = dataPacket.getSerialNumber();
            } break;
            case SoftwareRevisionPacket: {
                SoftwareRevisionPacket dataPacket = (SoftwareRevisionPacket) packet;
                type = Type.SOFTWARE_REVISION;
                value = dataPacket.getSoftwareRevision();
            } break;
            case SystemIdPacket: {
                SystemIdPacket dataPacket = (SystemIdPacket) packet;
                type = Type.SYSTEM_ID;
                // Builds the string from the raw bytes using the platform default charset.
                value = new String(dataPacket.getSystemId());
            } break;
            default:
                break;
        }

        // A packet whose value is null is dropped, so an earlier cached value is not overwritten
        // or cleared. apply() updates the in-memory preferences at once and writes to disk in the
        // background, so a getDeviceInfo call made right after already sees the new value.
        if (type != null && value != null) {
            preferences.edit().putString(type.name(), value).apply();
            notifyDeviceInfo(type, value);
        }
    }

    //******************************************************************************************
    // DeviceInfo
    //******************************************************************************************

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean sendReadDeviceInfo(@NonNull Type type) {
        // Stays false if there is no device, if the type has no characteristic (SYSTEM_ID), or if
        // the read could not be queued; true only means the read was queued, not that a value
        // arrived.
        boolean success = false;
        if (device != null) {
            BTLECharacteristic.Type characteristicType = toCharacteristicType(type);
            if (characteristicType != null) {
                success = device.queueRead(characteristicType).success();
            }
        }
        return success;
    }

    /**
     * Returns null for SYSTEM_ID, so a system ID can only be learned from a pushed SystemIdPacket
     * and never through an explicit read. Any Type value added later without a case here throws
     * AssertionError.
     */
    private static @Nullable BTLECharacteristic.Type toCharacteristicType(Type type) {
        BTLECharacteristic.Type characteristicType = null;

        switch (type) {
            case SYSTEM_ID: {
                characteristicType = null;
            }
            break;
            case DEVICE_NAME: {
                characteristicType = BTLECharacteristic.Type.GENERAL_DEVICE_NAME;
            }
            break;
            case FIRMWARE_REVISION: {
                characteristicType = BTLECharacteristic.Type.DEVICE_FIRMWARE_REV;
            }
            break;
            case HARDWARE_REVISION: {
                characteristicType = BTLECharacteristic.Type.DEVICE_HARDWARE_REV;
            }
            break;
            case MANUFACTURER_NAME: {
                characteristicType = BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME;
            }
            break;
            case MODEL_NUMBER: {
                characteristicType = BTLECharacteristic.Type.DEVICE_MODEL_NUMBER;
            }
            break;
            case SOFTWARE_REVISION: {
                characteristicType = BTLECharacteristic.Type.DEVICE_SOFTWARE_REV;
            }
            break;
            case SERIAL_NUMBER: {
                characteristicType = BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER;
            }
            break;
            default:
                throw new AssertionError(type.name());
        }

        return characteristicType;
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Called after the value has been stored, so a listener that calls getDeviceInfo from its
     * callback sees the new value.
     */
    private void notifyDeviceInfo(final Type type, final String value) {
        logger.v("notifyDeviceInfoData", type, value);
        // Returns without posting when nobody is registered, which saves an empty runnable on the
        // handler.
        if (listeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The set is iterated when the runnable runs, not when it is posted: a listener
                // added in between is called, and one removed in between is not.
                for (Listener listener : listeners)
                    listener.onDeviceInfo(type, value);
            }
        });
    }
}
