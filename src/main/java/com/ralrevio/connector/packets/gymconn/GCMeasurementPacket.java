/*
 * Decodes a fitness-equipment measurement record from a Decoder into an unmodifiable map keyed by
 * FEMeasurementDataType, holding only the fields whose flag bits say they are present. The
 * decoding constructor reads a leading flags byte, then up to four more flag bytes, then each
 * present field in a fixed order with its own width and scale. The second constructor merges two
 * decoded packets, so a record spread over several packets, whose first and last are marked by the
 * start and end bits, can be gathered into one view. Readers use getValue and hasValue through the
 * Data interface, and a field that is absent reads as null.
 */
package com.ralrevio.connector.packets.gymconn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.EnergyConverter;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.Data;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class GCMeasurementPacket extends Packet implements Data  {

    private final boolean packetStart;
    private final boolean packetEnd;

    /**
     * Only present fields get entries; both constructors wrap a fresh EnumMap as unmodifiable, so
     * merging never alters the source packets.
     */
    @NonNull private final Map<FEMeasurementDataType, Object> values;

    /**
     * Copies prev's values first and curr's last, so a field in both takes curr's value and a
     * field only in prev carries over. The start and end flags come from curr alone. With prev
     * null the result holds just curr's fields.
     */
    public GCMeasurementPacket(@Nullable GCMeasurementPacket prev, @NonNull GCMeasurementPacket curr) {
        super(Type.GCMeasurementPacket);
        Map<FEMeasurementDataType, Object> values = new EnumMap<FEMeasurementDataType, Object>(FEMeasurementDataType.class);
        if (prev != null) {
            values.putAll(prev.values);
        }
        values.putAll(curr.values);

        this.values = Collections.unmodifiableMap(values);
        packetStart = curr.isPacketStart();
        packetEnd = curr.isPacketEnd();
    }

    public GCMeasurementPacket(@NonNull Decoder d) {
        super(Type.GCMeasurementPacket);

        Map<FEMeasurementDataType, Object> values = new EnumMap<FEMeasurementDataType, Object>(FEMeasurementDataType.class);

        // parts[0] is always read, and its bits 0x01 to 0x08 each say whether one more flag byte
        // follows, in that order. A byte that is not read stays zero. For example, parts[0] = 0x11
        // reads parts[1] only and sets packetStart.
        final byte[] parts = new byte[5];
        parts[0] = (byte)d.uint8();
        if ((parts[0] & 0x01) > 0x00) parts[1] = (byte)d.uint8();
        if ((parts[0] & 0x02) > 0x00) parts[2] = (byte)d.uint8();
        if ((parts[0] & 0x04) > 0x00) parts[3] = (byte)d.uint8();
        if ((parts[0] & 0x08) > 0x00) parts[4] = (byte)d.uint8();

        // Bits 0x10 and 0x20 of the first byte mark the first and last packet of a record; the
        // merging constructor takes them from the newer packet.
        packetStart = (parts[0] & 0x10) == 0x10;
        packetEnd = (parts[0] & 0x20) == 0x20;

        // Indexes 6 to 26 select the fields. The blocks below must keep this order, because each
        // present field takes its bytes from the decoder in turn, and skipping or reordering one
        // would misalign every later field.
        final boolean[] presents = Decoder.flags(parts);
        boolean present_ElapsedWorkoutTime  = presents[6];
        boolean present_RemainingWorkoutTime = presents[7];;
        boolean present_Heartrate = presents[8];
        boolean present_LevelIntensity = presents[9];
        boolean present_Resistance = presents[10];
        boolean present_Speed = presents[11];
        boolean present_Cadence = presents[12];
        boolean present_Movements = presents[13];
        boolean present_HorizontalDistance = presents[14];
        boolean present_VerticalDistance  = presents[15];
        boolean present_VerticalDistanceNegative = presents[16];
        boolean present_Energy = presents[17];
        boolean present_EnergyRate = presents[18];
        boolean present_METs = presents[19];
        boolean present_Power = presents[20];
        boolean present_Torque = presents[21];
        boolean present_Gear = presents[22];
        boolean present_Grade = presents[23];
        boolean present_Angle = presents[24];
        boolean present_FloorRate = presents[25];
        boolean present_Floors = presents[26];

        if (present_ElapsedWorkoutTime) {
            final TimePeriod elapsedWorkoutTime = TimePeriod.fromSeconds(d.uint16());
            values.put(FEMeasurementDataType.ELAPSED_WORKOUT_TIME, elapsedWorkoutTime);
        }

        if (present_RemainingWorkoutTime) {
            final TimePeriod remainingWorkoutTime = TimePeriod.fromSeconds(d.uint16());
            values.put(FEMeasurementDataType.REMAINING_WORKOUT_TIME, remainingWorkoutTime);
        }

        if (present_Heartrate) {
            int heartrateBPM = d.uint8();
            values.put(FEMeasurementDataType.HEARTRATE_BPM, heartrateBPM);
        }

        if (present_LevelIntensity) {
            int levelIntensity = d.uint8();
            values.put(FEMeasurementDataType.LEVEL_INTENSITY, levelIntensity);
        }

        if (present_Resistance) {
            // Raw value is in tenths: 45 gives 4.5.
            double resistance = d.uint16() / 10.0;
            values.put(FEMeasurementDataType.RESISTANCE, resistance);
        }

        if (present_Speed) {
            // Raw value is in hundredths of km/h: 1250 gives 12.5 km/h.
            final Speed speed = Speed.fromKilometersPerHour(d.uint16() / 100.0);
            values.put(FEMeasurementDataType.SPEED, speed);
        }

        if (present_Cadence) {
            final Rate cadence = Rate.fromEventsPerMinute(d.uint16() / 10.0);
            values.put(FEMeasurementDataType.CADENCE, cadence);
        }

        if (present_Movements) {
            int movements = d.uint16();
            values.put(FEMeasurementDataType.MOVEMENTS, movements);
        }

        if (present_HorizontalDistance) {
            // Three-byte whole meters, unlike the vertical distances below, which are in tenths of
            // a meter.
            final Distance horizontalDistance = Distance.fromMeters(d.uint24());
            values.put(FEMeasurementDataType.HORIZONTAL_DISTANCE, horizontalDistance);
        }

        if (present_VerticalDistance) {
            final Distance verticalDistance = Distance.fromMeters(d.uint16() / 10.0);
            values.put(FEMeasurementDataType.VERTICAL_DISTANCE, verticalDistance);
        }

        if (present_VerticalDistanceNegative) {
            final Distance verticalDistanceNegative = Distance.fromMeters(d.uint16() / 10.0);
            values.put(FEMeasurementDataType.VERTICAL_DISTANCE_NEGATIVE, verticalDistanceNegative);
        }

        if (present_Energy) {
            // The raw two-byte count goes through EnergyConverter before being stored as joules.
            final Energy energy = Energy.fromJoules(EnergyConverter.Cal_to_metabolicJoules(d.uint16()));
            values.put(FEMeasurementDataType.ENERGY, energy);
        }

        if (present_EnergyRate) {
            final Rate energyRate = Rate.fromEventsPerHour(d.uint16());
            values.put(FEMeasurementDataType.ENERGY_RATE, energyRate);
        }

        if (present_METs) {
            // One byte in tenths: 52 gives 5.2.
            double METs = d.uint8() / 10.0;
            values.put(FEMeasurementDataType.METS, METs);
        }

        if (present_Power) {
            final Power power = Power.fromWatts(d.uint16());
            values.put(FEMeasurementDataType.POWER, power);
        }

        if (present_Torque) {
            final Torque torque = Torque.fromNewtonMeters(d.uint16() / 10.0);
            values.put(FEMeasurementDataType.TORQUE, torque);
        }

        if (present_Gear) {
            int gear = d.uint8();
            values.put(FEMeasurementDataType.GEAR, gear);
        }

        if (present_Grade) {
            // Grade is in tenths of a percent: 35 gives 3.5 percent.
            final Angle grade = Angle.fromPercent(d.uint16() / 10.0);
            values.put(FEMeasurementDataType.GRADE, grade);
        }

        if (present_Angle) {
            // Angle is in hundredths of a degree: 350 gives 3.5 degrees.
            final Angle angle = Angle.fromDegrees(d.uint16() / 100.0);
            values.put(FEMeasurementDataType.ANGLE, angle);
        }

        if (present_FloorRate) {
            // Floor rate and floor count are both in hundredths: 150 gives 1.5.
            Rate floorRate = Rate.fromEventsPerMinute(d.uint16() / 100.0);
            values.put(FEMeasurementDataType.FLOOR_RATE, floorRate);
        }

        if (present_Floors) {
            double floors = d.uint16() / 100.0;
            values.put(FEMeasurementDataType.FLOORS, floors);
        }

        this.values = Collections.unmodifiableMap(values);
    }

    @Override
    @Nullable
    public Object getValue(@NonNull FEMeasurementDataType type) { 
        return values.get(type); 
    }

    @Override
    public boolean hasValue(@NonNull FEMeasurementDataType type) {
        // A null lookup counts as absent.
        return getValue(type) != null;
    }

    public boolean isPacketStart() {
        return packetStart;
    }

    public boolean isPacketEnd() {
        return packetEnd;
    }

    @Override
    public String toString() {
        // Lists no field values; read the contents through getValue.
        return "GCMeasurementPacket []";
    }
}
