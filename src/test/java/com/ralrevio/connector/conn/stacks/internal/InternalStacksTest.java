/*
 * Exercises the connector's internal network types against Robolectric shadows. GPS fixes are
 * simulated through the location manager, and pressure, temperature and accelerometer events are
 * sent through the sensor manager. The simulated stack's advertised devices are also connected.
 * setUp grants fine location and enables the GPS provider before building the connector, so GPS
 * reports ready, and tearDown shuts the connector down after each test. The shared `states` and
 * `found` lists collect connection states and discovered parameters from the listeners. Each
 * helper idles the main looper so posted work finishes before the asserts.
 */
package com.ralrevio.connector.conn.stacks.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Accelerometer;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.connector.capabilities.TemperatureCapability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The phone's own GPS and sensors, and the simulated devices, through the HardwareConnector.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalStacksTest {

    /**
     * These fields are rebuilt for each test, since JUnit creates a new instance per test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<SensorConnectionState> states = new ArrayList<>();
    private final List<ConnectionParams> found = new ArrayList<>();
    private HardwareConnector connector;

    /**
     * Only state changes are recorded, so the last entry is the newest state.
     */
    private final SensorConnection.Listener stateListener = new SensorConnection.Listener() {
        public void onSensorConnectionStateChanged(SensorConnection c, SensorConnectionState s) { states.add(s); }
        public void onNewCapabilityDetected(SensorConnection c, CapabilityType t) { }
        public void onSensorConnectionError(SensorConnection c, SensorConnectionError e) { }
    };

    private final DiscoveryListener discovery = new DiscoveryListener() {
        public void onDeviceDiscovered(ConnectionParams params) { found.add(params); }
        public void onDiscoveredDeviceLost(ConnectionParams params) { }
        public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) { }
    };

    @Before
    public void setUp() {
        // Permission and provider are set before the connector is built, so that it sees GPS as
        // available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        connector = new HardwareConnector(app, new HardwareConnector.Listener() {
            public void onFirmwareUpdateRequired(SensorConnection sm, String current, String recommended) { }
            public void onHardwareConnectorStateChanged(NetworkType type, HardwareConnectorState state) { }
        });
    }

    @After
    public void tearDown() {
        connector.shutdown();
    }

    @Test
    public void gpsFixesGiveLocationSpeedDistanceAndAccuracyLoss() {
        assertEquals(HardwareConnectorState.HARDWARE_READY, connector.getHardwareConnectorState(NetworkType.GPS));
        // A fix at 1 s intervals, at least 0 satellites, accurate to 10 m.
        SensorConnection sensor = connector.requestSensorConnection(
                GPSConnectionParams.create(app, 1000, 0, 10, 0), stateListener);
        idle();
        assertTrue(sensor.isConnected());
        assertEquals(SensorConnectionState.CONNECTED, states.get(states.size() - 1));

        Gps gps = (Gps) sensor.getCurrentCapability(CapabilityType.Gps);
        final List<Object> heard = new ArrayList<>();
        gps.addListener(new Gps.Listener() {
            public void onGpsData(Gps.Data data) { heard.add(data); }
            public void onGpsAccuracyLost() { heard.add("lost"); }
        });
        // Riding north at 5 m/s: the first fix seeds, the motion detector counts moving from the seventh.
        for (int i = 0; i < 7; i++) {
            fix(i, 3f);
        }
        Gps.Data data = gps.getGpsData();
        assertEquals(6, heard.size());
        assertEquals(data, heard.get(5));
        // The last fix has i = 6.
        assertEquals(51.5 + 6 * 0.000045, data.getLatitude(), 1e-9);
        assertEquals(-0.1, data.getLongitude(), 1e-9);
        assertEquals(5.0, data.getSpeed().asMetersPerSecond(), 1e-6);
        // Only the step after the motion detector sees movement is counted, about 5 m.
        assertEquals(5.0, data.getAccumulatedDistance().asMeters(), 0.05);
        // The period runs from fix 0 to fix 6, 6 s apart.
        assertEquals(6.0, data.getAccumulationPeriod().asSeconds(), 1e-9);
        assertTrue(gps.isGpsAccurate());

        // 50 m accuracy fails the 10 m limit, so accuracy is lost and the listener hears it.
        fix(7, 50f); // worse than the 10 m asked for
        assertFalse(gps.isGpsAccurate());
        assertEquals("lost", heard.get(heard.size() - 1));
    }

    @Test
    public void phoneSensorsAreDiscoveredConnectedAndDecoded() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Map<SensorType, Sensor> byType = new EnumMap<>(SensorType.class);
        byType.put(SensorType.BAROM, ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        byType.put(SensorType.TEMP, ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        byType.put(SensorType.ACCEL, ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        for (Sensor sensor : byType.values()) {
            sensors.addSensor(sensor);
        }

        // startDiscovery returns per-network results, and INTERNAL must report success.
        assertTrue(connector.startDiscovery(discovery, NetworkType.INTERNAL).getResult(NetworkType.INTERNAL).success());
        idle();
        // Each of the three added sensors yields one set of connection parameters.
        assertEquals(3, found.size());
        Map<SensorType, SensorConnection> connections = new EnumMap<>(SensorType.class);
        for (ConnectionParams params : found) {
            SensorConnection connection = connector.requestSensorConnection(params, null);
            assertTrue(connection.isConnected());
            connections.put(params.getSensorType(), connection);
        }

        send(sensors, byType.get(SensorType.BAROM), 954.61f); // 500 m in the standard atmosphere
        PressureCapability barometer = (PressureCapability) connections.get(SensorType.BAROM)
                .getCurrentCapability(CapabilityType.PressureCapability);
        assertEquals(954.61, barometer.getPressureData().getPressure().asMillibar(), 1e-3);
        assertEquals(500, barometer.getPressureData().getStandardElevation().asMeters(), 1);
        // Calibrating to 600 m while reading 500 m adds 100 m to later elevations.
        assertTrue(barometer.calibrateElevation(Distance.fromMeters(600)));
        final List<PressureCapability.Data> pressures = new ArrayList<>();
        // The listener is added after calibration, so its first entry is the next reading.
        barometer.addListener(pressures::add);
        send(sensors, byType.get(SensorType.BAROM), 953.45f); // 10 m higher
        // The next reading is about 10 m higher, giving 510 + 100 = 610 m.
        assertEquals(610, pressures.get(0).getCalibratedElevation().asMeters(), 0.5);

        send(sensors, byType.get(SensorType.TEMP), 21.5f);
        assertEquals(21.5, ((TemperatureCapability) connections.get(SensorType.TEMP)
                .getCurrentCapability(CapabilityType.TemperatureCapability))
                .getTemperatureData().getTemperature().asDegreesCelcius(), 1e-6);

        send(sensors, byType.get(SensorType.ACCEL), 0f, 0f, 9.8f);
        Accelerometer.Data accel = ((Accelerometer) connections.get(SensorType.ACCEL)
                .getCurrentCapability(CapabilityType.Accelerometer)).getAccelerometerData();
        assertEquals(9.8, accel.getAccelerationZ(true), 1e-6);
        assertEquals(9.8 * 0.8, accel.getAccelerationZ(false), 1e-5); // gravity's low-pass takes 20%
    }

    @Test
    public void simulatedDevicesAreAdvertisedConnectAndSendData() {
        // Discovery of SIM through the connector waits for a feature key; the stack itself advertises.
        SIMStack stack = new SIMStack(app, (Stack.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Stack.Observer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDeviceDiscovered")) {
                        discovery.onDeviceDiscovered((ConnectionParams) args[0]);
                    }
                    return null;
                }));
        // Passing only SIM starts advertising, and an empty set afterwards stops it once the 1 s
        // of advertising has run.
        stack.refreshDiscoveryState(EnumSet.of(NetworkType.SIM), new HashMap<>());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        stack.refreshDiscoveryState(EnumSet.noneOf(NetworkType.class), new HashMap<>());
        // The simulated stack advertises 8 devices, with heart rate first.
        assertEquals(8, found.size());
        ConnectionParams heartrate = found.get(0);
        assertEquals(SensorType.HEARTRATE, heartrate.getSensorType());
        assertEquals(-55, heartrate.getRssi());

        SensorConnection sensor = connector.requestSensorConnection(heartrate, stateListener);
        // Connecting and the first data run on the main looper, so 1 s is allowed to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sensor.isConnected());
        assertEquals(SensorConnectionState.CONNECTED, states.get(states.size() - 1));
        // A sine between 100 and 200 bpm over a minute, from 150 at the start.
        Heartrate.Data data = ((Heartrate) sensor.getCurrentCapability(CapabilityType.Heartrate)).getHeartrateData();
        assertNotNull(data);
        // The 10 bpm tolerance allows for the sine moving away from 150 during the first second.
        assertEquals(150, data.getHeartrateBpm(), 10);

        sensor.disconnect();
        // The 200 ms idle gives the disconnect time to finish and report its state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(SensorConnectionState.DISCONNECTED, sensor.getConnectionState());
        assertEquals(SensorConnectionState.DISCONNECTED, states.get(states.size() - 1));
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Fix number i of a ride north at 5 m/s, one a second.
     */
    private void fix(int i, float accuracy) {
        // Time and elapsed realtime both advance 1 s per step, so the fixes arrive at a steady
        // one-second interval.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5 + i * 0.000045); // about 5 m a step
        location.setLongitude(-0.1);
        location.setSpeed(5f);
        location.setAccuracy(accuracy);
        location.setTime(1_700_000_000_000L + i * 1000L);
        location.setElapsedRealtimeNanos(10_000_000_000L + i * 1_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static void send(ShadowSensorManager sensors, Sensor sensor, float... values) {
        // Each event gets the current time as its timestamp, and the helper then idles so
        // listeners have run before the test reads data.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(System.nanoTime()).build(), sensor);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
