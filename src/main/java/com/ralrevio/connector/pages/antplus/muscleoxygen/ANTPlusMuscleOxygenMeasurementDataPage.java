/*
 * Decodes a received muscle oxygen measurement payload once, in the constructor, into final
 * fields. B1 becomes the event count, B2 is expanded bit by bit into Notification values, and B3
 * is split into an ANT-FS flag and a measurement interval code. B4–B7 are unpacked into a 12-bit
 * total hemoglobin value and two 10-bit saturation values. Each of those three raw values is both
 * scaled to a double and classified as VALID, AMBIENT_LIGHT_TOO_HIGH or INVALID, and the scaled
 * double is kept even when the state is not VALID.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * MOX Muscle Oxygen Datapage (0x01)
 *
 *    B0: page number
 *    B1: Event Count
 *    B2: Notifications
 *    B3: ANT+ Interoperability Capabilities
 *    B4-B7: Total Hemoglobin Concentration (12 bits),
 *           Previous Saturated Hemoglobin Percent (10 bits),
 *           Current Saturated Hemoglobin Percent (10 bits)
 *
 */
public class ANTPlusMuscleOxygenMeasurementDataPage extends ANTPlusMuscleOxygenDataPage
{

    /**
     * Notifications
     */
    public enum Notification {

        UTC_TIME_SET(0),
        UTC_TIME_REQUIRED(1),

        /**
         * Every notification bit other than 0 and 1 maps here; because the result is a Set,
         * several such bits appear as one UNKNOWN entry.
         */
        UNKNOWN(0xFFFF),
        ;

        private static final Notification[] ALL_NOTIFICATIONS = Notification.values();


        private final int code; // the bit number corresponding to this notification

        // the page is like a bitmask and we may have more than one of these notifications at a time,
        // so we need to grab each one separately

        Notification(int notificationBitNumber) {
            this.code = notificationBitNumber;
        }

        public int getCode() {
            return code;
        }

        public static Notification fromCode(int code) {
            for (Notification notification : ALL_NOTIFICATIONS) {
                if (notification.code == code) {
                    return notification;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Capabilities
     */
    public enum Capability {

        /**
         * ANTFS's code is the mask of bit 0, while the interval codes are the unshifted value of
         * bits 1–3: bits 001 give 2 (4 Hz) and bits 011 give 6 (1 Hz).
         */
        ANTFS(1),
        MEASUREMENT_INTERVAL_4HZ(2),
        MEASUREMENT_INTERVAL_2HZ(4),
        MEASUREMENT_INTERVAL_1HZ(6),
        MEASUREMENT_INTERVAL_HALF_HZ(8),

        /**
         * Interval patterns 0x0A, 0x0C and 0x0E match no constant and map to UNKNOWN.
         */
        UNKNOWN(0xFFFF),
        ;

        private static final Capability[] ALL_CAPABILITIES = Capability.values();

        private final int code;

        Capability(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Capability fromCode(int code) {
            for (Capability capability : ALL_CAPABILITIES) {
                if (capability.code == code) {
                    return capability;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Reading State
     */
    public enum ReadingState {

        /**
         * Set for each measured value by hemoglobinReadingState or saturationReadingState from its
         * raw field.
         */
        VALID,
        AMBIENT_LIGHT_TOO_HIGH,
        INVALID,

    }

    private final int eventCount;

    private final Set<Notification> notifications;

    private final Set<Capability> capabilities;

    private final ReadingState totalHemoglobinConcentrationReadingState;

    private final double totalHemoglobinConcentration;


    private final ReadingState previousSaturatedHemoglobinPercentReadingState;

    private final double previousSaturatedHemoglobinPercent;


    private final ReadingState currentSaturatedHemoglobinPercentReadingState;

    private final double currentSaturatedHemoglobinPercent;

    public ANTPlusMuscleOxygenMeasurementDataPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        Decoder decoder = new Decoder(antDataMessagePayload);

        // Skips B0, which Factory.create has already dispatched on.
        decoder.uint8();

        eventCount = decoder.uint8();

        notifications = parseNotifications(decoder.uint8());

        capabilities = parseCapabilities(decoder.uint8());

        // B4–B7 are taken as one block and split by Decode.unsignedBits at bit offsets 0, 12 and
        // 22, with widths 12, 10 and 10 adding up to 32.
        byte[] expectedLength12BitBytes = decoder.bytes(4);

        int totalHemoglobinRawValue = (int) Decode.unsignedBits(expectedLength12BitBytes, 0, 12);
        int previousSaturatedHemoglobinRawValue = (int) Decode.unsignedBits(expectedLength12BitBytes, 12, 10);
        int currentSaturatedHemoglobinRawValue = (int) Decode.unsignedBits(expectedLength12BitBytes, 22, 10);


        totalHemoglobinConcentrationReadingState = hemoglobinReadingState(totalHemoglobinRawValue);
        // Scaled whatever the reading state: raw 1234 gives 12.34, and the invalid marker 0xFFF
        // still gives 40.95.
        totalHemoglobinConcentration = totalHemoglobinRawValue * 0.01;

        previousSaturatedHemoglobinPercentReadingState = saturationReadingState(previousSaturatedHemoglobinRawValue);
        // Scaled by 0.1: raw 655 gives 65.5, and the ambient-light marker 0x3FE still gives 102.2.
        previousSaturatedHemoglobinPercent = previousSaturatedHemoglobinRawValue * 0.1;

        currentSaturatedHemoglobinPercentReadingState = saturationReadingState(currentSaturatedHemoglobinRawValue);
        currentSaturatedHemoglobinPercent = currentSaturatedHemoglobinRawValue * 0.1;
    }

    private static Set<Notification> parseNotifications(int allBits) {

        Set<Notification> notifications = new HashSet<>();

        // Each set bit i becomes Notification.fromCode(i): B2 = 0x03 gives UTC_TIME_SET and
        // UTC_TIME_REQUIRED, and 0x04 gives UNKNOWN.
        for (int i = 0; i <= 8; i++) {
            int mask = 1 << i;
            int normalizedToBit0 = allBits & mask;
            if (normalizedToBit0 > 0) {
                notifications.add(Notification.fromCode(i));
            }
        }

        return notifications;

    }

    private static Set<Capability> parseCapabilities(int allBits) {

        Set<Capability> capabilities = new HashSet<>();

        // bit 0 is the ANT-FS flag, bits 1-3 hold the measurement interval
        int antFsBitMask = 1;
        // 0xE selects bits 1–3 without shifting, so the values matched against Capability codes
        // are even numbers from 2 to 14.
        int measurementIntervalBitMask = 0xE;

        int antFsCode = allBits & antFsBitMask; // it's already in bit 0
        if (antFsCode > 0) {
            // antFsCode can only be 1 at this point, which gives ANTFS.
            capabilities.add(Capability.fromCode(antFsCode));
        }

        int measurementIntervalBits = allBits & measurementIntervalBitMask;
        if (measurementIntervalBits > 0) {
            // An interval of zero adds nothing. For example, B3 = 0x05 yields ANTFS plus
            // MEASUREMENT_INTERVAL_2HZ (0x04), and B3 = 0x0B yields ANTFS plus UNKNOWN (0x0A).
            capabilities.add(Capability.fromCode(measurementIntervalBits));
        }

        return capabilities;
    }

    private static ReadingState hemoglobinReadingState(int rawValue) {
        final ReadingState result;

        // The ambient-light marker 0xFFE (4094) is tested first because it lies outside the 0–4000
        // range and would otherwise be classed INVALID. 0xFFF and any other value outside
        // MessageUtils.inRange(rawValue, 0, 4000) are INVALID, and the rest are VALID.
        if (rawValue == 0xFFE) {

            result = ReadingState.AMBIENT_LIGHT_TOO_HIGH;

        } else if (rawValue == 0xFFF || !MessageUtils.inRange(rawValue, 0, 4000)) {

            result = ReadingState.INVALID;

        } else {

            result = ReadingState.VALID;
        }

        return result;
    }

    private static ReadingState saturationReadingState(int rawValue) {
        final ReadingState result;

        // The same scheme applies to the 10-bit saturation fields: 0x3FE (1022) means too much
        // ambient light, and 0x3FF or anything outside the 0–1000 range is INVALID.
        if (rawValue == 0x3FE) {

            result = ReadingState.AMBIENT_LIGHT_TOO_HIGH;

        } else if (rawValue == 0x3FF || !MessageUtils.inRange(rawValue, 0, 1000)) {

            result = ReadingState.INVALID;

        } else {

            result = ReadingState.VALID;
        }

        return result;
    }

    public int getEventCount() {
        return eventCount;
    }

    public Set<Notification> getNotifications() {
        return notifications;
    }

    public Set<Capability> getCapabilities() {
        return capabilities;
    }

    public ReadingState getTotalHemoglobinConcentrationReadingState() {
            return totalHemoglobinConcentrationReadingState;
        }

    public ReadingState getPreviousSaturatedHemoglobinPercentReadingState() {
            return previousSaturatedHemoglobinPercentReadingState;
        }


    public ReadingState getCurrentSaturatedHemoglobinPercentReadingState() {
            return currentSaturatedHemoglobinPercentReadingState;
        }

    public double getTotalHemoglobinConcentration() {
            return totalHemoglobinConcentration;
        }


    public double getPreviousSaturatedHemoglobinPercent() {
            return previousSaturatedHemoglobinPercent;
        }


    public double getCurrentSaturatedHemoglobinPercent() {
            return currentSaturatedHemoglobinPercent;
        }


	@Override
	public String toString() {
		return "ANTPlusMuscleOxygenMuscleOxygenDataPage{" +
			   "mEventCount=" + eventCount +
			   ", mNotifications=" + notifications +
			   ", mCapabilities=" + capabilities +
			   ", mTotalHemoglobinConcentrationReadingState=" + totalHemoglobinConcentrationReadingState +
			   ", mTotalHemoglobinConcentration=" + totalHemoglobinConcentration +
			   ", mPreviousSaturatedHemoglobinPercentReadingState=" + previousSaturatedHemoglobinPercentReadingState +
			   ", mPreviousSaturatedHemoglobinPercent=" + previousSaturatedHemoglobinPercent +
			   ", mCurrentSaturatedHemoglobinPercentReadingState=" + currentSaturatedHemoglobinPercentReadingState +
			   ", mCurrentSaturatedHemoglobinPercent=" + currentSaturatedHemoglobinPercent +
			   '}';
	}

	@NonNull
    @Override
    public Type getPageType() {
        return Type.MUSCLE_OXYGEN_DATA;
    }

}
