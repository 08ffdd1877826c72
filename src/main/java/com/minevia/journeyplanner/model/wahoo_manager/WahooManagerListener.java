/*
 * Callback the manager's owner implements to learn when display setup completes.
 */
package com.minevia.journeyplanner.model.wahoo_manager;

public interface WahooManagerListener {
    void rflktConnected();
}
