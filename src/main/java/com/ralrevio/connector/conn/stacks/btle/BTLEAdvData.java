/*
 * Parses the manufacturer part of a BLE advertisement into an immutable record: a 16-bit
 * manufacturer id plus, for fitness-equipment sensors only, values keyed by BTLEAdvDataValue.Type.
 * The constructor is private, so create is the way to build one. It reads the fields in order
 * through a Decoder and returns null if any step throws. Callers then look values up by type, and
 * a present key can still hold a null value.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvDataValue.Type;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the manufacturerId and the ADV data values parsed from advertisement data
 */
public class BTLEAdvData {

    @NonNull
    private final static Logger logger = new Logger("BTLEAdvData");

    private final int manufacturerId;

    @NonNull
    private final Map<Type, BTLEAdvDataValue> valuesByType;

    private BTLEAdvData(int manufacturerId, @NonNull Map<Type, BTLEAdvDataValue> advDataValues) {
        this.manufacturerId = manufacturerId;
        this.valuesByType = Collections.unmodifiableMap(advDataValues);
    }

    @Nullable
    public BTLEAdvDataValue getAdvDataValue(@NonNull Type type) {
        return valuesByType.get(type);
    }

    public int getManufacturerId() {
        return this.manufacturerId;
    }

    @Nullable
    public BTLEAdvDataValue getBTLEAdvDataValue(@NonNull Type type) {
        return valuesByType.get(type);
    }

    /**
     * True even when the stored value is null, as happens for FITNESS_EQUIP_SOLICITED_ADVERTISE
     * when flag bit 0x02 is clear.
     */
    public boolean hasAdvDataType(Type type) {
        return valuesByType.containsKey(type);
    }

    @Nullable
    public static BTLEAdvData create(@NonNull SensorType sensorType, @Nullable byte[] advData) {
        BTLEAdvData btleAdvData;
        try {
            int manufacturerId;

            Map<BTLEAdvDataValue.Type, BTLEAdvDataValue> advDataValues = new EnumMap<>(BTLEAdvDataValue.Type.class);

            // Null data yields manufacturerId 0 and no values rather than a null result.
            if (advData != null) {
                Decoder decoder = new Decoder(advData);
                manufacturerId = decoder.uint16();

                if (sensorType == SensorType.FITNESS_EQUIP) {
                    // The casts keep only the low 8 bits, so a decoded value above 127 turns into
                    // a negative byte (200 becomes -56), and the type is stored boxed as a Byte.
                    byte fitnessEquipType = (byte) decoder.uint8();
                    byte fitnessEquipFlags = (byte) decoder.uint8();

                    BTLEAdvDataValue fitnessEquipTypeValue = new BTLEAdvDataValue(Type.FITNESS_EQUIP_TYPE, fitnessEquipType);
                    logger.v("create", fitnessEquipTypeValue);
                    advDataValues.put(Type.FITNESS_EQUIP_TYPE, fitnessEquipTypeValue);

                    // Bit 0x01 of the flags gives QR code compatibility; flags 0x05, for example,
                    // give true.
                    Boolean qrCodeCompatible = (fitnessEquipFlags & 0x01) > 0;
                    BTLEAdvDataValue fitnessEquipQRCodeCompatibleValue = new BTLEAdvDataValue(Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, qrCodeCompatible);
                    logger.v("create", fitnessEquipQRCodeCompatibleValue);
                    advDataValues.put(Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, fitnessEquipQRCodeCompatibleValue);

                    Boolean solicitedAdvertise = null;
                    // Bit 0x02 says whether bit 0x04 counts: flags 0x06 give true and 0x02 give
                    // false, while 0x04 alone leaves the value null but still stores the key.
                    if ((fitnessEquipFlags & 0x02) > 0) {
                        solicitedAdvertise = (fitnessEquipFlags & 0x04) > 0;
                    }
                    BTLEAdvDataValue fitnessEquipSolicitedAdvertiseValue = new BTLEAdvDataValue(Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, solicitedAdvertise);
                    logger.v("create", fitnessEquipSolicitedAdvertiseValue);
                    advDataValues.put(Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, fitnessEquipSolicitedAdvertiseValue);
                }
            } else {
                manufacturerId = 0;
            }

            btleAdvData = new BTLEAdvData(manufacturerId, advDataValues);

        } catch (Exception ex) {
            logger.e("create Exception", ex);
            ex.printStackTrace();
            btleAdvData = null;
        }
        return btleAdvData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BTLEAdvData [");
        sb.append(" manufacturerId=");
        sb.append(manufacturerId);
        sb.append(" advDataValues=");
        // Prints only how many values there are, not the values themselves.
        sb.append(valuesByType.size());
        sb.append("]");
        return sb.toString();
    }
}
