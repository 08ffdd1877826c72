/*
 * Simulates an RFLKT display for tests on Robolectric's Bluetooth shadows. advertise feeds a scan
 * result to every LE scan callback the app registered. Once the app has opened a GATT to the
 * device, acceptConnection takes the app's GATT callback, installs this object in its place,
 * offers the three control-point characteristics and reports the connection. From then on each app
 * write reaches onCharacteristicWrite, which queues the characteristic and bytes and passes the
 * callback on. answer, called later from the test's thread, drains that queue, updates the display
 * state fields and replies through the app's onCharacteristicChanged. buttons, answer and the
 * forwarding overrides need acceptConnection to have succeeded first, since app and gatt stay null
 * until then.
 */
package com.minevia.journeyplanner.view;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays an RFLKT display on Robolectric's Bluetooth shadows: it advertises, accepts the app's
 * connection, and answers what the app writes to its control points as the display does.
 */
class RflktDevice extends BluetoothGattCallback {
    /**
     * Client characteristic configuration descriptor UUID; each characteristic carries one so the
     * app can enable its notifications.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Sent as the last byte of each connection-control reply, and inside the extra notification
     * sent for opcode 0x06.
     */
    static final int CONNECTION_ID = 7;

    final BluetoothGattCharacteristic dcp = characteristic(Type.DISPLAY_CONTROL_POINT);
    final BluetoothGattCharacteristic dtcp = characteristic(Type.DATA_TRANSFER_CONTROL_POINT);
    final BluetoothGattCharacteristic wccp = characteristic(Type.WAHOO_CONNECTION_CONTROL_POINT);
    final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03");

    /** The layout's bytes as transferred (the hash first), the element updates, the shown page. */
    final ByteArrayOutputStream transferred = new ByteArrayOutputStream();
    final List<byte[]> elementUpdates = new CopyOnWriteArrayList<>();
    volatile boolean layoutLoaded;
    /**
     * Stays -1 until the app writes display-control opcode 0x03, so buttons sends the page byte as
     * 0xFF until then.
     */
    volatile int page = -1;
    volatile boolean inverted;

    /**
     * Pairs of characteristic and written bytes, kept in a concurrent queue because
     * onCharacteristicWrite and answer may run on different threads.
     */
    private final ConcurrentLinkedQueue<Object[]> written = new ConcurrentLinkedQueue<>();
    private BluetoothGatt gatt;
    /**
     * The app's own GATT callback, kept so that every callback this object receives can be passed
     * on to it.
     */
    private BluetoothGattCallback app;

    /**
     * Write-and-notify characteristic with a CCCD and no permission bits on the characteristic
     * itself.
     */
    private static BluetoothGattCharacteristic characteristic(Type type) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(type.getBlutoothBasedUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    void advertise() {
        // Advertising data as length-type-value structures: flags, one 16-bit service UUID with
        // its bytes little-endian, and the complete local name RFLKT.
        byte[] adv = {2, 1, 6, 3, 3, 0x02, (byte) 0xEE, 6, 9, 'R', 'F', 'L', 'K', 'T'};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -55, 0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each LE scan callback the app registered gets the same result.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** True once the app has asked to connect; the display then accepts and offers its services. */
    boolean acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Either the app has not opened a GATT yet or its GATT has no callback; the caller can try
        // again later.
        if (gatts.isEmpty() || shadowOf(gatts.get(0)).getGattCallback() == null) {
            return false;
        }
        gatt = gatts.get(0);
        app = shadowOf(gatt).getGattCallback();
        // From here on the shadow reports to this object, which is how app writes are seen; the
        // app's callback still gets everything through the overrides below.
        shadowOf(gatt).setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(dcp);
        service.addCharacteristic(dtcp);
        service.addCharacteristic(wccp);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        // The service is made discoverable before the connection is reported, so it is in place
        // when the app reacts to the connection.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return true;
    }

    boolean connected() {
        return shadowOf(gatt).isConnected();
    }

    /** The display's buttons are active low: a set bit is a released button. */
    void buttons(int levels) {
        // Notification layout: two fixed bytes, the current page, then the button levels cut to
        // their low byte.
        send(dcp, 0x01, 0x01, page, levels);
    }

    /** Answers what the app has written so far; call it from the test's thread. */
    void answer() {
        Object[] write;
        while ((write = written.poll()) != null) {
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) write[0];
            byte[] b = (byte[]) write[1];
            // Dispatch uses the characteristic's object identity and the first byte; writes that
            // match no branch are dropped without a reply.
            int op = b[0] & 0xFF;
            // Connection-control opcodes 0x02 to 0x06 get a reply that echoes the opcode and ends
            // with CONNECTION_ID; for 0x06 a second notification follows.
            if (c == wccp && op >= 0x02 && op <= 0x06) {
                send(wccp, 0x01, op, 0x01, CONNECTION_ID);
                if (op == 0x06) {
                    send(wccp, 0x06, CONNECTION_ID, 0x01); // the rider accepts on the display
                }
            } else if (c == dtcp) {
                if (op == 0x0A) {
                    send(dtcp, 0x01, 0x0A, 0x02); // a layout with that hash is not held
                } else if (op == 0x03) {
                    send(dtcp, 0x01, 0x03, 0x01);
                } else if (op == 0x05) {
                    // Skips the opcode and the byte after it, so a packet {0x05, n, a, b} appends
                    // a and b; each packet is acknowledged with the single byte 0x02.
                    transferred.write(b, 2, b.length - 2);
                    send(dtcp, 0x02);
                } else if (op == 0x07) {
                    // Only records that opcode 0x07 arrived; the transferred bytes are not checked
                    // here.
                    layoutLoaded = true;
                    send(dtcp, 0x01, 0x07, 0x01);
                } else if (op == 0x0B) {
                    // The whole write is kept, opcode included; shows reads its byte 1 as the page
                    // index.
                    elementUpdates.add(b);
                }
            } else if (c == dcp && (op == 0x03 || op == 0x06)) {
                if (op == 0x03) {
                    // Byte 1 is taken as a signed byte; opcode 0x06 leaves page unchanged and only
                    // reports it.
                    page = b[1];
                }
                send(dcp, 0x09, op, 0x01, page);
            } else if (c == dcp && (op == 0x0A || op == 0x0B)) {
                if (op == 0x0A) {
                    // Any nonzero byte 1 turns inversion on; opcode 0x0B only reports the current
                    // state.
                    inverted = b[1] != 0;
                }
                send(dcp, 0x09, op, 0x01, inverted ? 1 : 0);
            }
        }
    }

    /** Whether an element update for the page carries this text. */
    boolean shows(int pageIndex, String text) {
        for (byte[] update : elementUpdates) {
            // update[1] is a signed byte, so only page indices 0 to 127 can match; the text is
            // searched in the whole update decoded as ASCII, header bytes included.
            if (update[1] == pageIndex && new String(update, java.nio.charset.StandardCharsets.US_ASCII).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each value is cut to its low byte, and the notification goes straight to the app's callback
     * on the calling thread, without passing through the looper.
     */
    private void send(BluetoothGattCharacteristic c, int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        app.onCharacteristicChanged(gatt, c, b);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // The bytes come from the shadow's latest write, read at the moment this callback runs.
        written.add(new Object[] {c, shadowOf(gatt).getLatestWrittenBytes()});
        app.onCharacteristicWrite(g, c, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // This and the remaining overrides only forward, so the app receives these callbacks as if
        // it were still registered itself.
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        app.onCharacteristicRead(g, c, value, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        app.onReadRemoteRssi(g, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        app.onMtuChanged(g, mtu, status);
    }
}
