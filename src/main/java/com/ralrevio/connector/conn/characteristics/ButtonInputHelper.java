/*
 * Takes button presses through processButtonEvent rather than from packets, which processPacket
 * ignores. It keeps the latest event for each button position and hands each event to listeners
 * straight away on the calling thread. The ButtonInput capability is registered only when
 * registerCapabilities() is called.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ButtonInputHelper extends CharacteristicHelper implements ButtonInput {
    
    private static final Logger logger = new Logger("ButtonInputHelper");
    
    private final ButtonState state = new ButtonState();
    
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    
    private static class ButtonState {
        /**
         * Keyed by position, so a new event for a position replaces the old one and at most one
         * event per position is held.
         */
        EnumMap<ButtonPosition, ButtonInput.Data> events = new EnumMap<ButtonPosition, ButtonInput.Data>(ButtonPosition.class);
    }
    
    public ButtonInputHelper(Observer observer) {
        super(observer);
    }
    
    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    
    /**
     * A null position or action is rejected with IllegalArgumentException before any state
     * changes.
     */
    public void processButtonEvent(ButtonPosition pos, ButtonAction action) {
        if (pos == null) {
            throw new IllegalArgumentException();
        }
        if (action == null) {
            throw new IllegalArgumentException();
        }
        synchronized (state) {
            // The timestamp is the moment of processing, not a time supplied by the device.
            ButtonInputData event = new ButtonInputData(TimeInstant.now(), pos, action);
            state.events.put(pos, event);
            // Listeners run inside the state lock on the caller's thread, so a slow listener holds
            // up other button events.
            notifyButtonInput(event);
        }
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
    }
    
    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
    
    @Override
    protected void clearListeners() {
        listeners.clear();
    }
    
    /**
     * Called directly rather than posted to mCallbackHandler; iteration uses a snapshot, so a
     * listener may unregister during its callback.
     */
    private void notifyButtonInput(final ButtonInput.Data data) {
        logger.i("notifyButtonInputData", data);
        
        for (Listener listener : listeners) {
            listener.onButtonInputData(data);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    ///////////////////////////////////////////////////////////////////////////////
    
    public void registerCapabilities() {
        registerCapability(Capability.CapabilityType.ButtonInput);
    }
    
    private static class ButtonInputData extends CapabilityData implements ButtonInput.Data {
        
        private final ButtonPosition position;
        private final ButtonAction action;
        
        public ButtonInputData(@NonNull TimeInstant time, @NonNull ButtonPosition pos, @NonNull ButtonAction action) {
            super(time);
            position = pos;
            this.action = action;
        }
        
        @Override
        @Nullable
        public ButtonPosition getPosition() {
            return position;
        }
        
        @Override
        @Nullable
        public ButtonAction getAction() {
            return action;
        }
        
        @Override
        public String toString() {
            return "ButtonInputData [" + position + " " + action + "]";
        }
        
    }
    
}
