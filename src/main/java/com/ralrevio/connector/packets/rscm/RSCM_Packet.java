/*
 * Holds one running speed and cadence reading, with each field paired with a flag saying whether
 * it was supplied. A packet can be filled in three ways: from a raw characteristic value, from
 * nullable arguments where null means absent, or from a reception time followed by the chained
 * setters. Getters and setters share the instance lock, while toString reads the fields without
 * it. The setters mask distance and step counts to 32 bits using the rollover constants.
 */
package com.ralrevio.connector.packets.rscm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class RSCM_Packet extends Packet {

    /**
     * Both rollovers equal the largest unsigned 32-bit value and serve as masks, so a long above
     * it keeps only its low 32 bits.
     */
    public static final long ROLLOVER_TOTAL_DISTANCE = 0xffffffffL;
    public static final long ROLLOVER_ACCUMULATED_STEPS = 0xffffffffL;

    private boolean cadencePresent = false;
    private boolean totalDistancePresent = false;
    private boolean accumulatedStepsPresent = false;
    private boolean speedPresent = false;
    private boolean strideLengthPresent = false;
    private boolean isRunningPresent = false;

    private int instantaneousCadenceRpm; // Instantaneous cadence in RPM
    private long totalDistance_1_10m; // Total accumulated distance in 1/10th of a meter.
    private long accumulatedSteps; // The sum of all steps
    private double speedMps; // Instantaneous Speed in meters per second
    private double instantaneousStrideLengthMeters; // Instantaneous stride length in meters
    private boolean isRunning; // true if running

    /**
     * Starts with every present flag false. The setters then fill in fields and their flags one at
     * a time, each returning this so calls can chain.
     */
    public RSCM_Packet(long receptionTimeMsSinceRef) {
        super(Type.RSCM_Packet, receptionTimeMsSinceRef);
    }

    /**
     * Constructor to explicitly create this packet.
     */
    public RSCM_Packet(Integer cadenceRpm, Integer totalDistanceM, Float speedMps, Float strideLengthMeters, Boolean isRunning) {
        super(Type.RSCM_Packet);

        // Each argument sets its own present flag and value. Accumulated steps cannot be given
        // here, so they stay absent.
        if (cadenceRpm != null) {
            cadencePresent = true;
            this.instantaneousCadenceRpm = cadenceRpm;
        } else {
            cadencePresent = false;
            this.instantaneousCadenceRpm = 0; // Explicitly set it to ensure deterministic behavior when to string is called on a packet that doesn't have the data present
        }

        if (totalDistanceM != null) {
            totalDistancePresent = true;
            // Meters are scaled to tenths, so 42 m is stored as 420; the product is computed in
            // int arithmetic before it widens to long.
            this.totalDistance_1_10m = totalDistanceM * 10; // Total Distance (meters) to deci-meters.
        } else {
            totalDistancePresent = false;
            this.totalDistance_1_10m = 0;
        }

        if (speedMps != null) {
            speedPresent = true;
            // The Float widens to double, so 0.1f is kept as 0.10000000149011612 rather than 0.1.
            this.speedMps = speedMps;
        } else {
            speedPresent = false;
            this.speedMps = 0;
        }

        if (strideLengthMeters != null) {
            strideLengthPresent = true;
            this.instantaneousStrideLengthMeters = strideLengthMeters;
        } else {
            strideLengthPresent = false;
            this.instantaneousStrideLengthMeters = 0;
        }

        if (isRunning != null) {
            isRunningPresent = true;
            this.isRunning = isRunning;
        } else {
            isRunningPresent = false;
            this.isRunning = false;
        }

    }

    public RSCM_Packet(byte[] data) {
        super(Type.RSCM_Packet);

        int flags = Decode.uint8(data[0]);

        // Parsing packet header -- order of this packet must match the parsing logic
        strideLengthPresent = (flags & 0x01) > 0;
        totalDistancePresent = (flags & 0x02) > 0;
        // Bit 0x04 carries the running state itself rather than a presence bit, so isRunning is
        // always marked present in parsed packets.
        isRunning = (flags & 0x04) > 0;
        isRunningPresent = true;


        // Speed in 1/256 M/S
        speedMps = ((double)(Decode.uint16(data[1], data[2]))) / (double) 256;
        // Speed and cadence have no flag bit, and bytes 1 to 3 are always read, so data needs at
        // least 4 bytes.
        speedPresent = true;

        // Instantaneous cadence -- in RPM
        instantaneousCadenceRpm = Decode.uint8(data[3]);
        cadencePresent = true;

        // Optional fields follow from byte 4 in flag order: stride (2 bytes) and then distance (4
        // bytes). With both flags set, the array needs 10 bytes.
        int offset = 4;
        if (strideLengthPresent) {
            // The raw value is in hundredths of a meter, so 150 gives 1.5 m. Java evaluates the
            // arguments left to right, so the postfix increments take bytes 4 and 5 in that order.
            instantaneousStrideLengthMeters = (double)(Decode.uint16(data[offset++], data[offset++])) / (double) 100;
        }

        if (totalDistancePresent) {
            // Distance is stored as read, in tenths of a meter, so a raw 1234 means 123.4 m;
            // accumulated steps are never parsed from the raw value.
            totalDistance_1_10m = Decode.uint32(data[offset++], data[offset++], data[offset++], data[offset++]);
        }
    }

    public synchronized int getInstantaneousCadenceRpm() {
        return instantaneousCadenceRpm;
    }

    public synchronized double getSpeedMps() {
        return speedMps;
    }

    public synchronized double getInstantaneousStrideLengthMeters() {
        return instantaneousStrideLengthMeters;
    }

    public synchronized long getTotalDistance_1_10m() {
        return totalDistance_1_10m;
    }
    public synchronized long getAccumulatedSteps() {
        return accumulatedSteps;
    }

    public synchronized boolean hasCadence() {
        return cadencePresent;
    }

    public synchronized boolean hasSpeed() {
        return speedPresent;
    }

    public synchronized boolean hasStrideLength() {
        return strideLengthPresent;
    }

    public synchronized boolean hasIsRunning() { return isRunningPresent; }

    public synchronized boolean hasTotalDistance() {
        return totalDistancePresent;
    }

    public synchronized boolean hasAccumulatedSteps() {
        return accumulatedStepsPresent;
    }

    public synchronized boolean isRunning() { return isRunning; }

    public synchronized RSCM_Packet setCadenceRpm(int cadenceRpm) {
        this.instantaneousCadenceRpm = cadenceRpm;
        this.cadencePresent = true;
        return this;
    }

    public synchronized RSCM_Packet setSpeedMps(double speedMps) {
        this.speedMps = speedMps;
        this.speedPresent = true;
        return this;
    }

    public synchronized RSCM_Packet setStrideLengthMeters(double strideLengthMeters) {
        this.instantaneousStrideLengthMeters = strideLengthMeters;
        this.strideLengthPresent = true;
        return this;
    }

    public synchronized RSCM_Packet setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
        this.isRunningPresent = true;
        return this;
    }

    /**
     * Set total distance in units of 1/10th of a meter
     *
     * @param totalDistance_1_10m the total distance
     */
    public synchronized RSCM_Packet setTotalDistance_1_10m(long totalDistance_1_10m) {
        // Masking keeps the low 32 bits, so 0x100000005 is stored as 5 and -1 becomes 0xffffffff.
        this.totalDistance_1_10m = ROLLOVER_TOTAL_DISTANCE & totalDistance_1_10m;
        this.totalDistancePresent = true;
        return this;
    }

    public synchronized RSCM_Packet setAccumulatedSteps(long accumulatedSteps) {
        // Applies the same 32-bit wrap as total distance.
        this.accumulatedSteps = ROLLOVER_ACCUMULATED_STEPS & accumulatedSteps;
        this.accumulatedStepsPresent = true;
        return this;
    }

    /**
     * Value fields print even when absent, showing their default of 0 in that case; accumulated
     * steps and most presence flags are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RSCM_Packet [");
        sb.append("hasStrideLength=").append(strideLengthPresent);
        sb.append(", hasTotalDistance=").append(totalDistancePresent);
        sb.append(", cadenceRpm=").append(instantaneousCadenceRpm);
        sb.append(", speedMps=").append(speedMps);
        sb.append(", strideLengthMeters=").append(instantaneousStrideLengthMeters);
        sb.append(", isRunning=").append(isRunning);
        sb.append(", totalDistance_1_10m=").append(totalDistance_1_10m);
        sb.append("]");
        return sb.toString();
    }
}
