/*
 * Subscribes an ANT+ plugin PCC to its device information events and turns each callback into
 * connector packets. The PCC class picks which receivers are used: common PCCs use manufacturer
 * identification and product information, and legacy PCCs use manufacturer and serial plus version
 * and model. Both paths emit the same packet types through processPacket, which subclasses supply
 * along with the logger. No subscription is made when the sensor type cannot have the DeviceInfo
 * capability.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IManufacturerIdentificationReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IProductInformationReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IVersionAndModelReceiver;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;

import java.util.EnumSet;

public abstract class ANTReceiverDeviceInfo {
    
    @NonNull
    private final ANTSensorType sensorType;

    protected ANTReceiverDeviceInfo(@NonNull ANTSensorType antSensorType) {
        this.sensorType = antSensorType;
    }

    void registerForDeviceInfoUpdates(@NonNull AntPluginPcc antPluginPcc) {
        if (!sensorType.isPossibleCapability(CapabilityType.DeviceInfo)) {
            L().d("registerForBatteryUpdates battery not supported for", sensorType);
            return;
        }
        
        // A PCC that is neither common nor legacy only gets an error log and no subscription, so
        // no device info packets will follow for it.
        if (antPluginPcc instanceof AntPlusCommonPcc) {
            AntPlusCommonPcc antPlusCommonPcc = (AntPlusCommonPcc) antPluginPcc;
            L().d(">> PCC AntPlusCommonPcc subscribeManufacturerIdentificationEvent");
            antPlusCommonPcc.subscribeManufacturerIdentificationEvent(manufacturerIdentificationReceiver);
            
            L().d(">> PCC AntPlusCommonPcc subscribeProductInformationEvent");
            antPlusCommonPcc.subscribeProductInformationEvent(productInformationReceiver);
            
        } else if (antPluginPcc instanceof AntPlusLegacyCommonPcc) {
            AntPlusLegacyCommonPcc antPlusLegacyCommonPcc = (AntPlusLegacyCommonPcc) antPluginPcc;
            
            L().d(">> PCC AntPlusLegacyCommonPcc subscribeProductInformationEvent");
            antPlusLegacyCommonPcc.subscribeManufacturerAndSerialEvent(manufacturerAndSerialReceiver);
            
            L().d(">> PCC AntPlusLegacyCommonPcc subscribeProductInformationEvent");
            antPlusLegacyCommonPcc.subscribeVersionAndModelEvent(versionAndModelReceiver);

        } else {
            L().e("registerForDeviceInfoUpdates unexpected class", antPluginPcc.getClass().getSimpleName());
        } 
    }
    
    @NonNull
    protected abstract Logger L();
    
    /**
     * Receives every hardware, firmware, manufacturer, model and serial packet built from the
     * subscribed callbacks.
     */
    protected abstract void processPacket(@NonNull Packet packet);
    
    @NonNull
    private final IManufacturerIdentificationReceiver manufacturerIdentificationReceiver = new IManufacturerIdentificationReceiver() {
        @Override
        public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, 
                int manufacturerID, int modelNumber) {
            
            // The numeric ID is mapped to ANTPlusManufacturer, and its toString becomes the
            // manufacturer name packet.
            final ANTPlusManufacturer manufacturer = ANTPlusManufacturer.fromCode(manufacturerID);
            L().v("<< PCC onNewManufacturerIdentification hw=" + hardwareRevision, "man=" + manufacturer, "model=" + modelNumber);

            // Each identification event sends three packets in this order: hardware revision,
            // manufacturer name, model number.
            processPacket(new HardwareRevisionPacket(hardwareRevision));
            processPacket(new ManufacturerNamePacket(manufacturer.toString()));
            processPacket(new ModelNumberPacket(modelNumber));
        }
    };

    @NonNull
    private final IProductInformationReceiver productInformationReceiver = new IProductInformationReceiver() {
        @Override
        public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
                int supplementalSoftwareRevision, long serialNumber) {
            
            StringBuilder sw = new StringBuilder(Integer.toString(mainSoftwareRevision));
            // The supplemental revision is added only when it is in 0..254. For example, main 3
            // with supplemental 7 gives "3.7", while supplemental 255 gives just "3".
            if (supplementalSoftwareRevision >= 0 && supplementalSoftwareRevision < 255) {
                sw.append('.');
                sw.append(Integer.toString(supplementalSoftwareRevision));
            }
            L().v("<< PCC onNewProductInformation sw=" + sw, "serial=" + serialNumber);

            processPacket(new FirmwareRevisionPacket(sw.toString()));
            processPacket(new SerialNumberPacket(serialNumber));
        }
    };
    
    /**
     * On the legacy path this receiver supplies the manufacturer name and serial number that
     * product information and manufacturer identification supply on the common path.
     */
    private final IManufacturerAndSerialReceiver manufacturerAndSerialReceiver = new IManufacturerAndSerialReceiver() {
        @Override
        public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, 
                int serialNumber) {
            
            final ANTPlusManufacturer manufacturer = ANTPlusManufacturer.fromCode(manufacturerID);
            L().v("<< PCC onNewManufacturerAndSerial man=" + manufacturer, "serial=" + serialNumber);

            processPacket(new ManufacturerNamePacket(manufacturer.toString()));
            processPacket(new SerialNumberPacket(serialNumber));
        }
    };
    
    @NonNull
    private final IVersionAndModelReceiver versionAndModelReceiver = new IVersionAndModelReceiver() {
        @Override
        public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, 
                int softwareVersion, int modelNumber) {
            // Boxing and then calling toString gives the plain decimal text, for example 12
            // becomes "12", which is used as the firmware revision string.
            final Integer softwareVersionInteger = Integer.valueOf(softwareVersion);
            assert(softwareVersionInteger != null);
            final String softwareVersionString = softwareVersionInteger.toString();
            L().v("<< PCC onNewVersionAndModel hw=" + hardwareVersion, "sw=" + softwareVersionString, "model=" + modelNumber);

            // Sends the same three packet types as the common path, with the firmware revision in
            // place of the manufacturer name, so listeners see the same data whichever PCC type is
            // used.
            processPacket(new HardwareRevisionPacket(hardwareVersion));
            processPacket(new FirmwareRevisionPacket(softwareVersionString));
            processPacket(new ModelNumberPacket(modelNumber));
        }
    };
}
