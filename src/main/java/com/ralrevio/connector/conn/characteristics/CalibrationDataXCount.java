/*
 * Holds one set of X-counting calibration parameters and converts it between three forms. getData
 * writes a 15-byte main block and a 2-byte extension block, and decode reads those blocks back.
 * serialize and deserialize use a JSON string with one-letter keys. forMotionType builds fixed
 * presets for each built-in motion type. All fields are final and set once in the constructor,
 * with formatRevision always 1. The tag only records where an instance came from: it appears in
 * toString and nowhere else, so instances with the same settings from different sources compare
 * equal.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable calibration set that always reports itself as the X_COUNTING activity; every value is
 * fixed by the constructor and never changes afterwards.
 */
class CalibrationDataXCount implements ActivityControl.CalibrationData {

    /**
     * Shared by serialize and deserialize to log JSON failures before they return null.
     */
    private final static Logger log = new Logger("CalibrationDataXCount");

    /**
     * Records the source of the instance: "fromData" from decode, "deserialize" from deserialize,
     * or the preset's mode name from forMotionType. It is read only by toString and is left out of
     * equals, hashCode and both encodings.
     */
    private final String tag;

    /**
     * Written to the main block as one byte by getData and read back with uint8, so only values 0
     * to 255 survive a byte round trip; the same holds for sensorOrientation, filterFrequency and
     * crossingsPerCount.
     */
    private final int axis;
    /**
     * decode sets this from bit 0 of the flags byte (set gives 1, clear gives 2) unless the
     * extension supplies a second byte, which then overrides it. getData(0) sets that bit only
     * when the value is exactly 1, so any other value reaches the bytes only through the extension
     * block.
     */
    private final int exerciseType; // 1=strength; 2=conditioning
    private final int sensorOrientation;

    private final int filterFrequency;

    /**
     * The one signed field: stored as a two-byte signed value in the main block, so presets can
     * use negatives such as -200.
     */
    private final int cutoff;
    private final int crossingsPerCount; // Number of crossing to register a single count

    private final boolean asymmetric;

    private final int minRepetitionDuration; // Fastest possible repetition duration
    private final int maxRepetitionDuration; // Slowest possible repetition duration

    private final int minAccelerationRange; // Minimum sensor detectable range
    private final int maxAccelerationRange; // Maximum sensor detectable range

    /**
     * Fixed at 1 by the constructor and written first in the extension block by getData(1). decode
     * skips the revision byte it reads, and JSON does not store it, so no input can change it; it
     * still takes part in equals and hashCode.
     */
    private final int formatRevision; // Format revision

    /**
     * Takes every value as given with no range checks; formatRevision is not a parameter.
     */
    CalibrationDataXCount(String tag, int axis, int exerciseType, int sensorOrientation, int filterFrequency,
            int cutoff, int crossingsPerCount, boolean asymmetric, int minRepetitionDuration,
            int maxRepetitionDuration, int minAccelerationRange, int maxAccelerationRange) {
        this.tag = tag;
        this.axis = axis;
        this.exerciseType = exerciseType;
        this.sensorOrientation = sensorOrientation;
        this.filterFrequency = filterFrequency;
        this.cutoff = cutoff;
        this.crossingsPerCount = crossingsPerCount;
        this.asymmetric = asymmetric;
        this.minRepetitionDuration = minRepetitionDuration;
        this.maxRepetitionDuration = maxRepetitionDuration;
        this.minAccelerationRange = minAccelerationRange;
        this.maxAccelerationRange = maxAccelerationRange;
        this.formatRevision = 1;
    }

    @Override
    public String toString() {
        return "CalibrationDataXCount [tag=" + tag + ", axis=" + axis + ", exerciseType=" + exerciseType
                + ", sensorOrientation=" + sensorOrientation + ", filterFrequency=" + filterFrequency + ", cutoff="
                + cutoff + ", crossingsPerCount=" + crossingsPerCount + ", asymmetric=" + asymmetric
                + ", minRepetitionDuration=" + minRepetitionDuration + ", maxRepetitionDuration="
                + maxRepetitionDuration + ", minAccelerationRange=" + minAccelerationRange + ", maxAccelerationRange="
                + maxAccelerationRange + ", formatRevision=" + formatRevision + "]";
    }

    /////////////////////////////////////////////////////////////////
    // CalibrationData Interface
    /////////////////////////////////////////////////////////////////

    @Override
    public ActivityType getActivityType() {
        // Fixed for every instance regardless of exerciseType, so strength presets such as Plank
        // also report X_COUNTING.
        return ActivityType.X_COUNTING;
    }

    /////////////////////////////////////////////////////////////////
    // Data Storage
    /////////////////////////////////////////////////////////////////

    static CalibrationDataXCount decode(byte[] rawData, byte[] rawDataExtension) {
        // Reads the main block in the order getData(0) writes it: flags, axis, sensorOrientation,
        // filterFrequency, two-byte cutoff, crossingsPerCount, then four two-byte values, 15 bytes
        // in all.
        final Decoder decoder = new Decoder(rawData);
        final int args0 = decoder.uint8();
        // Flag bits: 0x01 strength, 0x02 asymmetric, 0x80 extension present; the other bits are
        // ignored. Example: a flags byte of 0x82 gives conditioning, asymmetric, with extension.
        final boolean isStrength = (args0 & 0x01) != 0;
        final boolean asymmetric = (args0 & 0x02) != 0;
        final boolean hasExtension = (args0 & 0x80) != 0;
        // Default taken from the strength flag, kept when there is no extension or the extension
        // is shorter than two bytes.
        int exerciseType = isStrength ? 1 : 2;
        final int axis = decoder.uint8();
        final int sensorOrientation = decoder.uint8();
        final int filterFrequency = decoder.uint8();
        final int cutoff = decoder.sint16();
        final int crossingsPerCount = decoder.uint8();
        final int minRepetitionDuration = decoder.uint16();
        final int maxRepetitionDuration = decoder.uint16();
        final int minAccelerationRange = decoder.uint16();
        final int maxAccelerationRange = decoder.uint16();

        // rawDataExtension is looked at only when the 0x80 flag is set; otherwise it is ignored
        // entirely.
        if (hasExtension) {
            final Decoder decoderExt = new Decoder(rawDataExtension);
            // Each extension byte is read only if present. An empty extension keeps the
            // flag-derived type, and a one-byte extension holds only the revision. With two or
            // more bytes, the second byte replaces exerciseType. The revision byte is consumed
            // only to move the cursor to the type byte; its value is discarded.
            if (decoderExt.remaining() > 0) {
                decoderExt.uint8(); // formatRevision
            }
            // Example: extension bytes {1, 1} with the strength bit clear yield exerciseType 1,
            // while the single byte {1} keeps the default 2.
            exerciseType = decoderExt.remaining() > 0 ? decoderExt.uint8() : exerciseType;
        }

        // The result gets tag "fromData" and formatRevision 1, whatever revision the extension
        // held.
        return new CalibrationDataXCount("fromData", axis, exerciseType, sensorOrientation, filterFrequency, cutoff,
                crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange,
                maxAccelerationRange);
    }

    /**
     * Returns one block per index: 0 is the 15-byte main block and 1 the 2-byte extension. Any
     * other index throws AssertionError, so callers must ask only for these two.
     */
    @Override
    public byte[] getData(int n) {
        try {
            switch (n) {
            case 0:
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a single-byte
                // field above 255 wraps; for example, axis 257 would be written as 1.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final boolean isStrength = exerciseType == 1;
                // The extension flag is always set, so when decode is given these bytes together
                // with block 1, it takes exerciseType from block 1 rather than from the strength
                // bit.
                final boolean hasExtension = true;
                int arg0 = 0;
                // Example: JumpingJacks (type 2, symmetric) gives 0x80, PushUpsWithRotation
                // (asymmetric) gives 0x82, and Plank (type 1) gives 0x81.
                arg0 |= isStrength ? 0x01 : 0x00;
                arg0 |= asymmetric ? 0x02 : 0x00;
                arg0 |= hasExtension ? 0x80 : 0x00;
                baos.write(arg0);
                baos.write(axis);
                baos.write(sensorOrientation);
                baos.write(filterFrequency);
                // Two's complement, low byte first: cutoff -200 is 0xFF38 and is written as 0x38
                // then 0xFF.
                baos.write(Encode.sint16_LE(cutoff));
                baos.write(crossingsPerCount);
                // Each of the four unsigned values takes two bytes, low byte first; for example,
                // maxRepetitionDuration 320 becomes 0x40, 0x01.
                baos.write(Encode.uint16_LE(minRepetitionDuration));
                baos.write(Encode.uint16_LE(maxRepetitionDuration));
                baos.write(Encode.uint16_LE(minAccelerationRange));
                baos.write(Encode.uint16_LE(maxAccelerationRange));
                return baos.toByteArray();
            case 1:
                final ByteArrayOutputStream baosExt = new ByteArrayOutputStream();
                // Revision first, then type, the order in which decode reads them.
                baosExt.write(formatRevision);
                baosExt.write(exerciseType);
                return baosExt.toByteArray();
            default:
                throw new AssertionError("Invalid part " + n);
            }
        } catch (IOException e) {
            // The byte-array writes come from OutputStream, which declares IOException; an
            // in-memory stream does not raise it, so it is rethrown unchecked instead of being
            // declared by getData.
            throw new AssertionError(e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////
    // Serialization
    /////////////////////////////////////////////////////////////////

    @Override
    public String serialize() {
        try {
            // Stores the eleven constructor values under keys a to k in constructor order. tag and
            // formatRevision are not stored, so deserialize recreates them as "deserialize" and 1.
            final JSONObject jo = new JSONObject();

            jo.put("a", axis);
            jo.put("b", exerciseType);
            jo.put("c", sensorOrientation);
            jo.put("d", filterFrequency);
            jo.put("e", cutoff);
            jo.put("f", crossingsPerCount);
            jo.put("g", asymmetric);
            jo.put("h", minRepetitionDuration);
            jo.put("i", maxRepetitionDuration);
            jo.put("j", minAccelerationRange);
            jo.put("k", maxAccelerationRange);

            return jo.toString();
        } catch (JSONException e) {
            log.e("serialize JSONException", e.getMessage());
            e.printStackTrace();
            // A failure yields null rather than a string, so callers must check the result.
            return null;
        }
    }

    static ActivityControl.CalibrationData deserialize(String serialized) {
        try {
            // Malformed text throws JSONException here and leads to the null return below.
            final JSONObject jo = new JSONObject(serialized);

            // Every key a to k must be present and readable as the expected type. Any missing or
            // unreadable key throws JSONException, so the method returns null instead of a partial
            // object.
            final int axis = jo.getInt("a");
            final int exerciseType = jo.getInt("b");
            final int sensorOrientation = jo.getInt("c");
            final int filterFrequency = jo.getInt("d");
            final int cutoff = jo.getInt("e");
            final int crossingsPerCount = jo.getInt("f");
            final boolean asymmetric = jo.getBoolean("g");
            final int minRepetitionDuration = jo.getInt("h");
            final int maxRepetitionDuration = jo.getInt("i");
            final int minAccelerationRange = jo.getInt("j");
            final int maxAccelerationRange = jo.getInt("k");

            // The tag is "deserialize", but equals ignores it, so a copy rebuilt from serialize
            // output compares equal to the original.
            return new CalibrationDataXCount("deserialize", axis, exerciseType, sensorOrientation, filterFrequency,
                    cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration,
                    minAccelerationRange, maxAccelerationRange);

        } catch (JSONException e) {
            log.e("serialize JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////
    // Builtin Settings
    /////////////////////////////////////////////////////////////////

    /**
     * @return pre-saved settings for the supplied mode
     */
    static CalibrationDataXCount forMotionType(CalibrationDataFactory.BuiltInXMotionType mode) {
        // Each call builds a new instance whose tag is the mode name.
        switch (mode) {
        // The counting presets (every case before Plank) use exerciseType 2 and sensorOrientation
        // 0. They differ in axis, filterFrequency, cutoff, crossingsPerCount and the duration and
        // acceleration windows.
        case RunningInPlace:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/2, /** cutoff= **/-200,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/20,
                    /** maxRepetitionDuration= **/45, /** minAccelerationRange= **/80, /** maxAccelerationRange= **/250);

        // One of only two presets, with ChairStepUps, that need 2 crossings per count; all other
        // counting presets use 1.
        case JumpingJacks:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/2, /** cutoff= **/-175,
                    /** crossingsPerCount= **/2, /** asymmetric= **/false, /** minRepetitionDuration= **/50,
                    /** maxRepetitionDuration= **/150, /** minAccelerationRange= **/160, /** maxAccelerationRange= **/280);

        case ForLunges:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-140,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/125,
                    /** maxRepetitionDuration= **/320, /** minAccelerationRange= **/25, /** maxAccelerationRange= **/85);

        case PushUps:
            return new CalibrationDataXCount(mode.name(), /** axis= **/4, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-125,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/75,
                    /** maxRepetitionDuration= **/300, /** minAccelerationRange= **/15, /** maxAccelerationRange= **/90);

        // The only preset with asymmetric set and the only one with a positive cutoff.
        case PushUpsWithRotation:
            return new CalibrationDataXCount(mode.name(), /** axis= **/1, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/60,
                    /** crossingsPerCount= **/1, /** asymmetric= **/true, /** minRepetitionDuration= **/175,
                    /** maxRepetitionDuration= **/540, /** minAccelerationRange= **/70, /** maxAccelerationRange= **/125);

        case Squats:
            return new CalibrationDataXCount(mode.name(), /** axis= **/4, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-40,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/120,
                    /** maxRepetitionDuration= **/450, /** minAccelerationRange= **/30, /** maxAccelerationRange= **/140);

        case TricepsDips:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-130,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/100,
                    /** maxRepetitionDuration= **/390, /** minAccelerationRange= **/20, /** maxAccelerationRange= **/100);

        case MountainClimbers:
            return new CalibrationDataXCount(mode.name(), /** axis= **/4, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/2, /** cutoff= **/-88,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/30,
                    /** maxRepetitionDuration= **/150, /** minAccelerationRange= **/55, /** maxAccelerationRange= **/170);

        case Skipping:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-150,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/35,
                    /** maxRepetitionDuration= **/60, /** minAccelerationRange= **/75, /** maxAccelerationRange= **/300);

        case BoxSquat:
            return new CalibrationDataXCount(mode.name(), /** axis= **/4, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-20,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/135,
                    /** maxRepetitionDuration= **/300, /** minAccelerationRange= **/20, /** maxAccelerationRange= **/150);

        case WallPushUps:
            return new CalibrationDataXCount(mode.name(), /** axis= **/4, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-20,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/80,
                    /** maxRepetitionDuration= **/380, /** minAccelerationRange= **/20, /** maxAccelerationRange= **/100);

        case AbdominalCrunches:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-20,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/90,
                    /** maxRepetitionDuration= **/260, /** minAccelerationRange= **/20, /** maxAccelerationRange= **/160);

        case BentLegRaises:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-140,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/150,
                    /** maxRepetitionDuration= **/400, /** minAccelerationRange= **/30, /** maxAccelerationRange= **/85);

        case ChairStepUps:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/2, /** cutoff= **/-155,
                    /** crossingsPerCount= **/2, /** asymmetric= **/false, /** minRepetitionDuration= **/65,
                    /** maxRepetitionDuration= **/525, /** minAccelerationRange= **/80, /** maxAccelerationRange= **/280);

        case PlieSquats:
            return new CalibrationDataXCount(mode.name(), /** axis= **/4, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-20,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/160,
                    /** maxRepetitionDuration= **/400, /** minAccelerationRange= **/35, /** maxAccelerationRange= **/130);

        case DiamondPushUps:
            return new CalibrationDataXCount(mode.name(), /** axis= **/4, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-125,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/75,
                    /** maxRepetitionDuration= **/300, /** minAccelerationRange= **/15, /** maxAccelerationRange= **/110);

        case WidePushUps:
            return new CalibrationDataXCount(mode.name(), /** axis= **/4, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-125,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/75,
                    /** maxRepetitionDuration= **/400, /** minAccelerationRange= **/20, /** maxAccelerationRange= **/220);

        case OneLegDeadLifts:
            return new CalibrationDataXCount(mode.name(), /** axis= **/2, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-75,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/180,
                    /** maxRepetitionDuration= **/550, /** minAccelerationRange= **/70, /** maxAccelerationRange= **/220);

        case BearCrawls:
            return new CalibrationDataXCount(mode.name(), /** axis= **/1, /** exerciseType= **/2,
                    /** sensorOrientation= **/0, /** filterFrequency= **/1, /** cutoff= **/-5,
                    /** crossingsPerCount= **/1, /** asymmetric= **/false, /** minRepetitionDuration= **/30,
                    /** maxRepetitionDuration= **/200, /** minAccelerationRange= **/10, /** maxAccelerationRange= **/50);

        // Plank and BirdDog fall through to the same return, so their settings are identical apart
        // from the tag.
        case Plank:
        case BirdDog:
            // The Plank, BirdDog, SidePlank and WallSit presets use exerciseType 1 and axis 7 with
            // every counting value zero; only sensorOrientation (32, 12 or 1) tells them apart.
            return new CalibrationDataXCount(mode.name(), /** axis= **/7, /** exerciseType= **/1,
                    /** sensorOrientation= **/32, /** filterFrequency= **/0, /** cutoff= **/0,
                    /** crossingsPerCount= **/0, /** asymmetric= **/false, /** minRepetitionDuration= **/0,
                    /** maxRepetitionDuration= **/0, /** minAccelerationRange= **/0, /** maxAccelerationRange= **/0);

        case SidePlank:
            return new CalibrationDataXCount(mode.name(), /** axis= **/7, /** exerciseType= **/1,
                    /** sensorOrientation= **/12, /** filterFrequency= **/0, /** cutoff= **/0,
                    /** crossingsPerCount= **/0, /** asymmetric= **/false, /** minRepetitionDuration= **/0,
                    /** maxRepetitionDuration= **/0, /** minAccelerationRange= **/0, /** maxAccelerationRange= **/0);

        case WallSit:
            return new CalibrationDataXCount(mode.name(), /** axis= **/7, /** exerciseType= **/1,
                    /** sensorOrientation= **/1, /** filterFrequency= **/0, /** cutoff= **/0,
                    /** crossingsPerCount= **/0, /** asymmetric= **/false, /** minRepetitionDuration= **/0,
                    /** maxRepetitionDuration= **/0, /** minAccelerationRange= **/0, /** maxAccelerationRange= **/0);

        // Any mode without a case above throws AssertionError naming it, so a new enum value needs
        // its own case here.
        default:
            throw new AssertionError(mode.name());
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same twelve fields that equals compares, using multiplier 31. For the boolean
        // it adds 1231 or 1237, the values Boolean.hashCode uses. tag is left out, matching
        // equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + (asymmetric ? 1231 : 1237);
        result = prime * result + axis;
        result = prime * result + crossingsPerCount;
        result = prime * result + cutoff;
        result = prime * result + exerciseType;
        result = prime * result + filterFrequency;
        result = prime * result + formatRevision;
        result = prime * result + maxAccelerationRange;
        result = prime * result + maxRepetitionDuration;
        result = prime * result + minAccelerationRange;
        result = prime * result + minRepetitionDuration;
        result = prime * result + sensorOrientation;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never compares equal to this one.
        if (getClass() != obj.getClass())
            return false;
        // Compares every field except tag, so instances built from bytes, JSON or a preset match
        // whenever their settings do.
        CalibrationDataXCount other = (CalibrationDataXCount) obj;
        if (asymmetric != other.asymmetric)
            return false;
        if (axis != other.axis)
            return false;
        if (crossingsPerCount != other.crossingsPerCount)
            return false;
        if (cutoff != other.cutoff)
            return false;
        if (exerciseType != other.exerciseType)
            return false;
        if (filterFrequency != other.filterFrequency)
            return false;
        if (formatRevision != other.formatRevision)
            return false;
        if (maxAccelerationRange != other.maxAccelerationRange)
            return false;
        if (maxRepetitionDuration != other.maxRepetitionDuration)
            return false;
        if (minAccelerationRange != other.minAccelerationRange)
            return false;
        if (minRepetitionDuration != other.minRepetitionDuration)
            return false;
        if (sensorOrientation != other.sensorOrientation)
            return false;
        return true;
    }

}
