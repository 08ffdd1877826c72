/*
 * Assigns a fixed integer code to each named display string and resolves names back to constants.
 * Each constant stores its code, which getCode returns, and fromString matches a name against the
 * cached VALUES array, falling back to UNKNOWN, whose code is 0x00.
 */
package com.ralrevio.common.display;

import java.util.Locale;

/**
 * Strings that have a specific code assigned to them.
 */
enum SystemString {
    
    systemStringStartupCopyright(0x01),
    
    systemStringStartupRights(0x02),
    
    systemStringInitialURL(0x03),
    
    systemStringSearchInform(0x04),
    
    systemStringFactoryResetAsk(0x05),
    
    systemStringAlertConnectionFoundInform(0x06),
    
    systemStringAlertConnectionLostInform(0x07),
    
    systemStringSyncInform(0x08),
    
    systemStringSoftwareUpdateInform(0x09),
    
    systemStringAlertBatteryLowInform(0x0A),
    
    systemStringAlertAutoPowerDownTap(0x0B),
    
    /**
     * Declared here but coded 0x2D, between 0x0B and 0x0C, so declaration order and codes differ
     * and ordinal() or an index into VALUES can't replace getCode().
     */
    systemStringAlertAutoPowerDownInform(0x2D),
    
    systemStringCalendarDayOfWeekFullSun(0x0C),
    
    systemStringCalendarDayOfWeekFullMon(0x0D),
    
    systemStringCalendarDayOfWeekFullTue(0x0E),
    
    systemStringCalendarDayOfWeekFullWed(0x0F),
    
    systemStringCalendarDayOfWeekFullThu(0x10),
    
    systemStringCalendarDayOfWeekFullFri(0x11),
    
    systemStringCalendarDayOfWeekFullSat(0x12),
    
    systemStringCalendarDayOfWeekAbbrSun(0x13),
    
    systemStringCalendarDayOfWeekAbbrMon(0x14),
    
    systemStringCalendarDayOfWeekAbbrTue(0x15),
    
    systemStringCalendarDayOfWeekAbbrWed(0x16),
    
    systemStringCalendarDayOfWeekAbbrThu(0x17),
    
    systemStringCalendarDayOfWeekAbbrFri(0x18),
    
    systemStringCalendarDayOfWeekAbbrSat(0x19),
    
    systemStringCalendarMonthAbbrJan(0x1A),
    
    systemStringCalendarMonthAbbrFeb(0x1B),
    
    systemStringCalendarMonthAbbrMar(0x1C),
    
    systemStringCalendarMonthAbbrApr(0x1D),
    
    systemStringCalendarMonthAbbrMay(0x1E),
    
    systemStringCalendarMonthAbbrJun(0x1F),
    
    systemStringCalendarMonthAbbrJul(0x20),
    
    systemStringCalendarMonthAbbrAug(0x21),
    
    systemStringCalendarMonthAbbrSep(0x22),
    
    systemStringCalendarMonthAbbrOct(0x23),
    
    systemStringCalendarMonthAbbrNov(0x24),
    
    systemStringCalendarMonthAbbrDec(0x25),
    
    systemStringTotalWeeklyVariableName(0x26),
    
    systemStringTotalWeeklyVariableValue(0x27),
    
    systemStringTotalWeeklyVariableUnits(0x28),
    
    systemStringLanguageLocale(0x29),
    
    systemStringLanguageName(0x2A),
    
    systemStringDeviceSerialNumber(0x2B),
    
    systemStringSoftwareVersion(0x2C),
    
    systemStringSystemTime(0x2E),
    
    systemStringSystemDate(0x2F),
    
    systemStringSoftwareUpdateSuccessfulInform(0x30),
    
    systemStringSoftwareUpdateFailedInform(0x31),
    
    systemStringAlertCloseInstruct(0x32),
    
    systemStringInitialInform(0x33),
    
    systemStringGoal(0x34),
    
    systemStringWeekAverge(0x35),
    
    systemStringMeasurementSteps(0x36),
    
    systemStringMeasurementMeters(0x37),
    
    systemStringMeasurementMeterAbbrU(0x38),
    
    systemStringMeasurementMeterAbbrL(0x39),
    
    systemStringMeasurementKilometers(0x3A),
    
    systemStringMeasurementKilometerAbbrU(0x3B),
    
    systemStringMeasurementKilometerAbbrL(0x3C),
    
    systemStringMeasurementFeet(0x3D),
    
    systemStringMeasurementFeetAbbr(0x3E),
    
    systemStringMeasurementMile(0x3F),
    
    systemStringMeasurementMileAbbr(0x40),
    
    systemStringMeasurementCalories(0x41),
    
    systemStringMeasurementSleep(0x42),
    
    systemStringMeasurementTotal(0x43),
    
    systemStringMeasurementLap(0x44),
    
    systemStringActivitySavingInform(0x45),
    
    systemStringInstructTap(0x46),
    
    systemStringContinueAsk(0x47),
    
    systemStringMeasurementHours(0x48),
    
    /**
     * The last two named codes jump to 0xF1 and 0xF2, leaving 0x49 up to 0xF0 unassigned in this
     * enum.
     */
    systemStringMobileDeviceName (0xF1),
    
    systemStringApplicationName(0xF2),
    
    /**
     * Fallback that fromString returns for any name matching no constant; no other constant uses
     * its code 0x00.
     */
    UNKNOWN(0x00);
    
    private final int code;
    
    private SystemString(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
    
    /**
     * Built once from values(), which returns a fresh array on each call, so fromString can loop
     * without allocating; every caller shares this one public array.
     */
    public static final SystemString[] VALUES = SystemString.values();
    
    /**
     * Compares enum names, which the default toString returns, after trimming and lower-casing
     * both sides with Locale.US, so " SYSTEMSTRINGGOAL " yields systemStringGoal; a null argument
     * throws NullPointerException from toLowerCase.
     */
    public static SystemString fromString(String string) {
        for (SystemString state : VALUES)
            if (state.toString().toLowerCase(Locale.US).trim()
                    .equals(string.toLowerCase(Locale.US).trim()))
                return state;
        // Reached when no name matches, so callers must check for UNKNOWN; this method never
        // returns null.
        return UNKNOWN;
    }
    
}
