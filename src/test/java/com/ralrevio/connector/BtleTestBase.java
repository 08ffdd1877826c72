/*
 * Shared harness for BTLE tests on Robolectric's Bluetooth shadows, where the test plays the
 * device. setUp enables LE, grants scan, connect and location permissions and turns the adapter on
 * before building a HardwareConnector with a recording listener; tearDown shuts it down. connect
 * asks the connector for a sensor, lets its connect delay pass, picks the GATT it opened and
 * offers the given characteristics. notify and awaitWritten then work through the gatt field that
 * connect sets, so they need connect to have run first. Calls made to any recorder land in heard.
 */
package com.ralrevio.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * BTLE sensors on Robolectric's Bluetooth shadows, reached through a HardwareConnector: the test
 * plays the device, feeding its bytes and reading what the app writes.
 */
public abstract class BtleTestBase {

    /**
     * Client characteristic configuration descriptor UUID, added to each built characteristic so
     * that notifications can be enabled.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The arguments of the last call of each listener method made to a recorder. */
    protected final Map<String, Object[]> heard = new ConcurrentHashMap<>();
    protected BluetoothAdapter adapter;
    protected HardwareConnector connector;
    protected BluetoothGatt gatt;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Built last, once the LE feature, the permissions and the enabled adapter are in place.
        connector = new HardwareConnector(app, recorder(HardwareConnector.Listener.class));
    }

    @After
    public void tearDown() {
        connector.shutdown();
    }

    protected BTLEConnectionParams params(String name, SensorType type) {
        // Every params object names this one address, which differs from the address used in the
        // discovery test.
        return new BTLEConnectionParams(name, adapter.getRemoteDevice("C0:FF:EE:00:00:02"), type);
    }

    /** Connects through the connector; the GATT shadow offers the characteristics as one service. */
    protected SensorConnection connect(BTLEConnectionParams params, BluetoothGattCharacteristic... chars) {
        SensorConnection sensor = connector.requestSensorConnection(params, recorder(SensorConnection.Listener.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // WAIT_CONNECT to CONNECTING
        BluetoothDevice device = params.getBluetoothDevice();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is taken, because earlier connections to the same device leave older
        // entries in the list.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) {
            service.addCharacteristic(c);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // The service is added before the connection is reported; idling then lets connection
        // handling and service discovery finish.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        assertTrue(sensor.isConnected());
        return sensor;
    }

    protected static BluetoothGattCharacteristic characteristic(Type type) {
        // Read, write and notify together with read permission, so one builder serves measurement,
        // info and control-point characteristics alike.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(type.getBlutoothBasedUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The device sends a notification. */
    protected void notify(BluetoothGattCharacteristic c, int... values) {
        // Calls the callback that the connector registered on the gatt directly, on the test
        // thread, then idles so posted work finishes before assertions.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, bytes(values));
        idle();
    }

    /** Waits for the command queue's thread to write the bytes. */
    protected void awaitWritten(int... values) {
        // Only the most recent write is compared, so a matching write followed by another one is
        // not seen; the assertion after the wait turns a timeout into an array mismatch message.
        await(() -> Arrays.equals(bytes(values), shadowOf(gatt).getLatestWrittenBytes()));
        assertArrayEquals(bytes(values), shadowOf(gatt).getLatestWrittenBytes());
    }

    /** Idles the main looper until the condition holds, for up to 15 s. */
    protected static void await(BooleanSupplier condition) {
        // 600 rounds of 25 ms give the 15 s limit; on timeout this returns quietly and leaves the
        // failure to the caller's assertion.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            try {
                // Sleeping gives other threads time to act between idles of the main looper.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each int keeps its low 8 bits, so 250 becomes the byte 0xFA and 0x90 stays 0x90.
            b[i] = (byte) values[i];
        }
        return b;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener of any interface that keeps the arguments of the last call of each method. */
    @SuppressWarnings("unchecked")
    protected <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // Object methods are answered by identity, so a recorder can be added and removed
                // like any listener.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName();
                default:
                    // Calls without arguments store an empty array, so heard.get never yields null
                    // for a method that was called; listener methods get null back.
                    heard.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
            }
        });
    }
}
