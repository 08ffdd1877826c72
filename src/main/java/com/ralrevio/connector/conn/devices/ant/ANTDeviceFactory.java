/*
 * Maps ANT connection parameters to a concrete device object. Only the SENSOR connection type is
 * handled: its parameters are cast to sensor parameters, and the sensor type picks one of nine
 * device classes. Listed sensor types that have no device class, any unlisted sensor type and any
 * other connection type end in an AssertionError.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class ANTDeviceFactory {

    /**
     * Builds a new device on each call and never returns null, because every path either
     * constructs a device or throws.
     */
    public static BaseDevice create(@NonNull Context context,
                                    @NonNull ANTConnectionParams cp,
                                    @NonNull BaseDevice.Observer observer) {
        final ANTConnectionParams.AntConnectionType connectionType = cp.getAntConnectionType();

        switch (connectionType) {
            case SENSOR:
                // The cast assumes that parameters reporting SENSOR are ANTSensorConnectionParams;
                // any other class fails here with a ClassCastException.
                final ANTSensorConnectionParams sensorParams = (ANTSensorConnectionParams) cp;
                final ANTSensorType sensorType = sensorParams.getAntSensorType();

                switch (sensorType) {
                    case ANTPLUS_HEART_RATE:
                        return new ANTHeartRateDevice(context, sensorParams, observer);
                    case ANTPLUS_BIKE_CADENCE:
                        return new ANTCadenceDevice(context, sensorParams, observer);
                    case ANTPLUS_BIKE_SPEED:
                        return new ANTSpeedDevice(context, sensorParams, observer);
                    case ANTPLUS_STRIDE:
                        return new ANTStrideDevice(context, sensorParams, observer);
                    case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                        return new ANTSpeedCadenceDevice(context, sensorParams, observer);
                    case ANTPLUS_BIKE_POWER:
                        return new ANTDeviceBikePower(context, sensorParams, observer);
                    case ANTPLUS_MUSCLE_OXYGEN:
                        return new ANTDeviceMuscleOxygen(context, sensorParams, observer);
                    case ANTPLUS_SHIFTING:
                        return new ANTDeviceShifting(context, sensorParams, observer);
                    case SHIMANO_DI2:
                        return new ANTDeviceShimanoDi2(context, sensorParams, observer);
                    // These sensor types are known but have no device class, so asking for one
                    // throws instead of returning null.
                    case ANTPLUS_BLOOD_PRESSURE_MONITOR:
                    case ANTPLUS_CONTROLLABLE_DEVICE:
                    case ANTPLUS_ENVIRONMENT:
                    case ANTPLUS_GEOCACHE_NODE:
                    case ANTPLUS_SYNC:
                    case ANTPLUS_WEIGHT_SCALE:
                    case ANTPLUS_FITNESS_EQUIPMENT:
                    case ANTPLUS_ACTIVITY_MONITOR:
                    case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
                    case ANTPLUS_CONTROL_HUB:
                    case ANTPLUS_LIGHTS:
                    case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
                    case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
                    case ANTPLUS_PRESSURE_SENSOR_ARRAY:
                    case ANTPLUS_RACQUET:
                    case ANTPLUS_RADAR:
                    case ANTPLUS_SEAT_POST:
                    case ANTPLUS_SUSPENSION:
                        throw new AssertionError("No device class defined for " + sensorType);
                }

                // Reached only for a sensor type value that the switch above does not list.
                throw new AssertionError(sensorType.name());

        }

        // Reached only for connection types other than SENSOR, since the SENSOR case always
        // returns or throws.
        throw new AssertionError(connectionType.name());
    }
}
