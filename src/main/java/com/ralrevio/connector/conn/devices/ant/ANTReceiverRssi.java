/*
 * Subscribes common and legacy ANT+ PCCs to RSSI events with a single shared receiver, and passes
 * readings on to the subclass only when they change. Subclasses supply the logger and the onRssi
 * handler.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRssiReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Logger;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ANTReceiverRssi {
    
    /**
     * Any other PCC class only gets an error log, so onRssi is never called for it.
     */
    void registerForRssiUpdates(@NonNull AntPluginPcc antPluginPcc) {
        if (antPluginPcc instanceof AntPlusCommonPcc) { 
            L().d(">> PCC AntPlusCommonPcc subscribeRssiEvent ");
            ((AntPlusCommonPcc)antPluginPcc).subscribeRssiEvent(rssiReceiver);
            
        } else if (antPluginPcc instanceof AntPlusLegacyCommonPcc) { 
            L().d(">> PCC AntPlusLegacyCommonPcc subscribeRssiEvent");
            ((AntPlusLegacyCommonPcc)antPluginPcc).subscribeRssiEvent(rssiReceiver);
            
        } else {
            L().e("registerForRssiUpdates unexpected class", antPluginPcc.getClass().getSimpleName());
        }
    }
    
    @NonNull
    protected abstract Logger L();
    
    protected abstract void onRssi(int rssi);

    @NonNull
    private final IRssiReceiver rssiReceiver  = new IRssiReceiver() {
        
        @NonNull
        final AtomicInteger lastRssi = new AtomicInteger(0);

        @Override
        public void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi) {
            // getAndSet stores the new value and returns the old one in a single atomic step. For
            // example, readings -60, -60, -62 call onRssi(-60), skip the repeat, then call
            // onRssi(-62).
            final int lastRssiValue = lastRssi.getAndSet(rssi);
            if (lastRssiValue != rssi) {
                L().v("<< PCC onRssiData", rssi);
                onRssi(rssi);
            }
        }
    };
}
