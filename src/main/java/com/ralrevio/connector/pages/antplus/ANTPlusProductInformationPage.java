/*
 * Decodes the ANT+ product information page, reading every field once in the constructor. Byte 2
 * holds the supplemental software revision, byte 3 the main revision and bytes 4 to 7 a serial
 * number. getSoftwareRevisionName joins the two revision bytes into a version string. toString
 * leaves out the serial number when it holds the all-ones invalid value.
 */
package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;

/**
 * Helper class for the product information page.
 */
public class ANTPlusProductInformationPage extends ANTPlusDataPage {

    private int softwareRevisionSupplemental;
    private int softwareRevisionMain;
    /**
     * Held as a long because four unsigned bytes can reach 4294967295, which is beyond the int
     * range.
     */
    private long serialNumber;

    public ANTPlusProductInformationPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        final int swRevisionSupplementalOffset = 2;
        final int swRevisionSupplementalDataLength = 1;
        final int swRevisionMainOffset = swRevisionSupplementalOffset + swRevisionSupplementalDataLength;
        final int swRevisionMainDataLength = 1;
        final int serialNumberOffset = swRevisionMainOffset + swRevisionMainDataLength;
        final int serialNumberLength = 4;

        this.softwareRevisionSupplemental = (int) MessageUtils.numberFromBytes(antDataMessagePayload,
                swRevisionSupplementalOffset, swRevisionSupplementalDataLength);
        this.softwareRevisionMain = (int) MessageUtils.numberFromBytes(antDataMessagePayload,
                swRevisionMainOffset, swRevisionMainDataLength);
        this.serialNumber = MessageUtils.numberFromBytes(antDataMessagePayload, serialNumberOffset,
                serialNumberLength);
    }

    public int getSoftwareRevisionSupplemental() {
        return softwareRevisionSupplemental;
    }

    public int getSoftwareRevisionMain() {
        return softwareRevisionMain;
    }

    public String getSoftwareRevisionName() {
        // Main 5 with supplemental 3 gives "5.3", while main 5 with supplemental 0xFF gives just
        // "5".
        final StringBuilder stringBuilder = new StringBuilder().append(this.softwareRevisionMain);

        // A supplemental value of 0xFF means only the main value is used.
        if (this.softwareRevisionSupplemental != 0xFF) {
            stringBuilder.append(".").append(this.softwareRevisionSupplemental);
        }
        return stringBuilder.toString();
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("ANT+ Product Info Page:");

        // The serial check below needs the long literal 0xFFFFFFFFL: written as an int, 0xFFFFFFFF
        // is -1, which widens to a different long value.
        stringBuilder.append(" Software Revision=").append(getSoftwareRevisionName());

        // 0xFFFFFFFF is the invalid serial number
        if (this.serialNumber != 0xFFFFFFFFL) {
            stringBuilder.append(" Serial Number=").append(this.serialNumber);
        }

        return stringBuilder.toString();
    }
}
