/*
 * Drives the connector against simulated BTLE sensors on Robolectric's Bluetooth shadows, with
 * BtleTestBase supplying setup, connection and notification helpers. Each test builds the
 * characteristics of one sensor kind, connects, pushes notification bytes as the device would and
 * checks the decoded capability values. Discovery from an advertisement and a trainer command
 * written and then confirmed are covered too. Checks of listener calls read the heard map, which
 * keeps only the last call of each method name.
 */
package com.ralrevio.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BTLE sensors on Robolectric's Bluetooth shadows: the test plays the device, feeding its bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class BtleDeviceTest extends BtleTestBase {

    @Test
    public void heartRateSensorIsDiscoveredConnectedAndDecoded() {
        // Collects discovered devices; losses and RSSI changes are ignored.
        final List<ConnectionParams> found = new ArrayList<>();
        DiscoveryListener discovery = new DiscoveryListener() {
            public void onDeviceDiscovered(ConnectionParams params) { found.add(params); }
            public void onDiscoveredDeviceLost(ConnectionParams params) { }
            public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) { }
        };
        connector.startDiscovery(discovery, NetworkType.BTLE);
        // Advertisement: flags, 16-bit service 0x180D (heart rate), name "TICKR".
        byte[] adv = {2, 1, 6, 3, 3, 0x0D, 0x18, 6, 9, 'T', 'I', 'C', 'K', 'R'};
        // RSSI -61 and timestamp 0; the RSSI is then asserted to reach the discovered params
        // unchanged.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:01"),
                ScanRecord.parseFromBytes(adv), -61, 0);
        // The result is injected straight into each scan callback that startDiscovery registered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Idling lets work posted to the main looper run before found is checked.
        idle();
        assertEquals(1, found.size());
        assertEquals(-61, found.get(0).getRssi());

        BluetoothGattCharacteristic hrm = characteristic(Type.HEARTRATE_MEASUREMENT);
        SensorConnection sensor = connect((BTLEConnectionParams) found.get(0), hrm);
        // Index 1 of the recorded arguments is the new connection state.
        assertEquals(SensorConnectionState.CONNECTED, heard.get("onSensorConnectionStateChanged")[1]);

        // This first measurement leads to the Heartrate capability being detected; its listener
        // can be attached only after that.
        notify(hrm, 0x00, 72); // flags: uint8 bpm
        assertEquals(CapabilityType.Heartrate, heard.get("onNewCapabilityDetected")[1]);
        Heartrate heartrate = (Heartrate) sensor.getCurrentCapability(CapabilityType.Heartrate);
        heartrate.addListener(recorder(Heartrate.Listener.class));
        // Flag bit 0 set selects a 16-bit little-endian rate: 0x90 + 0x00 * 256 = 144.
        notify(hrm, 0x01, 0x90, 0x00); // flags: uint16 bpm = 144
        assertEquals(144, ((Heartrate.Data) heard.get("onHeartrateData")[0]).getHeartrateBpm());
        assertEquals(144, heartrate.getHeartrateData().getHeartrateBpm());
    }

    @Test
    public void powerAndSpeedCadenceAreDecoded() {
        BluetoothGattCharacteristic power = characteristic(Type.CYC_POWER_METER_MEASUREMENT);
        BluetoothGattCharacteristic csc = characteristic(Type.CYC_SPEED_CADENCE_MEASUREMENT);
        SensorConnection sensor = connect(params("STAGES 1", SensorType.BIKE_POWER), power, csc);

        // Two flag bytes, then instantaneous power little-endian: 0xFA + 0x00 * 256 = 250 W.
        notify(power, 0x00, 0x00, 0xFA, 0x00); // flags, 250 W
        assertEquals(250, ((BikePower) sensor.getCurrentCapability(CapabilityType.BikePower))
                .getBikePowerData().getInstantaneousPower().asWatts(), 1e-9);

        // Flag 0x02 selects crank data only: cumulative revs 10 as uint16, event time 0x0400 =
        // 1024 ticks of 1/1024 s.
        notify(csc, 0x02, 10, 0, 0x00, 0x04);  // crank: 10 revs at 1 s
        // Cadence comes from the difference of two samples: 1 more rev over 2048 - 1024 = 1024
        // ticks, that is 1 s, gives 60 rpm.
        notify(csc, 0x02, 11, 0, 0x00, 0x08);  // 11 revs at 2 s: 60 rpm
        assertEquals(60, ((CrankRevs) sensor.getCurrentCapability(CapabilityType.CrankRevs))
                .getCrankRevsData().getCrankSpeed().asRpm(), 1e-6);
    }

    @Test
    public void runSpeedIsDecoded() {
        BluetoothGattCharacteristic rsc = characteristic(Type.RUN_SPEED_CADENCE_MEASUREMENT);
        SensorConnection sensor = connect(params("TICKR RUN", SensorType.FOOTPOD), rsc);

        // Speed bytes 0x00, 0x03 read little-endian are 768, and 768 / 256 = 3.0 m/s.
        notify(rsc, 0x04, 0x00, 0x03, 170); // running, 3 m/s (1/256 units), 170 steps/min
        assertEquals(3.0, ((RunSpeed) sensor.getCurrentCapability(CapabilityType.RunSpeed))
                .getRunSpeedData().getSpeed().asMetersPerSecond(), 1e-9);
    }

    @Test
    public void fitnessEquipmentFeedsHeartrateAndGenericPower() {
        BluetoothGattCharacteristic fe = characteristic(Type.GYMCONN_FE_MEASUREMENT);
        SensorConnection sensor = connect(params("GymConnect", SensorType.FITNESS_EQUIP), fe);

        // One frame (start+end) with flag bytes 1 and 2: elapsed 60 s, heart rate 130 bpm,
        // energy 10 Cal, power 180 W.
        notify(fe, 0x73, 0x01, 0x12, 60, 0, 130, 10, 0, 180, 0);
        // One fitness-equipment characteristic yields two capabilities, Heartrate and
        // GenericPower.
        assertEquals(130, ((Heartrate) sensor.getCurrentCapability(CapabilityType.Heartrate))
                .getHeartrateData().getHeartrateBpm());
        assertEquals(180, ((GenericPower) sensor.getCurrentCapability(CapabilityType.GenericPower))
                .getPowerData().getPower().asWatts(), 1e-9);
    }

    @Test
    public void batteryIsNotifiedAndDeviceInfoIsRead() {
        BluetoothGattCharacteristic battery = characteristic(Type.BATTERY_LEVEL);
        BluetoothGattCharacteristic maker = characteristic(Type.DEVICE_MANUFACTURER_NAME);
        // Set before connecting so the later read of this characteristic returns this text.
        maker.setValue("Wahoo Fitness");
        SensorConnection sensor = connect(params("TICKR", SensorType.HEARTRATE), battery, maker);

        // A single byte of 30 is expected to map to BatteryLevel.LOW.
        notify(battery, 30);
        assertEquals(Battery.BatteryLevel.LOW, ((Battery) sensor.getCurrentCapability(CapabilityType.Battery))
                .getBatteryData().getBatteryLevel());

        // Readable characteristics are read 5 s into the connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DeviceInfo info = (DeviceInfo) sensor.getCurrentCapability(CapabilityType.DeviceInfo);
        // The read completes asynchronously, so the test polls with await instead of a single
        // idle.
        await(() -> info.getDeviceInfo(DeviceInfo.Type.MANUFACTURER_NAME) != null);
        assertEquals("Wahoo Fitness", info.getDeviceInfo(DeviceInfo.Type.MANUFACTURER_NAME));
    }

    @Test
    public void trainerErgModeIsWrittenAndConfirmed() {
        BluetoothGattCharacteristic cp = characteristic(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        SensorConnection sensor = connect(params("Wahoo KICKR 1A2B", SensorType.BIKE_POWER), cp);
        Kickr kickr = (Kickr) sensor.getCurrentCapability(CapabilityType.Kickr);
        kickr.addListener(recorder(Kickr.Listener.class));

        // The bytes reach the GATT from another thread, so the test waits for them with
        // awaitWritten.
        assertTrue(kickr.sendSetErgMode(250));
        // Opcode 0x42, then 250 W as uint16 little-endian (0xFA, 0x00).
        awaitWritten(0x42, 0xFA, 0x00);
        notify(cp, 0x01, 0x42, 0x01, 0x00); // response to ERG: success
        // The listener's two arguments are the success flag and the mode the response refers to.
        assertEquals(Arrays.asList(true, Kickr.BikeTrainerMode.ERG),
                Arrays.asList(heard.get("onSetBikeTrainerModeResponse")));
        // The target power is checked after the response to the ERG command has been delivered.
        assertEquals(250, kickr.getErgModePower());
    }
}
