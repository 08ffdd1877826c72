package com.ralrevio.connector.conn.devices.btle;

/**
 * What a SET_NOTIF command writes to a characteristic's client configuration descriptor.
 */
public enum BTLECommandSetNotifType {

    NOTIF, INDIC, DISABLE;

    public boolean isEnabled() {
        return this != DISABLE;
    }
}
