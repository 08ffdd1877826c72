/*
 * Decodes the ANT+ battery status common page in the constructor, and every decoded field is
 * final. Byte 2 holds the battery count and instance, bytes 3 to 5 an operating time counter and
 * byte 6 the fractional voltage. Byte 7 packs the coarse voltage, the status and the time
 * resolution flag. The getters combine these fields into volts, seconds and readable text, using
 * -1 or "<Invalid>" where the page marks a value as absent or invalid.
 */
package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for the battery status page.
 */
public class ANTPlusBatteryStatusPage extends ANTPlusDataPage {

    /**
     * A byte 2 value of 0xFF means the page carries no battery count or instance.
     */
    public static final int NO_BATTERY_IDENTIFIER = 0xFF;

    private final boolean batteryIdentifierPresent;
    private final int numberOfBatteries;
    private final int identifier;
    private final int cumulativeOperatingTime;
    private final int fractionalBatteryVoltage;
    private final int coarseBatteryVoltage;
    private final BatteryStatus batteryStatus;
    /**
     * Taken from bit 7 of byte 7, it sets how many seconds each counter tick is worth in
     * getCumulativeOperatingTimeSeconds.
     */
    private final CumulativeOperatingTimeResolution cumulativeOperatingTimeResolution;

    /**
     * One coarse volt is split into 256 fractional steps, so a fractional byte of 128 adds 0.5 V.
     */
    public static final double FRACTIONAL_VOLTAGE_DIVISOR = 256D;

    public ANTPlusBatteryStatusPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        // The offsets chain from the identifier byte: identifier at 2, operating time at 3 to 5,
        // fractional voltage at 6 and the combined coarse voltage and status byte at 7.
        final int batteryIdentifierOffset = 2;
        final int cumulativeOperatingTimeOffset = batteryIdentifierOffset + 1;
        final int cumulativeOperatingTimeLength = 3;

        final int fractionalBatteryVoltageOffset = cumulativeOperatingTimeOffset + cumulativeOperatingTimeLength;
        final int fractionalBatteryVoltageLength = 1;
        final int coarseBatteryVoltageOffsetAndBatteryStatus = fractionalBatteryVoltageOffset + fractionalBatteryVoltageLength;
        final int coarseBatteryVoltageOffsetAndBatteryStatusLength = 1;

        final int batteryIdentifier = (int) MessageUtils.numberFromBytes(antDataMessagePayload,
                batteryIdentifierOffset, 1);
        // When the identifier is absent, both split fields are set to -1 so that every final field
        // is still assigned.
        if (batteryIdentifier == NO_BATTERY_IDENTIFIER) {
            this.batteryIdentifierPresent = false;
            this.numberOfBatteries = -1;
            this.identifier = -1;
        } else {
            this.batteryIdentifierPresent = true;
            final int numberOfBatteriesBitMask = 0x0F;
            final int numberOfBatteriesBitOffset = 0;
            // The low nibble (mask 0x0F) is the battery count and the high nibble (mask 0xF0,
            // offset 4) is the instance, so a byte of 0x21 gives 1 battery and instance 2.
            this.numberOfBatteries = MessageUtils.numberFromBits(batteryIdentifier, numberOfBatteriesBitMask,
                    numberOfBatteriesBitOffset);

            final int identifierBitMask = 0xF0;
            final int identifierBitOffset = 4;
            this.identifier = MessageUtils
                    .numberFromBits(batteryIdentifier, identifierBitMask, identifierBitOffset);
        }

        this.cumulativeOperatingTime = (int) MessageUtils.numberFromBytes(antDataMessagePayload,
                cumulativeOperatingTimeOffset, cumulativeOperatingTimeLength);

        this.fractionalBatteryVoltage = (int) MessageUtils.numberFromBytes(antDataMessagePayload,
                fractionalBatteryVoltageOffset, fractionalBatteryVoltageLength);

        // Byte 7 is read once and split three ways: bits 0 to 3 give the coarse volts, bits 4 to 6
        // the status code and bit 7 the resolution. For example, 0x93 gives coarse 3, status code
        // 1 and two-second ticks.
        final int coarseBatteryVoltageOffsetAndBatteryStatusData = (int) MessageUtils.numberFromBytes(
                antDataMessagePayload, coarseBatteryVoltageOffsetAndBatteryStatus,
                coarseBatteryVoltageOffsetAndBatteryStatusLength);
        // Coarse battery voltage: 15 is the invalid value
        final int coarseBatteryVoltageMask = 0x0F;
        final int coarseBatteryVoltageOffset = 0;
        this.coarseBatteryVoltage = MessageUtils
                .numberFromBits(coarseBatteryVoltageOffsetAndBatteryStatusData, coarseBatteryVoltageMask,
                        coarseBatteryVoltageOffset);

        // Battery status
        final int batteryStatusMask = 0x70;
        final int batteryStatusOffset = 4;
        this.batteryStatus = BatteryStatus.getValueFromInt(MessageUtils
                .numberFromBits(coarseBatteryVoltageOffsetAndBatteryStatusData, batteryStatusMask,
                        batteryStatusOffset));

        // Cumulative operating time resolution
        final int cumulativeOperatingTimeResolutionMask = 0x80;
        final int cumulativeOperatingTimeResolutionOffset = 7;
        // A set bit 7 selects two-second ticks and a clear bit selects sixteen-second ticks.
        this.cumulativeOperatingTimeResolution = CumulativeOperatingTimeResolution.fromRaw(MessageUtils
                .booleanFromNumber(MessageUtils.numberFromBits(
                        coarseBatteryVoltageOffsetAndBatteryStatusData, cumulativeOperatingTimeResolutionMask,
                        cumulativeOperatingTimeResolutionOffset)));
    }

    public boolean hasBatteryIdentifier() {
        return this.batteryIdentifierPresent;
    }

    public int getNumberOfBatteries() {
        return numberOfBatteries;
    }

    /**
     * The battery instance, or -1 if no battery identifier is present.
     */
    public int getIdentifier() {
        return identifier;
    }

    public int getCumulativeOperatingTime() {
        return cumulativeOperatingTime;
    }

    public int getFractionalBatteryVoltage() {
        return this.fractionalBatteryVoltage;
    }

    public boolean hasValidBatteryVoltage() {
        // with a coarse value of 15, invalid
        return this.coarseBatteryVoltage != 15;
    }

    public double getBatteryVoltage() {
        // Coarse 3 with fractional 128 gives 3 + 128/256 = 3.5 V; the result is -1 whenever the
        // coarse nibble is 15.
        return hasValidBatteryVoltage() ? this.coarseBatteryVoltage
                + ((double) this.fractionalBatteryVoltage / FRACTIONAL_VOLTAGE_DIVISOR) : -1;
    }

    public int getCoarseBatteryVoltage() {
        return coarseBatteryVoltage;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public int getCumulativeOperatingTimeResolutionSeconds() {
        return this.cumulativeOperatingTimeResolution.getResolutionSeconds();
    }

    public int getCumulativeOperatingTimeSeconds() {
        // The result is ticks times resolution, so 1000 ticks at 16 s give 16000 s. The 3-byte
        // counter maximum of 16777215 times 16 still fits in an int.
        return getCumulativeOperatingTime() * getCumulativeOperatingTimeResolutionSeconds();
    }

    public String getCumulativeOperatingTimeString() {
        final long cumulativeOperatingTimeSeconds = getCumulativeOperatingTimeSeconds();

        // Stops a negative product from being broken down into negative days, hours and minutes.
        if (cumulativeOperatingTimeSeconds < 0) {
            return "<Invalid>";
        }

        // Days, then hours, then minutes are peeled off, each subtracted before the next unit is
        // taken. For example, 16000 s gives 0 days, 4 h, 26 min and 40 s.
        final long days = TimeUnit.SECONDS.toDays(cumulativeOperatingTimeSeconds);
        long tempCumulativeOperatingTimeSeconds = cumulativeOperatingTimeSeconds - TimeUnit.DAYS
                .toSeconds(days);

        final long hours = TimeUnit.SECONDS.toHours(tempCumulativeOperatingTimeSeconds);
        tempCumulativeOperatingTimeSeconds = tempCumulativeOperatingTimeSeconds - TimeUnit.HOURS
                .toSeconds(hours);

        final long minutes = TimeUnit.SECONDS.toMinutes(tempCumulativeOperatingTimeSeconds);
        tempCumulativeOperatingTimeSeconds = tempCumulativeOperatingTimeSeconds - TimeUnit.MINUTES
                .toSeconds(minutes);

        final long seconds = tempCumulativeOperatingTimeSeconds;

        // %2d pads with a space rather than a zero, so 16000 s prints as "0 days, 4:26:40" and 5
        // seconds prints as " 5".
        return String.format(Locale.US, "%d days, %d:%2d:%2d", days, hours, minutes, seconds);
    }

    public enum CumulativeOperatingTimeResolution {
        SIXTEEN_SECONDS(16), TWO_SECONDS(2);

        private final int resolutionSeconds;

        CumulativeOperatingTimeResolution(int resolutionSeconds) {
            this.resolutionSeconds = resolutionSeconds;
        }

        /**
         * A true resolution bit means two-second ticks; false means sixteen-second ticks.
         */
        public static CumulativeOperatingTimeResolution fromRaw(boolean resTwoSeconds) {
            return resTwoSeconds ? TWO_SECONDS : SIXTEEN_SECONDS;
        }

        public int getResolutionSeconds() {
            return resolutionSeconds;
        }
    }

    @Override
    public String toString() {
        // Parts whose fields are absent or invalid are left out, but the operating time text is
        // always appended.
        final StringBuilder stringBuilder = new StringBuilder("ANT+ Battery Status Page: ");

        if (this.batteryIdentifierPresent) {
            stringBuilder.append(" Battery ").append(this.identifier).append("/")
                    .append(this.numberOfBatteries).append(" ");
        }

        if (hasValidBatteryVoltage()) {
            stringBuilder.append(getBatteryVoltage()).append("V ");
        }

        if (this.batteryStatus != BatteryStatus.INVALID
                && this.batteryStatus != BatteryStatus.UNRECOGNIZED) {
            stringBuilder.append("(").append(this.batteryStatus).append(") ");
        }

        stringBuilder.append(getCumulativeOperatingTimeString());

        return stringBuilder.toString();
    }
}
