/*
 * Binds to another app's exported service by explicit component and learns a Bluetooth address
 * from it over Messenger messages. Once connected, it sends messages 111 and 113 with its own
 * messenger as replyTo. MessageHandler handles the replies: a 113 reply carrying a valid address
 * stores the device and reports it through onDeviceFound, and 112 shuts everything down. After a
 * successful bind, a poller re-reports any stored device at a 1000 interval until stop. The
 * context field marks the started state, so start and stop each do nothing when repeated.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.threading.Handler;
import com.ralrevio.connector.util.threading.RunPoller;

/**
 * Binds to the Timex Connected app's service to obtain the address of its device.
 */
abstract class TimexChecker {

    private final static @NonNull Logger log = new Logger("TimexChecker");

    /**
     * Receives every reply from the service, because it is set as replyTo on each outgoing
     * message.
     */
    private final Messenger messenger = new Messenger(new MessageHandler("Timex"));

    /**
     * Non-null only between a successful bind and stop. It acts as the started flag and holds the
     * context that unbindService needs.
     */
    private Context context;

    /**
     * Set once the service connects and cleared on disconnection. stop sends its unregister
     * message only while this is set.
     */
    private Messenger serviceMessenger = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            log.i("onServiceConnected");
            serviceMessenger = new Messenger(service);
            Message msg = null;

            try {
                // Message 111 is sent first, then 113, whose reply carries the address. If the
                // first send throws, the second is skipped and only a log remains.
                msg = Message.obtain(null, 111);
                msg.replyTo = messenger;
                serviceMessenger.send(msg);

                msg = Message.obtain(null, 113);
                msg.replyTo = messenger;
                serviceMessenger.send(msg);

            } catch (RemoteException e) {
                log.e("onServiceConnected RemoteException", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            log.e("onServiceDisconnected");
            // Only the messenger is cleared; context stays set, so a later stop still unbinds.
            serviceMessenger = null;
        }
    };

    /**
     * Set from a 113 reply and cleared by stop. The poller reads it to re-report the device.
     */
    BluetoothDevice device;

    private class MessageHandler extends Handler {

        public MessageHandler(String name) {
            super(name);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 112:
                log.i("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
                // Stopping from here also sends message 112 back to the service, because
                // serviceMessenger is still set at this point.
                TimexChecker.this.stop();
                break;
            case 113:
                log.i("handleMessage IDE_BTS_MSG_GET_ADDRESS");
                try {
                    Bundle data = msg.getData();
                    String address = data.getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
                    // checkBluetoothAddress returns false for a null or malformed address, which
                    // leaves any previously stored device unchanged.
                    if (BluetoothAdapter.checkBluetoothAddress(address)) {
                        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                        // Reported right away with a fixed advertised name. The poller then
                        // repeats the report.
                        onDeviceFound("RUNx50 abcd", device);
                    }
                } catch (Exception e) {
                    // Any exception while reading the bundle or resolving the device is logged and
                    // does not reach the sender.
                    log.e("handleMessage Exception", e.getMessage());
                    e.printStackTrace();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    /**
     * Does nothing until an address has arrived. It is started only after a successful bind and
     * stopped in stop.
     */
    private final RunPoller poller = RunPoller.main(1000, "TimexChecker", new Runnable() {
        @Override
        public void run() {
            if (device != null) {
                onDeviceFound("RUNx50 abcd", device);
            }
        }
    });

    /**
     * A repeated call while started only logs. A failed bind, or one that throws, leaves context
     * null, so a later call tries again.
     */
    void start(Context context) {

        if (this.context == null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
            intent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");

            boolean bindOK = false;

            try {
                bindOK = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } catch (Exception e) {
                log.e("startDiscovery Exception", e.getMessage());
                e.printStackTrace();
            }
            if (bindOK) {
                log.i("startDiscovery bindService OK");
                this.context = context;
                poller.start();
            } else {
                log.w("startDiscovery bindService NOK");
            }
        } else {
            log.i("startDiscovery already started");
        }
    }

    void stop() {
        if (this.context != null) {
            // The service is told to unregister before the unbind. A failed send is logged and the
            // teardown continues.
            if (serviceMessenger != null) {
                Message msg = null;
                try {
                    msg = Message.obtain(null, 112);
                    msg.replyTo = messenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    log.e("stopDiscovery RemoteException", e.getMessage());
                    e.printStackTrace();
                }
            }
            log.i("stopDiscovery OK");
            this.context.unbindService(serviceConnection);
            // Clearing context, device and the poller returns the object to its unstarted state,
            // so start can bind again.
            this.context = null;
            this.device = null;
            poller.stop();
        } else {
            log.i("stopDiscovery already stopped");
        }
    }

    /**
     * Called when an address reply arrives and then on every poll while a device is stored, always
     * with the same fixed name.
     */
    protected abstract void onDeviceFound(@NonNull String advertisedName, @NonNull BluetoothDevice bluetoothDevice);
}
