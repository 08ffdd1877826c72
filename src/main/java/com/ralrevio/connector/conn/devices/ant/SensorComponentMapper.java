/*
 * Translates ANT plugin values into the connector's own types: battery statuses into three levels,
 * decimals into fixed-point integers, and a sensor type plus a component code into a
 * SensorComponent component type. toSensorComponent routes by network type to the ANT+ or Shimano
 * mapper. The ANT+ mapper decodes the component code only for bike power and shifting devices.
 * Enum constants the switches do not list fall to a default that throws AssertionError, so a new
 * constant needs a case here. Component codes that decode to null fall back to UNKNOWN instead.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeAnt;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeShim;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.pages.antplus.bikepower.ANTPlusBikePowerComponentType;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingComponentType;

import java.math.BigDecimal;

/**
 * Conversion for SDK's ANT types and values to internal representations.
 */
class SensorComponentMapper {

    /**
     * Returns null for any status without a case, which callers must treat as an unusable reading
     * rather than a level.
     */
    @Nullable
    static Battery.BatteryLevel toBatteryLevel(@NonNull
    BatteryStatus batteryStatus) {
        switch (batteryStatus) {
            case OK:
            case GOOD:
            case NEW:
                return Battery.BatteryLevel.GOOD;
            case CRITICAL:
                return Battery.BatteryLevel.CRITICAL;
            case LOW:
                return Battery.BatteryLevel.LOW;

            default:
                return null;
        }
    }

    /**
     * Scales by 1024 and truncates toward zero with intValue. For example, 1.5 gives 1536 and
     * 0.0005 gives 0 (0.512 truncated). Results beyond int range keep only the low 32 bits.
     */
    static int toFixed1024(@NonNull
            BigDecimal bigDecimal) {
        return bigDecimal.multiply(new BigDecimal(1024)).intValue();
    }

    /**
     * Works like toFixed1024 with a scale of 2048. For example, 1.25 gives 2560 and -0.3 gives
     * -614, because -614.4 loses its fraction toward zero.
     */
    static int toFixed2048(@NonNull
            BigDecimal bigDecimal) {
        return bigDecimal.multiply(new BigDecimal(2048)).intValue();
    }

    /**
     * Accepts only the two pedals and UNKNOWN; any other constant throws AssertionError.
     */
    @NonNull
    static SensorComponent.ComponentType toBikePowerComponent(
            @NonNull ANTPlusBikePowerComponentType type) {

        switch (type) {
            case RIGHT_PEDAL:
                return SensorComponent.ComponentType.RIGHT_PEDAL;

            case LEFT_PEDAL:
                return SensorComponent.ComponentType.LEFT_PEDAL;

            case UNKNOWN:
                return SensorComponent.ComponentType.UNKNOWN;

            default:
                throw new AssertionError("Unhandled Bike Power Component " + type);

        }
    }

    /**
     * For ANT+, the device type code and componentCode together pick the component. For Shimano,
     * only the device type is used and componentCode is ignored. For example, an ANT+ sensor whose
     * code decodes to HEART_RATE gives SYSTEM whatever componentCode is passed.
     */
    @NonNull
    static SensorComponent.ComponentType toSensorComponent(@NonNull ANTSensorType antSensorType,
            int componentCode) {
        final ANTNetworkType networkType = antSensorType.getAntNetworkType();
        final int deviceType = antSensorType.getDeviceTypeCode();

        switch (networkType) {
            case ANT_PLUS: {
                ANTDeviceTypeAnt antDeviceType = ANTDeviceTypeAnt.fromCode(deviceType);
                return toAntDeviceComponent(antDeviceType, componentCode);
            }

            case SHIMANO: {
                ANTDeviceTypeShim antShimDeviceType = ANTDeviceTypeShim.fromRaw(deviceType);
                return toShimanoComponent(antShimDeviceType);

            }

            default:
                throw new AssertionError("Unhandled ANT network type " + networkType);
        }
    }

    /**
     * Maps each shifting constant to the component type of the same name, one to one.
     */
    @NonNull
    private static SensorComponent.ComponentType toShiftingComponent(
            @NonNull
            ANTPlusShiftingComponentType type) {

        switch (type) {
            case SYSTEM:
                return SensorComponent.ComponentType.SYSTEM;
            case FRONT_DERAILLEUR:
                return SensorComponent.ComponentType.FRONT_DERAILLEUR;
            case REAR_DERAILLEUR:
                return SensorComponent.ComponentType.REAR_DERAILLEUR;
            case LEFT_SHIFTER:
                return SensorComponent.ComponentType.LEFT_SHIFTER;
            case RIGHT_SHIFTER:
                return SensorComponent.ComponentType.RIGHT_SHIFTER;
            case EXTENSION_SHIFTER_ONE:
                return SensorComponent.ComponentType.EXTENSION_SHIFTER_ONE;
            case LEFT_EXTENSION_SHIFTER_ONE:
                return SensorComponent.ComponentType.LEFT_EXTENSION_SHIFTER_ONE;
            case RIGHT_EXTENSION_SHIFTER_ONE:
                return SensorComponent.ComponentType.RIGHT_EXTENSION_SHIFTER_ONE;
            case EXTENSION_SHIFTER_TWO:
                return SensorComponent.ComponentType.EXTENSION_SHIFTER_TWO;
            case LEFT_EXTENSION_SHIFTER_TWO:
                return SensorComponent.ComponentType.LEFT_EXTENSION_SHIFTER_TWO;
            case RIGHT_EXTENSION_SHIFTER_TWO:
                return SensorComponent.ComponentType.RIGHT_EXTENSION_SHIFTER_TWO;
            case UNKNOWN:
                return SensorComponent.ComponentType.UNKNOWN;

            default:
                throw new AssertionError("Unhandled Shifting Component " + type);

        }
    }

    /**
     * Decodes componentCode only for BIKE_POWER and SHIFTING. A code those enums do not recognize
     * (fromCode returning null) yields UNKNOWN rather than an error.
     */
    @NonNull
    private static SensorComponent.ComponentType toAntDeviceComponent(
            @NonNull
            ANTDeviceTypeAnt type, int componentCode) {

        final SensorComponent.ComponentType componentType;

        switch (type) {

            case BIKE_POWER: {
                ANTPlusBikePowerComponentType powerComponentType =
                        ANTPlusBikePowerComponentType.fromCode(componentCode);
                componentType = (powerComponentType != null) ? toBikePowerComponent(powerComponentType) :
                        SensorComponent.ComponentType.UNKNOWN;
                break;
            }

            case SHIFTING: {
                ANTPlusShiftingComponentType shiftingComponentType =
                        ANTPlusShiftingComponentType.fromCode(componentCode);
                componentType = (shiftingComponentType != null) ? toShiftingComponent(shiftingComponentType) :
                        SensorComponent.ComponentType.UNKNOWN;
                break;
            }

            // These device types always map to SYSTEM, so the component code is never consulted.
            case PRESSURE_SENSOR_ARRAY:
            case HEART_RATE:
            case BIKE_SPEED_CADENCE:
            case BIKE_CADENCE:
            case BIKE_SPEED:
            case STRIDE_SPEED_DISTANCE:
            case ENV_SENSOR:
            case ENVIRONMENT_SENSOR_LEGACY:
            case BLOOD_PRESSURE:
            case CONTINUOUS_GLUCOSE_MONITOR:
            case ANTFS:
            case MUSCLE_OXYGEN:
            case GEOCACHE_NODE:
            case MULTI_SPORT_SPEED_DISTANCE:
            case RACQUET:
            case WEIGHT_SCALE:
            case DROPPER_SEATPOST:
            case BIKE_RADAR:
            case ACTIVITY_MONITOR:
                componentType = SensorComponent.ComponentType.SYSTEM;
                break;

            // These device types map to UNKNOWN regardless of the component code.
            case FITNESS_EQUIPMENT:
            case BIKE_LIGHTS:
            case SUSPENSION:
            case LIGHT_ELECTRIC_VEHICLE:
            case CONTROL:
            case CONTROL_SHARED_CHANNEL:
            case UNKNOWN:
                componentType = SensorComponent.ComponentType.UNKNOWN;
                break;

            default:
                throw new AssertionError("Unhandled ANT+ device type " + type);

        }

        return componentType;
    }

    /**
     * Treats DI2 as a single system component, passes UNKNOWN through, and throws AssertionError
     * for any other constant.
     */
    @NonNull
    private static SensorComponent.ComponentType toShimanoComponent(
            @NonNull
            ANTDeviceTypeShim type) {

        final SensorComponent.ComponentType componentType;

        switch (type) {

            case DI2:
                componentType = SensorComponent.ComponentType.SYSTEM;
                break;

            case UNKNOWN:
                componentType = SensorComponent.ComponentType.UNKNOWN;
                break;

            default:
                throw new AssertionError("Unhandled Shimano device type " + type);
        }

        return componentType;
    }

}
