/*
 * Tests the ANT stack through HardwareConnector, using Robolectric and fake ANT channel classes
 * that the test feeds with broadcast messages by hand. installAntServices makes the platform
 * report the ANT radio feature and the service and plugin packages, so the connector can bind to
 * the ANT service. Discovery opens a scan channel. A connection request waits to hear the sensor
 * again there before a channel of its own is opened, and pages received on that channel become
 * capability data. installAntServices is public so other tests can set up ANT in the same way.
 */
package com.ralrevio.connector.conn.stacks.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntStackTest {

    /**
     * 4660 is 0x1234, written low byte first into the channel id.
     */
    private static final int DEVICE_NUMBER = 4660;
    private static final int DEVICE_TYPE_SHIFTING = 34;

    /** A broadcast data message: channel, 8 page bytes, then channel id and RSSI when rssi != 0. */
    private static AntMessageParcel broadcast(int rssi, int... page) {
        // 17 bytes are the channel byte, 8 page bytes and 8 extended bytes; without an RSSI only
        // the first 9 are used.
        byte[] content = new byte[rssi != 0 ? 17 : 9];
        for (int i = 0; i < 8; i++) {
            // content[0], the channel number, stays 0.
            content[1 + i] = (byte) page[i];
        }
        // An rssi of 0 means no extended data, as used for messages on the sensor's own channel.
        if (rssi != 0) {
            // After the 0xC0 flag byte come the device number, low byte first, and the device
            // type.
            byte[] extended = {(byte) 0xC0, (byte) DEVICE_NUMBER, (byte) (DEVICE_NUMBER >> 8), DEVICE_TYPE_SHIFTING, 1,
                    0x20, (byte) rssi, 0};
            System.arraycopy(extended, 0, content, 9, extended.length);
        }
        return new AntMessageParcel(content);
    }

    /** The phone has the ANT radio and the ANT Radio Service and ANT+ plugins installed. */
    public static void installAntServices(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // The ANT radio feature is reported present.
        packageManager.setSystemFeature("com.dsi.ant.antradio_library", true);
        // Both packages are installed with their applications enabled.
        for (String name : new String[] {"com.dsi.ant.service.socket", "com.dsi.ant.plugins.antplus"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            packageManager.installPackage(info);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everySupportedSensorTypeHasAGenericProductType() {
        // A supported type without a generic product type fails the test with that AssertionError.
        for (ANTSensorType type : ANTSensorType.VALUES) {
            if (type.isSupported()) {
                type.getGenericProductType(); // throws AssertionError for a type it has none for
            }
        }
    }

    @Test
    public void discoveredShiftingSensorConnectsAndDeliversItsPages() {
        Context context = RuntimeEnvironment.getApplication();
        installAntServices(context);

        HardwareConnector connector = new HardwareConnector(context, new HardwareConnector.Listener() {
            public void onFirmwareUpdateRequired(SensorConnection sm, String current, String recommended) {}
            public void onHardwareConnectorStateChanged(NetworkType type, HardwareConnectorEnums.HardwareConnectorState state) {}
        });
        // Binding to the ANT service happens on the main looper, so the test runs it before
        // starting discovery.
        idle(); // the ANT service binds

        final List<ConnectionParams> found = new ArrayList<>();
        connector.startDiscovery(new DiscoveryListener() {
            public void onDeviceDiscovered(ConnectionParams params) { found.add(params); }
            public void onDiscoveredDeviceLost(ConnectionParams params) {}
            public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) {}
        }, NetworkType.ANT);

        // The scan channel hears the sensor's shift system status page.
        AntChannel scanChannel = AntChannelProvider.CHANNELS.get(0);
        scanChannel.receive(MessageFromAntType.BROADCAST_DATA, broadcast(-60, 0x01, 1, 0xFF, 0x43, 0x4B, 0, 0, 0));
        idle();
        assertEquals(1, found.size());
        ConnectionParams params = found.get(0);
        assertEquals(SensorType.GEAR_SELECTION, params.getSensorType());
        assertEquals(-60, params.getRssi());
        // The shifting device type maps to gear selection, and the RSSI is taken from the extended
        // bytes.
        assertTrue(params.hasCapability(context, CapabilityType.GearSelection));

        // The connection looks for the sensor again, then opens a channel of its own to it.
        SensorConnection connection = connector.requestSensorConnection(params, null);
        assertEquals(1, connector.getSensorConnections().size());
        // The second broadcast on the scan channel, with a new RSSI, lets the pending connection
        // move on and open its channel.
        scanChannel.receive(MessageFromAntType.BROADCAST_DATA, broadcast(-58, 0x01, 1, 0xFF, 0x43, 0x4B, 0, 0, 0));
        idle();
        // The newest channel is the one the connection opened, so it must differ from the scan
        // channel.
        AntChannel sensorChannel = AntChannelProvider.CHANNELS.get(AntChannelProvider.CHANNELS.size() - 1);
        assertTrue(sensorChannel != scanChannel);

        // Messages on the dedicated channel carry no channel id or RSSI.
        sensorChannel.receive(MessageFromAntType.BROADCAST_DATA, broadcast(0, 0x01, 2, 0xFF, 0x43, 0x4B, 0, 0, 0));
        // Page 0x50 is the one the manufacturer name is expected from.
        sensorChannel.receive(MessageFromAntType.BROADCAST_DATA, broadcast(0, 0x50, 0xFF, 0xFF, 5, 0x20, 0x00, 0x34, 0x12));
        idle();
        assertTrue(connection.isConnected());
        GearSelection.Data gears = ((GearSelection) connection.getCurrentCapability(CapabilityType.GearSelection))
                .getGearSelectionData();
        assertEquals(3, gears.getStatus(GearSelection.GearType.REAR).getGearIndex());
        assertEquals(11, gears.getStatus(GearSelection.GearType.REAR).getGearCount());
        assertEquals(2, gears.getStatus(GearSelection.GearType.FRONT).getGearIndex());
        assertEquals("WAHOO_FITNESS", ((DeviceInfo) connection.getCurrentCapability(CapabilityType.DeviceInfo))
                .getDeviceInfo(DeviceInfo.Type.MANUFACTURER_NAME));

        // The connector is shut down here, as the class has no teardown method.
        connector.shutdown();
    }
}
