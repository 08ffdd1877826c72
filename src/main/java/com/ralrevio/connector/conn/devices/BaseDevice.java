/*
 * Base for a device built from connection parameters; it holds the context, the parameters and an
 * observer. Subclasses register characteristic helpers in a concurrent map, at most one per helper
 * class. The current capabilities are the union of what those helpers report, and each packet is
 * handed to every registered helper. Name and product type come from the connection parameters.
 * Signal strength also comes from them, but reads as 0 unless the subclass's connection state says
 * connected.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single discovered sensor which can be interacted with once connected.
 */
public abstract class BaseDevice {
	
	/**
	 * Receives device events (new capabilities, connection state changes, errors and firmware
	 * update prompts) and also offers discovery start and stop.
	 */
	public interface Observer {
		void onNewCapabilityDetected(BaseDevice baseDevice, Capability.CapabilityType capabilityType);		
		void onDeviceConnectionStateChanged(BaseDevice baseDevice, HardwareConnectorEnums.SensorConnectionState sensorConnectionState);
		void onDeviceError(BaseDevice baseDevice, HardwareConnectorEnums.SensorConnectionError sensorConnectionError);
		void onFirmwareUpdateRequired(BaseDevice baseDevice, String currentVersion, String recommendedVersion);
		
		@NonNull
		DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType...  networkTypes);
		void stopDiscovery(@NonNull DiscoveryListener discoveryListener);
	}
	
	@NonNull 
	private final Context context;
	
	@NonNull 
	private final ConnectionParams connectionParams;
	
	/**
	 * Keyed by each helper's runtime class, so getCharacteristicHelper finds a helper only through
	 * its exact class, not a superclass or interface. ConcurrentHashMap allows registration while
	 * another thread iterates without ConcurrentModificationException, though the iteration order
	 * is unspecified.
	 */
	@NonNull 
	protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers = new ConcurrentHashMap<Class<? extends CharacteristicHelper>, CharacteristicHelper>();
	
	@NonNull 
	private final Observer observer;
	
	protected BaseDevice(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull Observer observer) {
		this.context = context;
		this.connectionParams = connectionParams;
		this.observer = observer;
	}
	
	/**
	 * @return the name (e.g. "Wahoo Tickr").
	 */
	public String getName() {
		return getConnectionParams().getName();
	}
	
	@NonNull
	public final Context getContext() {
		return context;
	}
	
	@NonNull
	public final Observer getObserver() {
		return observer;
	}
	
	@NonNull
	protected abstract Logger L();
	
	public abstract void init();
	
	public abstract void disconnect();
	
	/**
	 * @return the RSSI value, or 0 if not connected.
	 */
	public int getRssi() {
		// Depends on the subclass's getConnectionState. For example, params holding -55 give -55
		// while connected and 0 otherwise.
		return getConnectionState().isConnected() ? connectionParams.getRssi() : 0;
	}
	
	@NonNull
	public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();
	
	@NonNull
	public ConnectionParams getConnectionParams() {
		return connectionParams;
	}
	
	/**
	 * These are the current capabilities and are based off of
	 * the current CharacteristicHelpers that have been registered.
	 * 
	 * @return The current set of capabilities.
	 */
	public Collection<Capability.CapabilityType> getCurrentCapabilities() {
		// A set, so a capability reported by two helpers appears once; with no helpers registered
		// the result is empty.
		HashSet<Capability.CapabilityType> capabilityTypes = new HashSet<>();
		for (CharacteristicHelper characteristicHelper : mHelpers.values()) {
			capabilityTypes.addAll(characteristicHelper.getCapabilities());
		}
		return capabilityTypes;
	}
	
	/**
	 * Answers the {@link Capability} of the specified type, 
	 * or null if the device does not support the specified capability.
	 */
	@Nullable
	public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
		// Returns the first helper that offers the type. When several helpers offer it, which one
		// wins depends on the map's unspecified iteration order.
		for (CharacteristicHelper characteristicHelper : mHelpers.values()) {
			Capability capability = characteristicHelper.getCapability(capabilityType);
			if (capability != null) {
				return capability;
			}
		}
		return null;
	}
	
	@Nullable
	public CharacteristicHelper getCharacteristicHelper(Class<? extends CharacteristicHelper> clazz) {
		// Exact-class lookup; gives null for an unregistered class.
		return mHelpers.get(clazz);
	}
	
	@NonNull
	public final ProductType getProductType() {
		return getConnectionParams().getProductType();
	}
	
	protected void registerHelper(@NonNull CharacteristicHelper helper) {
		// put runs before the duplicate check, so a second helper of the same class has already
		// replaced the first in the map when the AssertionError is thrown.
		CharacteristicHelper old = mHelpers.put(helper.getClass(), helper);
		String name = helper.getClass().getSimpleName();
		if (old != null) {
			throw new AssertionError("Helper already registered for type " + name);
		}
		// Logs through the subclass's logger from L().
		L().i("registerHelper", name);
	}
	
	/**
	 * Let all of the characteristic helpers process the packet
	 */
	protected void processPacket(@NonNull Packet packet) {
		// Every registered helper sees every packet, in the map's unspecified order.
		for (CharacteristicHelper characteristicHelper : mHelpers.values()) {
			characteristicHelper.processPacket(packet);
		}
	}
}
