package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.util.btle.BTLEChecker;

/**
 * Turns Bluetooth off and on again, to clear the platform's cached state of a device that has
 * rebooted (for example into or out of its bootloader). The adapter state is polled every pollMs.
 */
public class BTLEToggler {

    @NonNull
    private final Context context;

    @NonNull
    private final Logger log;

    @NonNull
    private final Handler handler;

    @NonNull
    private final RunPoller poller;

    /**
     * Guarded by the poller. True once enable() has been asked for.
     */
    private boolean enabling = false;

    public BTLEToggler(@NonNull Context context, int pollMs) {
        this(context, pollMs, "BTLEToggler");
    }

    public BTLEToggler(@NonNull Context context, int pollMs, @NonNull String logTag) {
        this.context = context;
        this.log = new Logger(logTag);
        this.handler = Handler.main(logTag);
        this.poller = RunPoller.main(pollMs, logTag, new Runnable() {
            @Override
            public void run() {
                onPoll();
            }
        });
    }

    public void toggleOffOn() {
        toggleOffOn(0);
    }

    /**
     * Starts the toggle after delayMs, so that commands just queued can still go out.
     */
    public void toggleOffOn(int delayMs) {
        log.i("toggleOffOn in", delayMs, "ms");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (poller) {
                    enabling = false;
                }
                log.i(">> disable");
                BTLEChecker.disable(context);
                poller.start();
            }
        }, delayMs);
    }

    private void onPoll() {
        synchronized (poller) {
            int state = BTLEChecker.getBluetoothAdapter(context).getState();
            if (!enabling) {
                if (state == BluetoothAdapter.STATE_OFF) {
                    log.i(">> enable");
                    BTLEChecker.enable(context);
                    enabling = true;
                }
            } else if (state == BluetoothAdapter.STATE_ON) {
                log.i("toggle complete");
                poller.stop();
            }
        }
    }
}
