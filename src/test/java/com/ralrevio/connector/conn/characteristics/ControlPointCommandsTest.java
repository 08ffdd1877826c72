/*
 * Drives control-point capabilities of a sensor connection end to end, with the test playing the
 * device. Each case asks a capability to send a command, checks the exact bytes written with
 * awaitWritten, then plays the device's reply with notify. It then checks what the listeners heard
 * and what the capability now reports. Listener calls are read back from `heard` by method name.
 * The entry shows the newest call, as the second calibration result replaces the first failed one.
 * The ANT case rebuilds the connector with ANT services installed and answers through the
 * subscribers that the bike power plugin handle holds.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.connector.BtleTestBase;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.conn.stacks.ant.AntStackTest;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Control-point commands through the helpers the connector builds: the test plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPointCommandsTest extends BtleTestBase {

    /**
     * The power meter control point is answered with response code 0x20, then the opcode being
     * answered, then a result code, with any parameters after that.
     */
    @Test
    public void powerMeterCrankLengthAndZeroCalibration() {
        BluetoothGattCharacteristic cp = characteristic(Type.CYC_POWER_METER_CONTROL_POINT);
        BluetoothGattCharacteristic feature = characteristic(Type.CYC_POWER_METER_FEATURE);
        // The feature value is little-endian, so 0x10 in the second byte sets bit 12 of the 32-bit
        // flags.
        feature.setValue(bytes(0x00, 0x10, 0x00, 0x00)); // bit 12: crank length adjustment
        SensorConnection sensor = connect(params("STAGES 1", SensorType.BIKE_POWER), cp, feature);
        CrankLength crank = (CrankLength) sensor.getCurrentCapability(CapabilityType.CrankLength);
        crank.addListener(recorder(CrankLength.Listener.class));
        // The support flag stays null until the feature characteristic has been read, so the test
        // waits for a Boolean before checking it.
        await(() -> crank.isSetCrankLengthSupported() != null); // the feature read on connect
        assertTrue(crank.isSetCrankLengthSupported());

        assertTrue(crank.sendSetCrankLength(Distance.fromMm(172.5)));
        // 172.5 mm goes out as 1725 = 0x06BD, low byte first, after the set opcode 0x04.
        awaitWritten(0x04, 0xBD, 0x06); // 1725 tenths of a mm
        // Result code 0x01 marks success, which the listener reports as true together with the
        // length it set.
        notify(cp, 0x20, 0x04, 0x01);
        assertEquals(Arrays.asList(true, 172.5), Arrays.asList(heard.get("onSetCrankLengthResponse")[0],
                ((Distance) heard.get("onSetCrankLengthResponse")[1]).asMm()));

        // A failed calibration answer carries no parameters.
        ManualZeroCalibration zero = (ManualZeroCalibration) sensor.getCurrentCapability(CapabilityType.ManualZeroCalibration);
        zero.addListener(recorder(ManualZeroCalibration.Listener.class));
        assertTrue(zero.sendStartManualZeroCalibration());
        awaitWritten(0x0C);
        notify(cp, 0x20, 0x0C, 0x04);
        // Result code 0x04 is not success, so the listener gets false, and it gets no result
        // object.
        assertEquals(Arrays.asList(false, null), Arrays.asList(heard.get("onManualZeroCalibrationResult")));

        assertTrue(crank.sendGetCrankLength());
        awaitWritten(0x05);
        // The parameter 0x06C2 is 1730 tenths of a millimetre.
        notify(cp, 0x20, 0x05, 0x01, 0xC2, 0x06); // 173.0 mm
        assertEquals(173.0, crank.getCrankLength().asMm(), 1e-9);

        assertTrue(zero.sendStartManualZeroCalibration());
        awaitWritten(0x0C);
        // The two bytes after the success code are the offset, low byte first.
        notify(cp, 0x20, 0x0C, 0x01, 0x34, 0x12); // torque offset 0x1234
        assertEquals(true, heard.get("onManualZeroCalibrationResult")[0]);
        assertEquals(0x1234, zero.getManualZeroCalibrationResult().getTorqueOffset());
    }

    @Test
    public void antPowerMeterCrankLengthAndZeroCalibration() throws Exception {
        // The base class connector is shut down and replaced, so that the new one is built after
        // the ANT packages and feature are installed.
        connector.shutdown();
        Application app = RuntimeEnvironment.getApplication();
        AntStackTest.installAntServices(app);
        connector = new HardwareConnector(app, recorder(HardwareConnector.Listener.class));
        idle(); // the ANT service binds

        final List<ConnectionParams> found = new ArrayList<>();
        connector.startDiscovery(new DiscoveryListener() {
            public void onDeviceDiscovered(ConnectionParams params) { found.add(params); }
            public void onDiscoveredDeviceLost(ConnectionParams params) { }
            public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) { }
        }, NetworkType.ANT);
        // The newest channel from the fake provider is the scan channel that discovery just
        // opened.
        AntChannel scan = AntChannelProvider.CHANNELS.get(AntChannelProvider.CHANNELS.size() - 1);
        scan.receive(MessageFromAntType.BROADCAST_DATA, powerPage(-60));
        idle();
        SensorConnection sensor = connector.requestSensorConnection(found.get(0), null);
        scan.receive(MessageFromAntType.BROADCAST_DATA, powerPage(-58)); // found again: plugin access
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pcc reports tracking
        assertTrue(sensor.isConnected());
        // The newest granted plugin handle is the one this connection received.
        AntPlusBikePowerPcc pcc = (AntPlusBikePowerPcc) AntPluginPcc.GRANTED.get(AntPluginPcc.GRANTED.size() - 1);

        ManualZeroCalibration zero = (ManualZeroCalibration) sensor.getCurrentCapability(CapabilityType.ManualZeroCalibration);
        zero.addListener(recorder(ManualZeroCalibration.Listener.class));
        assertTrue(zero.sendStartManualZeroCalibration());
        // The capability's request registers the calibration subscriber, so the test waits for it
        // before answering as the plugin.
        await(() -> pcc.getSubscriber(AntPlusBikePowerPcc.ICalibrationMessageReceiver.class) != null);
        pcc.getSubscriber(AntPlusBikePowerPcc.ICalibrationMessageReceiver.class).onNewCalibrationMessage(0, null,
                new AntPlusBikePowerPcc.CalibrationMessage(AntPlusBikePowerPcc.CalibrationId.GENERAL_CALIBRATION_SUCCESS, 321, null));
        // The test completes the request as the plugin would, after the calibration message, and
        // only then waits for the listener.
        pcc.getSubscriber(AntPlusCommonPcc.IRequestFinishedReceiver.class).onNewRequestFinished(RequestStatus.SUCCESS);
        await(() -> heard.containsKey("onManualZeroCalibrationResult"));
        assertEquals(true, heard.get("onManualZeroCalibrationResult")[0]);
        assertEquals(321, ((ManualZeroCalibration.ManualZeroCalibrationResult) heard.get("onManualZeroCalibrationResult")[1])
                .getTorqueOffset());

        // The first crank torque message makes the helper ask for the crank length 2 s later.
        pcc.getSubscriber(AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver.class).onNewRawCrankTorqueData(0, null, 1, 1,
                BigDecimal.ONE, BigDecimal.TEN);
        // Moving the clock on 2 s lets the delayed crank length request go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> pcc.getSubscriber(AntPlusBikePowerPcc.ICrankParametersReceiver.class) != null);
        pcc.getSubscriber(AntPlusBikePowerPcc.ICrankParametersReceiver.class).onNewCrankParameters(0, null,
                new AntPlusBikePowerPcc.CrankParameters(new BigDecimal("172.5"),
                        AntPlusBikePowerPcc.CrankLengthStatus.SET_MANUALLY, false));
        pcc.getSubscriber(AntPlusCommonPcc.IRequestFinishedReceiver.class).onNewRequestFinished(RequestStatus.SUCCESS);
        CrankLength crank = (CrankLength) sensor.getCurrentCapability(CapabilityType.CrankLength);
        assertEquals(172.5, crank.getCrankLength().asMm(), 1e-9);
        assertTrue(crank.isSetCrankLengthSupported());

        // Set: rounded to the half millimetre, taken once the request finishes.
        crank.addListener(recorder(CrankLength.Listener.class));
        // 175.2 mm is expected to come back as 175.0, the nearest half millimetre.
        assertTrue(crank.sendSetCrankLength(Distance.fromMm(175.2)));
        // The await condition reports the request as finished on every try, so the answer is
        // repeated until the listener has heard the response.
        await(() -> {
            pcc.getSubscriber(AntPlusCommonPcc.IRequestFinishedReceiver.class).onNewRequestFinished(RequestStatus.SUCCESS);
            return heard.containsKey("onSetCrankLengthResponse");
        });
        assertEquals(175.0, ((Distance) heard.get("onSetCrankLengthResponse")[1]).asMm(), 1e-9);
        assertEquals(175.0, crank.getCrankLength().asMm(), 1e-9);
    }

    @Test
    public void trainerSimModeAndGradeAreWrittenAndConfirmed() {
        // Only the vendor control point is offered, and the name marks the device as a KICKR.
        BluetoothGattCharacteristic cp = characteristic(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        SensorConnection sensor = connect(params("Wahoo KICKR 1A2B", SensorType.BIKE_POWER), cp);
        Kickr kickr = (Kickr) sensor.getCurrentCapability(CapabilityType.Kickr);
        kickr.addListener(recorder(Kickr.Listener.class));

        // Weight is sent in hundredths of a kg (85.5 → 8550 = 0x2166), rolling resistance in
        // ten-thousandths (0.004 → 40) and wind resistance in thousandths (0.5 → 500 = 0x01F4),
        // each low byte first.
        assertTrue(kickr.sendSetSimMode(85.5f, 0.004f, 0.5f));
        awaitWritten(0x43, 0x66, 0x21, 0x28, 0x00, 0xF4, 0x01); // 8550, 40, 500
        notify(cp, 0x01, 0x43, 0x01, 0x00);
        assertEquals(Kickr.BikeTrainerMode.SIM, heard.get("onSetBikeTrainerModeResponse")[1]);
        assertEquals(85.5f, kickr.getSimModeWeight(), 1e-6);
        assertEquals(0.004f, kickr.getSimModeRollingResistanceCoefficient(), 1e-9);
        assertEquals(0.5f, kickr.getSimModeWindResistanceCoefficient(), 1e-9);

        assertTrue(kickr.sendSetSimModeGrade(0.05f));
        // 65536 × 1.05 / 2 = 34406.4, which goes out as 34406 = 0x8666, low byte first.
        awaitWritten(0x46, 0x66, 0x86); // 65536 * 1.05 / 2
        notify(cp, 0x01, 0x46, 0x01, 0x00);
        assertEquals(true, heard.get("onSetSimModeGradeResponse")[0]);
        assertEquals(0.05f, kickr.getSimModeGrade(), 1e-9);

        // The tops of their ranges, not wrapped round to the other end.
        assertTrue(kickr.sendSetSimModeGrade(1.0f));
        // A grade of 1.0 gives 65536 × 2 / 2 = 65536, one past 16 bits, so the expected value is
        // 0xFFFF rather than 0x0000.
        awaitWritten(0x46, 0xFF, 0xFF);
        notify(cp, 0x01, 0x46, 0x01, 0x00);
        assertTrue(kickr.sendSetSimModeWindSpeed(32.768f));
        // The wind speed at the top of its range also encodes as 0xFFFF.
        awaitWritten(0x47, 0xFF, 0xFF);
    }

    @Test
    public void fitnessEquipmentReportsSupportedWorkoutsAndTakesTheNextRequest() {
        BluetoothGattCharacteristic cp = characteristic(Type.GYMCONN_FE_USER_DATA_CONTROL_POINT);
        SensorConnection sensor = connect(params("GymConnect", SensorType.FITNESS_EQUIP), cp);
        FEUserDataControlPoint fe = (FEUserDataControlPoint) sensor.getCurrentCapability(CapabilityType.FEUserDataControlPoint);
        fe.addListener(recorder(FEUserDataControlPoint.Listener.class));

        assertEquals(FEUserDataControlPoint.FEResult.SUCCESS, fe.sendGetSupportedWorkouts());
        awaitWritten(0x0B);
        // The workout bitmask 0x05 has bits 0 and 2 set, which the listener reports as the list
        // [0, 2].
        notify(cp, 0xFE, 0x0B, 0x01, 0x01, 0x00, 0x05); // Wahoo, workouts 0 and 2
        assertEquals(Arrays.asList(0, 2), heard.get("onGetSupportedWorkoutsResult")[2]);
        // A second request is accepted after the reply, so the answer has ended the first request.
        assertEquals(FEUserDataControlPoint.FEResult.SUCCESS, fe.sendGetSupportedWorkouts());
    }

    @Test
    public void advancedSpinDownRunsBrakeOffThenBrakeOnAndSetsTheBrakeFactor() {
        BluetoothGattCharacteristic cp = characteristic(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        BluetoothGattCharacteristic csc = characteristic(Type.CYC_SPEED_CADENCE_MEASUREMENT);
        SensorConnection sensor = connect(params("KICKR SNAP 1A2B", SensorType.BIKE_POWER), cp, csc);
        SpinDownAdvanced spinDown = (SpinDownAdvanced) sensor.getCurrentCapability(CapabilityType.SpinDownAdvanced);
        spinDown.addListener(recorder(SpinDownAdvanced.Listener.class));

        // Spindown with false starts from the brake-off phase with opcode 0x49.
        assertTrue(spinDown.startSpindown(false));
        awaitWritten(0x49);
        notify(cp, 0x01, 0x49, 0x01, 0x00);
        assertEquals(SpinDownAdvanced.State.BRAKE_OFF_SPINUP, spinDown.getSpindownState());
        // CSC wheel data is flags 0x01, a 4-byte revolution count and a 2-byte event time in
        // 1/1024 s, all little-endian, so 0x0400 = 1024 is 1 s.
        notify(csc, 0x01, 100, 0, 0, 0, 0x00, 0x04); // wheel: 100 revs at 1 s
        notify(csc, 0x01, 110, 0, 0, 0, 0x00, 0x08); // 110 revs at 2 s: 10 rev/s, about 47 mph
        // The state moves to spindown only after a poll on the main looper, not on the measurement
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the poll sees the target speed
        assertEquals(SpinDownAdvanced.State.BRAKE_OFF_SPINDOWN, spinDown.getSpindownState());

        // The first two result bytes, 0x0FA0 = 4000 ms, give the 4 s result time.
        notify(cp, 0x5A, 0xA0, 0x0F, 0x00, 0x7D, 100, 0); // result: 4 s, 20 C, offset 100
        assertEquals(4.0f, ((SpinDownAdvanced.SpinDownResult) heard.get("onBrakeOffSpindownComplete")[0]).getResultTime(), 1e-6);
        // 0x3FFF × 0.7 = 11468.1, which goes out as 11468 = 0x2CCC, low byte first.
        awaitWritten(0x5C, 0xCC, 0x2C); // brake on at 0.3: 0x3FFF * 0.7 ticks
        notify(cp, 0x01, 0x5C, 0x01, 0x00);
        assertEquals(SpinDownAdvanced.State.BRAKE_ON_SPINUP, spinDown.getSpindownState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SpinDownAdvanced.State.BRAKE_ON_SPINDOWN, spinDown.getSpindownState());

        // Here the time bytes are 0x07D0 = 2000 ms.
        notify(cp, 0x5A, 0xD0, 0x07, 0x00, 0x7D, 100, 0); // result: 2 s, 20 C
        // (0.5 − 0.25) / (0.0819 − 0.013352) = 0.25 / 0.068548 ≈ 3.647.
        double factor = (1 / 2.0 - 1 / 4.0) / (-0.0006676 * 20 + 0.0819);
        assertEquals(factor, (double) heard.get("onBrakeFactorCalculated")[0], 1e-6);
        assertEquals(SpinDownAdvanced.State.FINALIZING, spinDown.getSpindownState());
        // The factor 3.647 goes out in thousandths, 3647 = 0x0E3F, low byte first.
        awaitWritten(0x5B, 0x3F, 0x0E); // set brake strength factor: 3647 thousandths
        notify(cp, 0x01, 0x5B, 0x01, 0x00);
        // Only the acknowledged factor write takes the state back to READY.
        assertEquals(SpinDownAdvanced.State.READY, heard.get("onSpinDownStateChanged")[0]);
        assertFalse(spinDown.isSpindownInProgress());
        assertEquals(factor, spinDown.getLastBrakeFactor(), 1e-6);
    }

    @Test
    public void firmwareVersionIsCheckedAgainstTheUpdateServer() throws Exception {
        final List<String> asked = new ArrayList<>();
        // Port 0 lets the system choose a free port, which getListeningPort then reports.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                asked.add(session.getUri() + "?" + session.getQueryParameterString());
                // Every request gets the same one-entry JSON list, which names 1.4.0 as the
                // current firmware.
                return newFixedLengthResponse("[{\"firmware_name\": \"KICKR\", \"firmware_directory\": \"kickr\", "
                        + "\"firmware_vendor\": \"wahoo\", \"firmware_version\": \"1.4.0\", \"firmware_comment\": \"new\", "
                        + "\"firmware_current_version\": true}]");
            }
        };
        server.start();
        // With these properties set, plain HTTP made through java.net goes to the local server
        // acting as proxy, so the update check never leaves the machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getListeningPort()));
        try {
            BluetoothGattCharacteristic fcp = characteristic(Type.FIRMWARE_CONTROL_POINT);
            BluetoothGattCharacteristic revision = characteristic(Type.DEVICE_FIRMWARE_REV);
            revision.setValue("1.2.3");
            SensorConnection sensor = connect(params("Wahoo KICKR 1A2B", SensorType.BIKE_POWER), fcp, revision);
            FirmwareVersion firmware = (FirmwareVersion) sensor.getCurrentCapability(CapabilityType.FirmwareVersion);
            firmware.addListener(recorder(FirmwareVersion.Listener.class));

            // 5 s in, the device info is asked for and the revision read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Opcode 0x20 is the device info request sent on the firmware control point.
            awaitWritten(0x20);
            notify(fcp, 0x01, 0x20, 0x01, 0x10, 0x00, 0x01, 0x02, 0x05, 0x06, 0x07, 0x08, 2);
            await(() -> heard.containsKey("onFirmwareUpdateRequired"));
            assertEquals("1.2.3", heard.get("onFirmwareVersion")[0]);
            // The recommended version is the server's firmware_version, and it differs from the
            // revision read from the device.
            assertEquals(Arrays.asList(sensor, "1.2.3", "1.4.0"), Arrays.asList(heard.get("onFirmwareUpdateRequired")));
            assertTrue(asked.get(0), asked.get(0).contains("/firmware.php?"));
            // The query carries legacy=0 and device info taken from the control-point reply.
            assertTrue(asked.get(0), asked.get(0).contains("legacy=0") && asked.get(0).contains("device_info=00100102"));
            assertTrue(firmware.isFirmwareUpgradeRequired());
            assertEquals("1.4.0", firmware.getRecommendedFirmwareVersion());
        } finally {
            // Stopping the server and clearing the proxy properties in finally keeps them from
            // leaking into other tests, even when an assertion fails.
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** An ANT+ bike power page (power only) with the channel id of device 4660 (type 11) and RSSI. */
    private static AntMessageParcel powerPage(int rssi) {
        // Byte 0 is the channel, then the 8-byte page, then the extended data with the device
        // number 0x1234 low byte first and type 11.
        return new AntMessageParcel(bytes(0, 0x10, 1, 0xFF, 90, 0, 0, 0xFA, 0,
                0xC0, 0x34, 0x12, 11, 1, 0x20, rssi, 0));
    }
}
