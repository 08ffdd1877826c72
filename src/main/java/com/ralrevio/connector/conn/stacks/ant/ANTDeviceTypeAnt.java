/*
 * Enumerates ANT device types by their numeric codes and indexes them in a SparseArray when the
 * class loads. The static lookups map raw codes and the program's sensor types to constants, and
 * fall back to UNKNOWN instead of returning null.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

public enum ANTDeviceTypeAnt {

    ANTFS(1),
    BIKE_POWER(11),
    ENVIRONMENT_SENSOR_LEGACY(12),
    MULTI_SPORT_SPEED_DISTANCE(15),
    CONTROL(16),
    FITNESS_EQUIPMENT(17),
    BLOOD_PRESSURE(18),
    GEOCACHE_NODE(19),
    LIGHT_ELECTRIC_VEHICLE(20),
    ACTIVITY_MONITOR(21),
    CONTINUOUS_GLUCOSE_MONITOR(23),
    ENV_SENSOR(25),
    RACQUET(26),
    CONTROL_SHARED_CHANNEL(27),
    PRESSURE_SENSOR_ARRAY(28),

    MUSCLE_OXYGEN(31),

    SHIFTING(34),
    BIKE_LIGHTS(35),
    BIKE_RADAR(40),
    DROPPER_SEATPOST(115),
    SUSPENSION(116),
    WEIGHT_SCALE(119),
    HEART_RATE(120),
    BIKE_SPEED_CADENCE(121),
    BIKE_CADENCE(122),
    BIKE_SPEED(123),
    STRIDE_SPEED_DISTANCE(124),

    /**
     * Fallback for lookups with no match; its code is indexed like the others, so fromCode(65535)
     * also returns it.
     */
    UNKNOWN(65535);

    @NonNull
    public static final ANTDeviceTypeAnt[] VALUES = values();

    @NonNull
    private static SparseArray<ANTDeviceTypeAnt> byCode = new SparseArray<>();

    static {
        // Runs after all constants exist; a repeated code throws AssertionError during class
        // initialization, so the class fails to load instead of one constant hiding another.
        for (ANTDeviceTypeAnt x : VALUES) {
            if (byCode.indexOfKey(x.code) >= 0)
                throw new AssertionError("Non unique code " + x.code);
            byCode.put(x.code, x);
        }
    }

    private final int code;

    ANTDeviceTypeAnt(int code) {
        this.code = code;
    }

    //
    // Object
    //

    public int getCode() {
        return code;
    }

    //
    // ANT specific
    //

    public int getRawDeviceType() {
        // Returns the same value as getCode.
        return code;
    }

    //
    // static
    //

    @NonNull
    public static ANTDeviceTypeAnt fromCode(int code) {
        // For example, fromCode(120) returns HEART_RATE, and fromCode(2) finds no entry and
        // returns UNKNOWN.
        ANTDeviceTypeAnt result = byCode.get(code);
        return result == null ? UNKNOWN : result;
    }

    @NonNull
    public static ANTDeviceTypeAnt fromSensorType(@NonNull HardwareConnectorTypes.SensorType sensorType) {
        // Seven sensor types map to specific constants and the other listed types map to UNKNOWN;
        // an unlisted constant triggers Logger.assert_ and also yields UNKNOWN.
        switch (sensorType) {
            case BIKE_POWER:
                return BIKE_POWER;
            case BIKE_SPEED:
                return BIKE_SPEED;
            case BIKE_CADENCE:
                return BIKE_CADENCE;
            case BIKE_SPEED_CADENCE:
                return BIKE_SPEED_CADENCE;
            case FOOTPOD:
                return STRIDE_SPEED_DISTANCE;
            case HEARTRATE:
                return HEART_RATE;
            case DISPLAY:
                return UNKNOWN;
            case GPS:
                return UNKNOWN;
            case BOLT:
                return UNKNOWN;
            case BAROM:
                return UNKNOWN;
            case TEMP:
                return UNKNOWN;
            case ACCEL:
                return UNKNOWN;
            case ANCS:
                return UNKNOWN;
            case FITNESS_EQUIP:
                return UNKNOWN;
            case MUSCLE_OXYGEN:
                return MUSCLE_OXYGEN;
            case GEAR_SELECTION:
                return UNKNOWN;

            default:
                Logger.assert_(sensorType.toString());
                return UNKNOWN;
        }
    }

}
