/*
 * Persists the capability types discovered at runtime, per connection id, as one boolean
 * SharedPreferences entry per capability name. populate feeds them back into
 * ConnectionParams.getCapabilities.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Set;

public class CapabilityStore {

    private static final Logger logger = new Logger("CapabilityStore");

    public static void register(Context context, ConnectionParams connParams, CapabilityType capabilityType) {
        SharedPreferences preferences = getPreferences(context, connParams);
        
        Editor editor = preferences.edit();
        editor.putBoolean(capabilityType.name(), true);
        // commit writes synchronously and blocks the calling thread until the value is stored.
        // Registering the same capability twice just rewrites the same key.
        editor.commit();
    }

    static void populate(Context context, ConnectionParams connParams, Set<CapabilityType> capabilities) {
        SharedPreferences preferences = getPreferences(context, connParams);
        
        Set<String> keys = preferences.getAll().keySet();
        
        // Only keys are read, so an entry stored as false would still count. A key that is not a
        // current CapabilityType name makes valueOf throw IllegalArgumentException, which is
        // logged and skipped.
        for (String key : keys) {
            try {
                CapabilityType capabilityType = Enum.valueOf(CapabilityType.class, key);
                capabilities.add(capabilityType);
            } catch (Exception e) {
                logger.e("populate Exception", e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    private static SharedPreferences getPreferences(Context context, ConnectionParams connParams) {
        return context.getSharedPreferences("com.ralrevio.connector.conn.connections.params.CapabilityStore-" + connParams.getId(), Context.MODE_PRIVATE);
    }
    
}
