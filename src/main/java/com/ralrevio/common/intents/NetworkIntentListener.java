/*
 * Follows the device's active network connection state and calls subclass hooks only when it
 * changes. On each connectivity broadcast, onReceive queries the ConnectivityManager for the
 * active network instead of reading the intent's extras, and compares the result with the stored
 * state. If they differ, it calls onNetworkConnectionStateChanged, calls onNetworkConnected when
 * the new state is CONNECTED, and then stores the new state.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

public class NetworkIntentListener extends GlobalIntentListener {

    /**
     * Starts as UNKNOWN and isn't seeded in start, so the first broadcast that yields a known
     * state reports a change.
     */
    private @NonNull NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
    
    /**
     * Called when the active network state differs from the last known state.
     */
    protected void onNetworkConnectionStateChanged(@NonNull NetworkInfo.State state, @NonNull NetworkInfo.State prevstate) {
        
    }
    
    protected void onNetworkConnected() {
    }
    
    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Context context = getContext();
            if (context != null) {
                NetworkInfo.State newstate;
                ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing manager and a missing active network both count as DISCONNECTED, and a
                // network whose state is null counts as UNKNOWN.
                if (manager == null)
                    newstate = NetworkInfo.State.DISCONNECTED;
                else {
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null) {
                        newstate = info.getState();
                        if (newstate == null)
                            newstate = NetworkInfo.State.UNKNOWN;
                    } else
                        newstate = NetworkInfo.State.DISCONNECTED;
                }
                
                if (state != newstate) {
                    onNetworkConnectionStateChanged(newstate, state);
                    if (newstate == NetworkInfo.State.CONNECTED)
                        onNetworkConnected();
                    // Updated only after both hooks have run, so during them the field still holds
                    // the previous state.
                    state = newstate;
                }
            }
        }
    }
    
    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
