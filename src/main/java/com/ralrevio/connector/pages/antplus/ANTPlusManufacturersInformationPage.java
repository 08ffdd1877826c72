/*
 * Decodes the ANT+ manufacturer's information page. The constructor reads the hardware revision
 * from byte 3, a two-byte manufacturer ID from bytes 4 and 5, and a two-byte model number from
 * bytes 6 and 7. The getters return these raw numbers. getAntPlusManufacturer turns the stored ID
 * into an ANTPlusManufacturer on every call, so the lookup is not stored.
 */
package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;

/**
 * Helper class for the manufacturer's information page.
 */
public class ANTPlusManufacturersInformationPage extends ANTPlusDataPage {

    private int hardwareRevision;
    private int manufacturerId;
    private int modelNumber;

    public ANTPlusManufacturersInformationPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        final int hwRevisionOffset = 3;
        final int hwRevisionLength = 1;
        // Each offset is built from the previous field's offset and length, so changing one length
        // shifts every later field.
        final int manufacturerIdOffset = hwRevisionOffset + hwRevisionLength;
        final int manufacturerIdLength = 2;
        final int modelNumberOffset = manufacturerIdOffset + manufacturerIdLength;
        final int modelNumberLength = 2;

        // Revision of the assembly of the ANT device.
        this.hardwareRevision = (int) MessageUtils.numberFromBytes(antDataMessagePayload,
                hwRevisionOffset, hwRevisionLength);
        // Manufacturer ID.
        this.manufacturerId = (int) MessageUtils.numberFromBytes(antDataMessagePayload,
                manufacturerIdOffset, manufacturerIdLength);
        // Model number is manufacturer defined.
        this.modelNumber = (int) MessageUtils.numberFromBytes(antDataMessagePayload,
                modelNumberOffset, modelNumberLength);
    }

    public int getHardwareRevision() {
        return hardwareRevision;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    /**
     * The ID is mapped again on each call; the result is not stored.
     */
    public ANTPlusManufacturer getAntPlusManufacturer() {
        return ANTPlusManufacturer.fromCode(manufacturerId);
    }

    public int getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        return "ANT+ Manufacturer Info Page: Hardware Revision=" + hardwareRevision
                + " Manufacturer ID=" + manufacturerId + " Model Number=" + modelNumber;
    }
}
