package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Base of every helper: it decodes the packets its device hands it and offers itself as the
 * capabilities it has registered. Listener callbacks are posted to mCallbackHandler (main thread).
 */
public abstract class CharacteristicHelper {

    /**
     * What a helper needs from its device.
     */
    public interface Observer {

        @Nullable
        Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType);

        @NonNull
        ProductType getProductType();

        boolean isConnected();

        void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType);
    }

    @NonNull
    private static final Logger logger = new Logger("CharacteristicHelper");

    @NonNull
    protected final Handler mCallbackHandler;

    @NonNull
    private final Observer observer;

    /**
     * Guarded by itself. Registered types survive disconnects; a disabled helper offers none.
     */
    @NonNull
    private final Set<Capability.CapabilityType> capabilities = EnumSet.noneOf(Capability.CapabilityType.class);

    private volatile boolean enabled = true;

    private boolean connected = false;

    protected CharacteristicHelper(@NonNull Observer observer) {
        this.observer = observer;
        this.mCallbackHandler = Handler.main(getClass().getSimpleName());
    }

    @NonNull
    protected Observer getObserver() {
        return observer;
    }

    /**
     * Decodes the packet if it concerns this helper; every helper sees every packet of its device.
     */
    public abstract void processPacket(@NonNull Packet packet);

    /**
     * Drops all capability listeners; called when the device is disconnected for good.
     */
    protected abstract void clearListeners();

    /**
     * The observer hears of a type the first time it is registered.
     */
    public void registerCapability(@NonNull Capability.CapabilityType capabilityType) {
        final boolean added;
        synchronized (capabilities) {
            added = capabilities.add(capabilityType);
        }
        if (added) {
            logger.i("registerCapability", getClass().getSimpleName(), capabilityType);
            observer.onNewCapabilityDetected(capabilityType);
        }
    }

    @NonNull
    public Set<Capability.CapabilityType> getCapabilities() {
        if (!enabled) {
            return Collections.emptySet();
        }
        synchronized (capabilities) {
            return EnumSet.copyOf(capabilities);
        }
    }

    /**
     * This helper as the given capability, or null if it has not registered that type or is not a
     * Capability (Conn_Helper).
     */
    @Nullable
    public Capability getCapability(@NonNull Capability.CapabilityType capabilityType) {
        if (!enabled) {
            return null;
        }
        synchronized (capabilities) {
            return capabilities.contains(capabilityType) && this instanceof Capability ? (Capability) this : null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Used when the characteristic is no longer found on the device.
     */
    public void disable() {
        enabled = false;
    }

    /**
     * Turns the device's states into onDeviceConnected/onDeviceNotConnected, each once per change.
     */
    public void onDeviceConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState state) {
        if (!enabled) {
            return;
        }
        final boolean wasConnected;
        synchronized (capabilities) {
            wasConnected = connected;
            connected = state.isConnected();
        }
        if (state.isConnected() && !wasConnected) {
            onDeviceConnected();
        } else if (!state.isConnected() && wasConnected) {
            onDeviceNotConnected();
        }
        if (state.isDisconnected()) {
            clearListeners();
        }
    }

    protected void onDeviceConnected() {
    }

    protected void onDeviceNotConnected() {
    }
}
