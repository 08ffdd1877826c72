package com.ralrevio.connector.conn.devices.btle;

/**
 * Outcome of queueing a GATT command; the command's own result comes later through the callbacks.
 */
public enum BTLEQueueResult {

    QUEUE_COMMAND_OK,

    /**
     * No GATT yet, or discovery not finished.
     */
    QUEUE_DISABLED,

    CHAR_NOT_FOUND;

    public boolean success() {
        return this == QUEUE_COMMAND_OK;
    }
}
