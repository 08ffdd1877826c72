/*
 * Registers and unregisters IntentListener's shared receiver on the Context the listener holds, so
 * the subclass gets system-wide broadcasts. It also offers a static helper that sends a broadcast
 * through a given Context.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

/**
 * Receives intents that are broadcast anywhere on the device,
 * registering its receiver through the Context.
 */
public abstract class GlobalIntentListener extends IntentListener {
    
    /********************************************************************************************
     * * * * Implementations
     ********************************************************************************************/

    @Override
    protected void registerReceiver(IntentFilter filter) {
        // IntentListener.start stores the context before calling this, and stop calls
        // unregisterReceiver before clearing it, so the null check only skips work when the
        // listener was started with a null Context.
        Context context = getContext();
        if (context != null)
            context.registerReceiver(this.mReceiver, filter);
    }

    @Override
    protected void unregisterReceiver() {
        Context context = getContext();
        if (context != null)
            context.unregisterReceiver(this.mReceiver);
    }
    
    /********************************************************************************************
     * * * * Helpers
     ********************************************************************************************/
        
    public static void sendGlobalBroadcast(@NonNull Context context, @NonNull Intent intent) {
        context.sendBroadcast(intent);
    }
    
}
