/*
 * Tracks the Bluetooth adapter's on/off state and reports each state-change broadcast to an
 * overridable callback, together with the previous state. start seeds the stored state from the
 * adapter's current state before registering. onReceive maps each broadcast's state code through
 * BtleState and then overwrites the stored state, and populateFilter subscribes only to the
 * adapter state action.
 */
package com.ralrevio.common.intents;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

public class BluetoothIntentListener extends GlobalIntentListener {

    private static final Logger logger = new Logger("BluetoothIntentListener");
    
    /**
     * Mirrors BluetoothAdapter's four state constants, with UNKNOWN standing for -1 and, in start
     * and onReceive, for any state outside those four.
     */
    public static enum BtleState {
        DISABLED(BluetoothAdapter.STATE_OFF),
        DISABLING(BluetoothAdapter.STATE_TURNING_OFF),
        ENABLED(BluetoothAdapter.STATE_ON),
        ENABLING(BluetoothAdapter.STATE_TURNING_ON),
        UNKNOWN((byte)-1);
        
        // Cached copy of values().
        public final static @NonNull BtleState VALUES[] = BtleState.values();
        
        /**
         * Stored as a byte; the adapter's state constants fit, and fromCode compares it after
         * widening to int, so -1 matches UNKNOWN.
         */
        private final byte code;
        private BtleState(int code) {
            this.code = (byte)code;
        }
        
        public boolean enabled() {
        	return this == ENABLED;
        }
        
        public byte getCode() {
            return code;
        }
        
        /**
         * Returns null rather than UNKNOWN for an unmatched code, leaving the fallback to the
         * caller, as onReceive does.
         */
        public static @Nullable BtleState fromCode(int code) {
            for (BtleState state : BtleState.VALUES)
                if (state.code == code)
                    return state;
            return null;
        }
    }
    
    private @NonNull BtleState state = BtleState.UNKNOWN;
    
    @Override
    public boolean start(@NonNull Context context) {
        // If the manager or adapter is missing, state keeps its earlier value, which is UNKNOWN on
        // a fresh instance.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null)
                switch (adapter.getState()) {
                    case BluetoothAdapter.STATE_ON: state = BtleState.ENABLED; break;
                    case BluetoothAdapter.STATE_OFF: state = BtleState.DISABLED; break;
                    case BluetoothAdapter.STATE_TURNING_ON: state = BtleState.ENABLING; break;
                    case BluetoothAdapter.STATE_TURNING_OFF: state = BtleState.DISABLING; break;
                    default: state = BtleState.UNKNOWN; break;
                }
        }
        
        return super.start(context);
    }
    
    /**
     * Called for every adapter state change broadcast received while running.
     */
    protected void onBtleStateChanged(@NonNull BtleState state, @NonNull BtleState prevstate) {
        
    }
    
    /********************************************************************************************
     * * * * Implementations
     ********************************************************************************************/
    
    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        assert(action != null);
        assert(intent != null);
        
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // An absent state extra defaults to UNKNOWN's code -1, which fromCode maps to UNKNOWN
            // without logging.
            int stateCode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BtleState.UNKNOWN.getCode());
            BtleState newstate = BtleState.fromCode(stateCode);
            if (newstate == null) {
                logger.e("onReceive ACTION_STATE_CHANGED invalid stateCode", stateCode);
                newstate = BtleState.UNKNOWN;
            }
            
            // The callback runs before the field is updated, so it receives the stored state as
            // prevstate; unlike NetworkIntentListener, it fires even when the new state equals the
            // old one.
            onBtleStateChanged(newstate, state);
            state = newstate;
           
        }
    }
    
    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        assert(filter != null);
        
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
    
}
