/*
 * Manages one Android BLE device connection as a state machine. The public API (connect,
 * disconnect, interupt, requestRssi), the GATT callback and a one-second poller each turn their
 * input into a GattEvent, which is handled by the current GattState object while the lock on the
 * state holder is held. The usual path is NULL, WAIT_CONNECT, CONNECTING, an optional REQUEST_MTU,
 * DISCOVERING and then CONNECTED; failures go to RECOVERING, which returns to WAIT_CONNECT, and
 * disconnect() ends in DISCONNECTING and then DISCONNECTED. A static queue shared by all instances
 * makes WAIT_CONNECT wait until this device reaches its head. Reads, writes and notification
 * changes go to BTLECmdQueue as commands, and their replies come back through onCmdRsp keyed by
 * matching strings.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;
import com.ralrevio.connector.conn.stacks.btle.BTLEStackScanner;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.CmdQueue;
import com.ralrevio.connector.util.CmdQueue.CmdSendResult;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BTLE GATT State Machine
 */
public class BTLEGattSM {

	/**
	 * Devices waiting to connect - only the device at the head of the queue may connect.
	 */
	@NonNull
	private static final Array<BluetoothDevice> connectQueue = new Array<BluetoothDevice>();

	/**
	 * gotoState replaces this logger's prefix with the name of each new state, so log lines show
	 * the state they were written in.
	 */
	@NonNull
	private final Logger log;

	@NonNull
	private final Context context;

	@NonNull
	private final BluetoothDevice device;

	@NonNull
	private final Observer observer;

	/**
	 * Read only when CONNECTING receives GATT_CONN, so a change through setRequestMtu takes effect
	 * on the next connection attempt, not the current one.
	 */
	@NonNull
	private final AtomicBoolean mtuRequested = new AtomicBoolean(false);

	/**
	 * Every state's switch names each constant explicitly and sends anything else to a default
	 * that throws AssertionError, so a new constant must be added to every switch.
	 */
	private enum GattEvent {
		GATT_CONN, GATT_DISCONN, POLL, // One second poller
		CONNECT, DISCONNECT, INTERRUPT, // Externally triggered
		READ_RSSI, // Externally triggered
		STATE_ENTRY, // Triggered when we enter a state
		SERVICES, // Triggered on gattCallback.onServicesDiscovered()
		/**
		 * Raised by onMaxPacketSizeChanged whatever its status, so REQUEST_MTU leaves on a failed
		 * MTU exchange as well as a successful one.
		 */
		MTU_RSP
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// The BluetoothGatt Callback
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	@NonNull
	private final BTLEGattCallback gattCallback = new BTLEGattCallback() {

		// The MTU outcome is only logged here. The transition out of REQUEST_MTU does not depend
		// on status or maxPacketSize.
		@Override
		protected void onMaxPacketSizeChanged(BluetoothGatt gatt, int maxPacketSize, int status) {
			final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			log.ie(ok, "<< GATT onMaxPacketSizeChanged", BTLEStrings.gattStatus(status), maxPacketSize);
			handleEvent(GattEvent.MTU_RSP);
		}

		@Override
		public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull UUID charUuid,
				@NonNull byte[] value) {
			// An unrecognised UUID gives null, and such notifications are logged and not passed to
			// the observer.
			final BTLECharacteristic.Type charCode = BTLECharacteristic.Type.fromUuid(charUuid);
			if (charCode == null) {
				log.e("onCharChanged unrecognized characteristic", charUuid);
			} else {
				observer.onCharacteristicChanged(charCode, value);
			}
		}

		@Override
		public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull UUID charUuid, int status,
				@NonNull byte[] value) {
			final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			log.v("<< GATT onCharRead", BTLEStrings.gattStatus(status), charUuid);
			// Builds the same "READ-<uuid>" key that queueRead gives its command, so BTLECmdQueue
			// can match this response to the pending read and pass value to its onCmdRspOk.
			final String cmdKey = readCmdKey(charUuid);
			BTLECmdQueue.onCmdRsp(device, cmdKey, ok, value);
		}

		@Override
		public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull UUID charUuid, int status) {
			final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			log.v("<< GATT onCharWrite", BTLEStrings.gattStatus(status), charUuid);
			// Uses the same key as queueWrite's command, so the pending write for this
			// characteristic is completed.
			final String cmdKey = writeCmdKey(charUuid);
			BTLECmdQueue.onCmdRsp(device, cmdKey, ok);
		}

		@Override
		public void onConnectionStateChanged(@NonNull BluetoothGatt gatt, int status, int newState) {
			final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			log.ie(ok, "<< GATT onConnectionStateChanged", BTLEStrings.gattStatus(status),
					BTLEStrings.gattConnectionState(newState));
			// Only CONNECTED and DISCONNECTED become events; intermediate states such as
			// connecting or disconnecting are logged and otherwise ignored.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				handleEvent(GattEvent.GATT_CONN);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				handleEvent(GattEvent.GATT_DISCONN);
			}
		}

		@Override
		public void onDescriptorWrite(@NonNull BluetoothGatt gatt, @NonNull UUID charUuid,
				@NonNull UUID descriptorUuid, int status) {
			final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			log.v("<< GATT onDescripWrite", BTLEStrings.gattStatus(status), charUuid, descriptorUuid);
			// Produces "WRITE-<char>-<descriptor>", which matches the key queueSetNotif registers
			// for its CCCD write.
			final String cmdKey = writeDescriptorKey(charUuid, descriptorUuid);
			BTLECmdQueue.onCmdRsp(device, cmdKey, ok);
		}

		@Override
		public void onRssiRead(@NonNull BluetoothGatt gatt, int rssi, int status) {
			final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			log.v("<< GATT onRssiRead", BTLEStrings.gattStatus(status), rssi);
			// "RSSI" is the key of the command that ConnectedState queues on READ_RSSI. The
			// Integer rssi becomes the object handed to that command's onCmdRspOk.
			BTLECmdQueue.onCmdRsp(device, "RSSI", ok, rssi);
		}

		@Override
		public void onServicesDiscovered(@NonNull BluetoothGatt gatt, int status) {
			final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			// A null service list is swapped for an empty one here only so the count can be
			// logged. DiscoveringState reads the services itself.
			List<BluetoothGattService> l = gatt.getServices();
			if (l == null)
				l = new ArrayList<BluetoothGattService>();
			log.de(ok, "<< GATT onServDiscovered", BTLEStrings.gattStatus(status), l.size(), "services");
			// The success flag travels as args[0]; DiscoveringState casts it back to Boolean.
			handleEvent(GattEvent.SERVICES, ok);
		}
	};

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// The connection state machine states
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	private abstract class GattState {

		/**
		 * Counts POLL events for which this state instance called tick(). It starts at 0 for every
		 * new state object, and gotoState adds it to stateDurations when the state is left.
		 */
		int ticks = 0;

		// //////////////////////////////////////////////////////////////////////////////////////////
		// These methods can be overridden to return interesting values 
		// //////////////////////////////////////////////////////////////////////////////////////////
		@Override
		public abstract String toString();

		/**
		 * Default accessors for states with no usable GATT: an empty map, no characteristic and no
		 * gatt, so the queue methods return QUEUE_DISABLED in those states.
		 */
		@NonNull
		public Map<BTLECharacteristic.Type, BTLECharacteristic> getCharacteristics() {
			return new HashMap<BTLECharacteristic.Type, BTLECharacteristic>();
		}

		@Nullable
		public BTLECharacteristic getCharacteristic(BTLECharacteristic.Type charactCode) {
			return null;
		}

		@Nullable
		BluetoothGatt getGatt() {
			return null;
		}

		@NonNull
		abstract SensorConnectionState getConnectionState();

		// //////////////////////////////////////////////////////////////////////////////////////////
		// These methods are called internally 
		// //////////////////////////////////////////////////////////////////////////////////////////
		abstract void handleEvent(@NonNull GattEvent event, @NonNull Object... args);

		/**
		 * These predicates come from getConnectionState, so every state that reports CONNECTING,
		 * including RECOVERING and NULL, counts as connecting for gotoState's scan decision.
		 */
		final boolean isConnected2() {
			return getConnectionState().isConnected();
		}

		public boolean isConnecting2() {
			return getConnectionState().isConnecting();
		}

		final boolean isDisconnected2() {
			return getConnectionState().isDisconnected();
		}

		/**
		 * Pre-increment, so the first POLL in a state returns 1 and a limit of N is reached on
		 * about the Nth second.
		 */
		long tick() {
			return ++ticks;
		}
	}

	/**
	 * Initial state, never entered through gotoState. Only CONNECT moves it on; any other external
	 * or GATT event throws AssertionError, so calling disconnect(), interupt() or requestRssi()
	 * here throws.
	 */
	private class NullState extends GattState {

		@Override
		public String toString() {
			return "NULL";
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				break;

			case CONNECT:
				gotoState(new WaitConnectState());
				break;

			case POLL:
				tick();
				break;

			case DISCONNECT:
			case SERVICES:
			case MTU_RSP:
			case GATT_CONN:
			case GATT_DISCONN:
			case INTERRUPT:
			case READ_RSSI:
				throw new AssertionError("Unexpected event " + event + " in " + this);

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	/**
	 * Terminal state: every event after entry is only logged, and nothing leaves it, so a later
	 * connect() on this instance logs an error and does nothing.
	 */
	private class DisconnectedState extends GattState {

		@Nullable
		final BluetoothGatt gatt;

		DisconnectedState(@Nullable BluetoothGatt gatt) {
			this.gatt = gatt;
		}

		@Override
		public String toString() {
			return "DISCONNECTED";
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.DISCONNECTED;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				// Drops this device from the shared queue so other devices waiting in WAIT_CONNECT
				// can move forward.
				synchronized (connectQueue) {
					connectQueue.removeAll(device);
				}
				if (gatt != null) {
					log.i(">> GATT close");
					gatt.close();
				}
				System.gc();
				gattCallback.reset();
				break;

			case POLL:
			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case MTU_RSP:
			case GATT_DISCONN:
			case DISCONNECT:
			case INTERRUPT:
			case READ_RSSI:
				log.e("Unexpected event", event, "in", this);
				break;

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	/**
	 * Sends disconnect on entry and waits for GATT_DISCONN, or for 10 polls, before entering
	 * DISCONNECTED, which closes the gatt.
	 */
	private class DisconnectingState extends GattState {

		@Nullable
		private final BluetoothGatt gatt;

		DisconnectingState(@Nullable BluetoothGatt gatt) {
			this.gatt = gatt;
		}

		@Override
		public String toString() {
			return "DISCONNECTING";
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.DISCONNECTING;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				synchronized (connectQueue) {
					connectQueue.removeAll(device);
				}
				if (gatt != null) {
					try {
						log.i(">> GATT disconnect");
						// A SecurityException is only logged. The state then waits for the poll
						// timeout to reach DISCONNECTED.
						gatt.disconnect();
					} catch (SecurityException e) {
						log.e("handleEvent SecurityException calling disconnect", e);
					}
				}
				break;

			case GATT_DISCONN:
				gotoState(new DisconnectedState(gatt));
				break;

			case POLL:
				long ticks = tick();
				// 10 one-second polls, so the wait is about 10 s, with a progress log at tick 5.
				if (ticks >= 10) {
					log.e(this, "TIMEOUT");
					gotoState(new DisconnectedState(gatt));
				} else if ((ticks % 5) == 0) {
					log.d("Still disconnecting...");
				}
				break;

			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case MTU_RSP:
			case DISCONNECT:
			case INTERRUPT:
			case READ_RSSI:
				log.e("Unexpected event", event, "in", this);
				break;

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	/**
	 * Holds the device until it may open a GATT connection. Entry removes any earlier entry for
	 * this device and appends it, so the device appears once, at the tail of the shared queue.
	 */
	private class WaitConnectState extends GattState {

		@Override
		public String toString() {
			return "WAIT_CONNECT";
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				synchronized (connectQueue) {
					connectQueue.removeAll(device);
					connectQueue.add(device);
				}
				break;

			case POLL:
				tick();
				// While Bluetooth is off the state keeps waiting and counting ticks; it has no
				// timeout.
				if (!BTLEChecker.isEnabled(getContext())) {
					log.e("handleEvent POLL Bluetooth not enabled");
					break;
				}
				synchronized (connectQueue) {
					BluetoothDevice headDevice = connectQueue.getFirst();
					// An empty queue is logged but still falls through to CONNECTING. Only a
					// different device at the head keeps this one waiting.
					if (headDevice == null) {
						log.e("handleEvent POLL unexpected empty connect queue");
					} else if (!headDevice.equals(device)) {
						log.w("handleEvent POLL waiting for", headDevice.getName());
						break;
					}
				}
				gotoState(new ConnectingState());
				break;

			case DISCONNECT:
				gotoState(new DisconnectedState(null));
				break;

			case CONNECT:
			case SERVICES:
			case MTU_RSP:
			case GATT_CONN:
			case GATT_DISCONN:
			case INTERRUPT:
			case READ_RSSI:
				log.e("Unexpected event", event, "in", this);
				break;

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	private class ConnectingState extends GattState {

		/**
		 * Null until STATE_ENTRY runs connectGatt, and stays null if that call failed. Events
		 * later pass whatever it holds to the next state.
		 */
		final AtomicReference<BluetoothGatt> gatt = new AtomicReference<BluetoothGatt>();

		@Override
		public String toString() {
			return "CONNECTING";
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				final BluetoothGatt tmp;
				synchronized (gatt) {
					// autoConnect is false inside connectGatt. A null result sends the state
					// straight to RECOVERING, where there is nothing to close.
					tmp = connectGatt(context, device, gattCallback);
					gatt.set(tmp);
				}
				if (tmp == null) {
					gotoState(new RecoveringState(null, SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
				}
				break;

			case DISCONNECT:
				gotoState(new DisconnectingState(gatt.get()));
				break;

			case INTERRUPT:
				gotoState(new RecoveringState(gatt.get(), SensorConnectionError.BTLE_INTERUPTED));
				break;

			case POLL:
				// The Bluetooth check comes before tick(), so the poll during which Bluetooth is
				// found off is not counted before RECOVERING.
				if (!BTLEChecker.isEnabled(getContext())) {
					log.e("Bluetooth is off");
					gotoState(new RecoveringState(gatt.get(), SensorConnectionError.BTLE_DISABLED));
					break;
				}
				long ticks = tick();
				// At tick 10 (about 10 s) this device gives up its place at the queue head so
				// other devices may start, while it keeps trying. At tick 60 (about a minute) it
				// times out into RECOVERING.
				if (ticks == 10) {
					synchronized (connectQueue) {
						log.w("Releasing connect lock");
						connectQueue.removeAll(device);
					}
				} else if (ticks >= 60) {
					log.e(this, "TIMEOUT");
					gotoState(new RecoveringState(gatt.get(), SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT));
				} else if ((ticks % 5) == 0) {
					log.d("Still connecting...");
				}
				break;

			case GATT_CONN:
				final BluetoothGatt connectedGatt;
				synchronized (gatt) {
					connectedGatt = gatt.get();
				}
				if (connectedGatt == null) {
					log.e("handleEvent", event, "unexpected gatt null");
					gotoState(new RecoveringState(null, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				} else {
					// When an MTU was requested, REQUEST_MTU runs before discovery. Otherwise
					// discovery starts at once on the connected gatt.
					if (mtuRequested.get()) {
						log.i("handleEvent", event, "requesting mtu");
						gotoState(new RequestMtuState(connectedGatt));
					} else {
						gotoState(new DiscoveringState(connectedGatt));
					}
				}
				break;

			case GATT_DISCONN:
				final BluetoothGatt lostGatt;
				synchronized (gatt) {
					lostGatt = gatt.get();
				}
				// A disconnect before the connection completes counts as a connect failure and
				// leads to a retry through RECOVERING.
				gotoState(new RecoveringState(lostGatt, SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
				break;

			case CONNECT:
			case SERVICES:
			case MTU_RSP:
			case READ_RSSI:
				log.e("Unexpected event", event, "in", this);
				break;

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	/**
	 * Requests a 512-byte MTU on API 21 and later; older platforms go straight to DISCOVERING.
	 * Whichever comes first of MTU_RSP, a refused request, or 10 polls (about 10 s) moves to
	 * DISCOVERING with the same gatt.
	 */
	private class RequestMtuState extends GattState {

		@NonNull
		final BluetoothGatt gatt;

		protected RequestMtuState(@NonNull BluetoothGatt gatt) {
			this.gatt = gatt;
		}

		@Override
		public String toString() {
			return "REQUEST_MTU";
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (gatt.requestMtu(512)) {
						log.i(">> GATT requestMtu(512) OK");
					} else {
						log.e(">> GATT requestMtu(512) FAIL");
						gotoState(new DiscoveringState(gatt));
					}
				} else {
					gotoState(new DiscoveringState(gatt));
				}
				break;

			case MTU_RSP:
				gotoState(new DiscoveringState(gatt));
				break;

			case POLL:
				final long ticks = tick();
				if (ticks >= 10) {
					log.e(this, "TIMEOUT");
					gotoState(new DiscoveringState(gatt));
				} else if ((ticks % 5) == 0) {
					log.d("Still requesting mtu...");
				}
				break;

			case DISCONNECT:
				gotoState(new DisconnectingState(gatt));
				break;

			case GATT_DISCONN:
				gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
				break;

			case INTERRUPT:
				gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_INTERUPTED));
				break;

			case CONNECT:
			case SERVICES:
			case GATT_CONN:
			case READ_RSSI:
				log.e("Unexpected event", event, "in", this);
				break;

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	/**
	 * Finds the characteristics this code recognises, using services already cached on the gatt if
	 * there are any and calling discoverServices otherwise. It then hands the map to CONNECTED,
	 * and falls back to RECOVERING on failure or after 20 polls.
	 */
	private class DiscoveringState extends GattState {

		@NonNull
		final BluetoothGatt gatt;

		/**
		 * Filled by populateCharacteristics. Guarded by its own monitor because the getters below
		 * read it while discovery fills it.
		 */
		@NonNull
		final Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics = new EnumMap<BTLECharacteristic.Type, BTLECharacteristic>(
				BTLECharacteristic.Type.class);

		public DiscoveringState(@NonNull BluetoothGatt gatt) {
			this.gatt = gatt;
		}

		@NonNull
		@Override
		public Map<BTLECharacteristic.Type, BTLECharacteristic> getCharacteristics() {
			synchronized (characteristics) {
				// Returns a copy because getReadable removes entries from the map it receives;
				// returning the live map would remove characteristics from the state.
				return characteristics.isEmpty() ? new EnumMap<BTLECharacteristic.Type, BTLECharacteristic>(
						BTLECharacteristic.Type.class) : new EnumMap<BTLECharacteristic.Type, BTLECharacteristic>(
						characteristics);
			}
		}

		@Override
		public BTLECharacteristic getCharacteristic(BTLECharacteristic.Type charactCode) {
			synchronized (characteristics) {
				return characteristics.get(charactCode);
			}
		}

		@Override
		BluetoothGatt getGatt() {
			synchronized (characteristics) {
				// No gatt is exposed until at least one recognised characteristic exists, so queue
				// commands are refused as QUEUE_DISABLED during discovery.
				return characteristics.isEmpty() ? null : gatt;
			}
		}

		@Override
		public String toString() {
			return "DISCOVERING";
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				// cleanDiscovery is set by interupt(true) and used only once: the hidden refresh
				// runs before the cached services are read, and the flag is cleared whether or not
				// refresh succeeds.
				synchronized (state) {
					if (state.cleanDiscovery) {
						boolean didRefresh = refreshGatt(gatt);
						log.ie(didRefresh, ">> GATT bluetoothGattRefresh()", didRefresh);
						state.cleanDiscovery = false;
					}
				}
				synchronized (characteristics) {
					populateCharacteristics(gatt, characteristics, log);
				}
				// Any recognised characteristic in the cached services skips discoverServices and
				// goes straight to CONNECTED.
				if (characteristics.size() > 0) {
					// This can happen with a pre-discovered gatt services
					log.i("Pre discovery characteristics found");
					EnumSet<BTLECharacteristic.Type> charSet = EnumSet.copyOf(characteristics.keySet());
					assert charSet != null;
					observer.onCharacteristicsDiscovered(charSet);
					// The same map object is passed on, and ConnectedState wraps it read-only.
					gotoState(new ConnectedState(gatt, characteristics));
				} else if (gatt.discoverServices()) {
					log.i(">> GATT discoverServices() OK");
				} else {
					log.e(">> GATT discoverServices() FAIL");
					gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				}
				break;

			case SERVICES:
				// args[0] is the Boolean added by onServicesDiscovered.
				final Boolean isSuccess = (Boolean) args[0];
				assert isSuccess != null;
				if (isSuccess.booleanValue()) {
					synchronized (characteristics) {
						populateCharacteristics(gatt, characteristics, log);
					}
					// A successful discovery with no recognised characteristics still reaches
					// CONNECTED, but the observer gets no discovery callback, and every queue call
					// there returns CHAR_NOT_FOUND.
					if (characteristics.size() > 0) {
						EnumSet<BTLECharacteristic.Type> charSet = EnumSet.copyOf(characteristics.keySet());
						assert charSet != null;
						observer.onCharacteristicsDiscovered(charSet);
					}
					gotoState(new ConnectedState(gatt, characteristics));
				} else {
					gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				}
				break;

			case POLL:
				final long ticks = tick();
				// 20 one-second polls, so discovery gets about 20 s.
				if (ticks >= 20) {
					log.e(this, "TIMEOUT");
					gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT));
				} else if ((ticks % 5) == 0) {
					log.d("Still discovering...");
				}
				break;

			case INTERRUPT:
				gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_INTERUPTED));
				break;

			case DISCONNECT:
				gotoState(new DisconnectingState(gatt));
				break;

			case GATT_DISCONN:
				gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
				break;

			case CONNECT:
			case GATT_CONN:
			case MTU_RSP:
			case READ_RSSI:
				log.e("Unexpected event", event, "in", this);
				break;

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	/**
	 * The live connection. It forwards polls to the observer, runs RSSI reads, and moves to
	 * RECOVERING on link loss or interrupt, or to DISCONNECTING on request.
	 */
	private class ConnectedState extends GattState {

		@NonNull
		final BluetoothGatt gatt;

		@NonNull
		private final Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics;

		private ConnectedState(@NonNull BluetoothGatt gatt,
				@NonNull Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics) {
			this.gatt = gatt;
			// Read-only view of the map from DiscoveringState. getCharacteristics below copies it
			// before callers change anything.
			this.characteristics = Collections.unmodifiableMap(characteristics);
		}

		@Override
		@Nullable
		public BTLECharacteristic getCharacteristic(BTLECharacteristic.Type charUuid) {
			return characteristics.get(charUuid);
		}

		@NonNull
		@Override
		public Map<BTLECharacteristic.Type, BTLECharacteristic> getCharacteristics() {
			return characteristics.isEmpty() ? new EnumMap<BTLECharacteristic.Type, BTLECharacteristic>(
					BTLECharacteristic.Type.class) : new EnumMap<BTLECharacteristic.Type, BTLECharacteristic>(
					characteristics);
		}

		@Override
		public String toString() {
			return "CONNECTED";
		}

		@Override
		BluetoothGatt getGatt() {
			return gatt;
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.CONNECTED;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				// Usually already done at CONNECTING's tick 10, but a faster connection still
				// holds its place in the queue until here.
				synchronized (connectQueue) {
					connectQueue.removeAll(device);
				}
				break;

			case GATT_DISCONN:
				gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
				break;

			case READ_RSSI: /* Triggers readRemoteRssi() - if allowed then triggers onReadRemoteRssi() */
				// The key "RSSI" matches onRssiRead's response. The command times out after 2000
				// ms and gets a single try.
				BTLECmdQueue.addP1(new CmdQueue.Cmd(device, "RSSI", null, 2000, 1) {
					@Override
					@NonNull
					public CmdQueue.CmdSendResult sendReq() {
						final boolean ok = gatt.readRemoteRssi();
						log.de(ok, ">> GATT readRemoteRssi", ToString.ok(ok));
						return ok ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL;
					}

					@Override
					protected void onCmdRspOk(Object o) {
						// The Integer boxed by onRssiRead from the callback's rssi.
						final Integer rssi = (Integer) o;
						assert rssi != null;
						log.d("<< GATT readRemoteRssi OK", rssi);
						observer.onReadRemoteRssi(rssi);
					}

					@Override
					protected void onCmdFail() {
						log.e("<< GATT readRemoteRssi FAILED");
						// Do not notify observer
					}
				});
				break;

			case INTERRUPT:
				gotoState(new RecoveringState(gatt, SensorConnectionError.BTLE_INTERUPTED));
				break;

			case POLL:
				final long ticks = tick();
				// Passes the tick count since CONNECTED was entered, so the observer can run
				// periodic work at multiples of it.
				observer.onConnectedPoll(ticks);
				break;

			case DISCONNECT:
				gotoState(new DisconnectingState(gatt));
				break;

			case CONNECT:
			case SERVICES:
			case MTU_RSP:
			case GATT_CONN:
				log.e("Unexpected event", event, "in", this);
				break;

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	/**
	 * Closes any gatt and waits retryLimit polls before trying again from WAIT_CONNECT. The
	 * constructor runs before the state swap, so the observer hears onDeviceError before the
	 * state-change callback.
	 */
	private class RecoveringState extends GattState {

		@Nullable
		final BluetoothGatt gatt;

		final int retryLimit;

		/**
		 * Takes the pending retry limit and resets the holder to 8, so the 2-poll wait set by
		 * interupt applies only to the first recovery after it.
		 */
		public RecoveringState(@Nullable BluetoothGatt gatt, @NonNull SensorConnectionError error) {
			this.gatt = gatt;
			synchronized (state) {
				retryLimit = state.retryLimit;
				state.retryLimit = 8;
			}
			observer.onDeviceError(error);
		}

		@Override
		public String toString() {
			return "RECOVERING";
		}

		@NonNull
		@Override
		SensorConnectionState getConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
			switch (event) {
			case STATE_ENTRY:
				synchronized (connectQueue) {
					connectQueue.removeAll(device);
				}
				// The gatt is disconnected and closed at once, without waiting for GATT_DISCONN. A
				// fresh connectGatt is made on the next CONNECTING.
				if (gatt != null) {
					log.i(">> GATT disconnect");
					gatt.disconnect();
					log.i(">> GATT close");
					gatt.close();
				}
				break;

			// Link-loss and interrupt events are ignored because the gatt is already closed and
			// the wait is still running.
			case GATT_DISCONN:
				break;

			case INTERRUPT:
				break;

			case POLL:
				// With the default 8 the retry starts about 8 s after entry; after an interrupt, 2
				// gives about 2 s.
				if (tick() >= retryLimit) {
					log.i("RECOVERY COMPLETE");
					gotoState(new WaitConnectState());
				}
				break;

			case DISCONNECT:
				// Moves to DISCONNECTED without a gatt, because entry here has already closed it.
				gotoState(new DisconnectedState(null));
				break;

			case CONNECT:
			case SERVICES:
			case MTU_RSP:
			case GATT_CONN:
			case READ_RSSI:
				log.e("Unexpected event", event, "in", this);
				break;

			default:
				throw new AssertionError(event.name());
			}
		}
	}

	/**
	 * Holds the current state and doubles as the lock for every event and transition, including
	 * those raised by the GATT callback and the poller.
	 */
	@NonNull
	private final GattStateHolder state = new GattStateHolder();

	private class GattStateHolder {

		@NonNull
		GattState state = new NullState();

		/**
		 * Set by interupt(true) and cleared by the next DiscoveringState entry.
		 */
		boolean cleanDiscovery = false;

		/**
		 * Polls RECOVERING waits before retrying. interupt lowers it to 2, and each
		 * RecoveringState constructor resets it to 8.
		 */
		int retryLimit = 8;

		/**
		 * Total ticks spent in each state name over this object's life. They are added at every
		 * transition and all logged as minutes and seconds.
		 */
		@NonNull
		final Map<String, Long> stateDurations = new HashMap<String, Long>();
	}

	/**
	 * Swaps in the new state, then performs per-state side effects in a fixed order: restart the
	 * poller, clear queued commands, stop polling, start or stop scanning, run the state's
	 * STATE_ENTRY, and notify the observer. STATE_ENTRY can call gotoState again, so a nested
	 * transition finishes before this call returns; then only the nested call notifies the
	 * observer, and this call does not.
	 */
	private void gotoState(@NonNull final GattState state) {
		synchronized (this.state) {
			final GattState fromState = this.state.state;
			this.state.state = state;
			final String stateName = fromState.toString();
			final Long d = this.state.stateDurations.get(stateName);
			final long prevDuration = (d == null ? 0 : d.longValue());
			// Example: leaving CONNECTING after 3 polls when 60 were stored earlier gives 63,
			// logged as 63 seconds.
			this.state.stateDurations.put(stateName, prevDuration + fromState.ticks);
			log.i("gotoState", fromState, ">>", state);
			for (Map.Entry<String, Long> entry : this.state.stateDurations.entrySet()) {
				long millis = entry.getValue().longValue() * 1000; // Each tick is a second
				log.d("gotoState time in state", entry.getKey(),
						TimePeriod.formatMilliseconds(millis, "[M]:[SS]"));
			}
		}

		poller.restart(false); // New poll period
		log.setPrefix(state.toString());

		// Every state except CONNECTED discards this device's queued commands, so pending reads
		// and writes fail as soon as the link leaves CONNECTED.
		if (!state.isConnected2()) {
			// Clear any outstanding commands previously requested
			int cleared = BTLECmdQueue.clearClient(device);
			log.i("gotoState", state, cleared, "cmds removed from queue");
		}
		// Only DISCONNECTED stops the poller; every other state keeps its one-second events.
		if (state.isDisconnected2()) {
			poller.stop();
		}

		// Every state that reports CONNECTING runs the scanner, and CONNECTED and the disconnect
		// states stop it. Results for this device are only logged.
		if (state.isConnecting2()) {
			final DiscoveryResult.DiscoveryResultCode rc = scanner.startDiscovery();
			log.ie(rc.success(), "gotoState startDiscovery", rc);
		} else {
			log.i("gotoState stopDiscovery");
			scanner.stopDiscovery();
		}

		state.handleEvent(GattEvent.STATE_ENTRY);

		// A transition made inside STATE_ENTRY has already reported the newer state.
		synchronized (this.state) {
			// A nested gotoState made by STATE_ENTRY has already notified the observer, so this
			// call stays silent rather than report a state that is no longer current.
			if (this.state.state != state) {
				return;
			}
		}
		observer.onDeviceConnectionStateChanged(state.getConnectionState());
	}

	/**
	 * Events from the GATT callback thread, the poller and public calls are handled one at a time
	 * under the state lock. The monitor is re-entrant, so a transition inside a handler can run
	 * nested events.
	 */
	private void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {
		synchronized (state) {
			state.state.handleEvent(event, args);
		}
	}

	@NonNull
	private final BTLEStackScanner scanner = BTLEStackScanner.create(new BTLEStackScanner.Parent() {

		@NonNull
		@Override
		public Context getContext() {
			return BTLEGattSM.this.context;
		}

		@Override
		public void onDiscoveryResult(@NonNull String name, @NonNull BluetoothDevice device, int rssi,
				@NonNull HardwareConnectorTypes.SensorType sensorType, @Nullable BTLEAdvData advData) {
			if (device.equals(BTLEGattSM.this.device)) {
				log.v("<< BTLEStackScanner onDiscoveryResult", BTLEStrings.device(device));
			}
		}
	});

	/**
	 * Sends POLL every 1000 ms. After a POLL that leaves the machine DISCONNECTED, it stops itself
	 * as a second guard next to gotoState's stop.
	 */
	@NonNull
	private final RunPoller poller = RunPoller.main(1000, "BTLEGattSM-poll", new Runnable() {

		@Override
		public void run() {
			handleEvent(GattEvent.POLL);
			synchronized (state) {
				if (state.state.isDisconnected2()) {
					log.e("run unexpected poll");
					poller.stop();
				}
			}
		}
	});

	/**
	 * Starts in NULL and does nothing until connect(). That call's move to WAIT_CONNECT restarts
	 * the poller through gotoState.
	 */
	public BTLEGattSM(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull String logPrefix,
			@NonNull Observer observer) {
		this.context = context;
		this.device = device;
		this.observer = observer;
		this.log = new Logger("BTLEGattSM-" + logPrefix);
		log.i("alloc-construct");
	}

	@NonNull
	public Context getContext() {
		return context;
	}

	/**
	 * Takes effect the next time CONNECTING receives GATT_CONN.
	 */
	public void setRequestMtu(boolean requestMtu) {
		log.i("setRequestMtu", requestMtu);
		mtuRequested.set(requestMtu);
	}

	public boolean isConnected() {
		synchronized (state) {
			return state.state.isConnected2();
		}
	}

	@NonNull
	public SensorConnectionState getSensorConnectionState() {
		synchronized (state) {
			return state.state.getConnectionState();
		}
	}

	/**
	 * Request the LE connection be established.
	 */
	public void connect() {
		log.i("connect");
		handleEvent(GattEvent.CONNECT);
	}

	/**
	 * Disconnect from the remote LE device.
	 */
	public void disconnect() {
		log.i("disconnect");
		handleEvent(GattEvent.DISCONNECT);
	}

	/**
	 * Sets retryLimit to 2 before sending INTERRUPT, so the RecoveringState it creates waits only
	 * 2 polls. In a state that ignores or only logs INTERRUPT, the 2 stays until the next
	 * recovery, and cleanDiscovery stays set until the next discovery.
	 */
	public void interupt(boolean cleanDiscovery, String reason) {
		log.i("interupt cleanDiscovery=" + cleanDiscovery, reason);
		synchronized (state) {
			if (cleanDiscovery) {
				state.cleanDiscovery = true;
			}
			state.retryLimit = 2;
			handleEvent(GattEvent.INTERRUPT);
		}
	}

	/**
	 * Requests a remote RSSI read.
	 * 
	 * @return true if the read was requested - we are CONNECTED, false otherwise
	 */
	boolean requestRssi() {
		// The check and the event take the lock separately. If the state changes in between, the
		// new state logs READ_RSSI as unexpected, yet this method still returns true.
		if (isConnected()) {
			handleEvent(GattEvent.READ_RSSI);
			return true;
		} else {
			return false;
		}
	}

	@NonNull
	public Set<BTLECharacteristic.Type> getAll() {
		synchronized (state) {
			// The key set comes from a fresh copy, so it does not follow later state changes.
			return state.state.getCharacteristics().keySet();
		}
	}

	public int getMaxPacketSize() {
		return gattCallback.getMaxPacketSize();
	}

	@NonNull
	public Set<BTLECharacteristic.Type> getReadable() {
		synchronized (state) {
			// The map is a copy from getCharacteristics, so removing entries here leaves the
			// state's characteristics intact.
			final Map<BTLECharacteristic.Type, BTLECharacteristic> map = state.state.getCharacteristics();
			final Iterator<Map.Entry<BTLECharacteristic.Type, BTLECharacteristic>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry<BTLECharacteristic.Type, BTLECharacteristic> entry = iter.next();
				assert entry != null;
				final BTLECharacteristic characteristic = entry.getValue();
				assert characteristic != null;
				if (!characteristic.supportsRead()) {
					iter.remove();
				}
			}
			return map.keySet();
		}
	}

	// ////////////////////////////////////////////////////////
	//
	// CONNECTION COMMANDS
	//
	// ////////////////////////////////////////////////////////

	/**
	 * Queues a dedicated READ command
	 */
	@NonNull
	public BTLEQueueResult queueRead(@NonNull final BTLECharacteristic.Type charactCode) {
		// Both conditions are checked at queue time under the state lock. sendReq fetches the gatt
		// again at send time, because the state may have changed while the command waited.
		final BTLECharacteristic characteristic;
		final String charName = charactCode.name();
		assert charName != null;

		synchronized (state) {
			if (state.state.getGatt() == null) {
				log.i("queueRead no gatt", state.state, charName);
				return BTLEQueueResult.QUEUE_DISABLED;
			}
			characteristic = state.state.getCharacteristic(charactCode);

			if (characteristic == null) {
				log.e("queueRead no char", charName);
				return BTLEQueueResult.CHAR_NOT_FOUND;
			}
		}

		// The key matches onCharacteristicRead's response. The command allows 5000 ms and 2 tries.
		final String cmdKey = readCmdKey(characteristic.getUuid());
		BTLECmdQueue.addP1(new CmdQueue.Cmd(device, cmdKey, cmdKey, 5000, 2) {

			@NonNull
			@Override
			public CmdSendResult sendReq() {
				final BluetoothGatt tmpGatt;

				synchronized (state) {
					tmpGatt = state.state.getGatt();
				}

				if (tmpGatt == null) {
					// No gatt at send time returns SEND_FAIL_DONE.
					return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
				} else if (tmpGatt.readCharacteristic(characteristic.getRawCharacteristic())) {
					log.d(">> GATT readCharacteristic OK", charName);
					return CmdQueue.CmdSendResult.SENT_OK;
				} else {
					log.e(">> GATT readCharacteristic FAILED", charName);
					return CmdQueue.CmdSendResult.SEND_FAIL;
				}
			}

			@Override
			protected void onCmdRspOk(Object o) {
				// The byte array the callback passed to onCmdRsp.
				byte[] value = (byte[]) o;
				log.d("<< GATT readCharacteristic OK", charName);
				observer.onCharacteristicRead(charactCode, true, value);
			}

			@Override
			protected void onCmdFail() {
				log.e("<< GATT readCharacteristic FAILED", charName);
				observer.onCharacteristicRead(charactCode, false, null);
			}

			@Override
			public String toString() {
				return charName;
			}

		});

		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}

	/**
	 * Queues a dedicated SET_NOTIF command
	 */
	@NonNull
	public BTLEQueueResult queueSetNotif(@NonNull final BTLECharacteristic.Type charactCode,
			@NonNull final BTLECommandSetNotifType notifType) {
		// Defaults to 5000 ms and 3 tries.
		return queueSetNotif(charactCode, notifType, 5000, 3);
	}

	/**
	 * Queues a dedicated SET_NOTIF command
	 */
	@NonNull
	public BTLEQueueResult queueSetNotif(@NonNull final BTLECharacteristic.Type charactCode,
			@NonNull final BTLECommandSetNotifType notifType, int timeoutMS, int maxTries) {
		// Example: notifType NOTIF and characteristic type X give "NOTIF-X", which is used only
		// for logs and toString.
		final String key = notifType + "-" + charactCode;
		final BTLECharacteristic characteristic;
		final BTLEDescriptor descriptor;

		synchronized (state) {
			if (state.state.getGatt() == null) {
				log.e("queueSetNotif no gatt", state.state, key);
				return BTLEQueueResult.QUEUE_DISABLED;
			}

			characteristic = state.state.getCharacteristic(charactCode);

			if (characteristic == null) {
				log.e("queueSetNotif no char", key);
				return BTLEQueueResult.CHAR_NOT_FOUND;
			}

			// Notifications need the Client Characteristic Configuration descriptor. A
			// characteristic without one returns CHAR_NOT_FOUND even though it was found.
			descriptor = characteristic.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
			if (descriptor == null) {
				log.w("queueSetNotif CCCD not found", key);
				return BTLEQueueResult.CHAR_NOT_FOUND;
			}
		}

		final String cmdKey = writeDescriptorKey(characteristic.getUuid(), descriptor.getUuid());

		BTLECmdQueue.addP1(new CmdQueue.Cmd(device, cmdKey, null, timeoutMS, maxTries) {

			@NonNull
			@Override
			public CmdSendResult sendReq() {
				final BluetoothGatt tmpGatt;

				synchronized (state) {
					tmpGatt = state.state.getGatt();
				}

				if (tmpGatt == null) {
					return CmdSendResult.SEND_FAIL_DONE;
				}

				final BluetoothGattDescriptor rawDescriptor = descriptor.getRawDescriptor();
				byte[] notifVal = null;
				switch (notifType) {
				case NOTIF:
					notifVal = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
					break;
				case INDIC:
					notifVal = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
					break;
				case DISABLE:
					notifVal = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
					break;
				}

				// The steps run in order: enable the local notification routing, set the CCCD
				// value, then write it. The first step that fails returns SEND_FAIL, and success
				// is confirmed by onDescriptorWrite.
				if (!tmpGatt.setCharacteristicNotification(characteristic.getRawCharacteristic(),
						notifType.isEnabled())) {
					log.e(">> GATT setCharacteristicNotification FAILED", key);
					return CmdSendResult.SEND_FAIL;
				} else if (!rawDescriptor.setValue(notifVal)) {
					log.e(">> GATT descriptor.setValue() FAILED");
					return CmdSendResult.SEND_FAIL;
				} else if (!tmpGatt.writeDescriptor(rawDescriptor)) {
					log.e(">> GATT writeDescriptor FAILED", key);
					return CmdSendResult.SEND_FAIL;
				} else {
					log.d(">> GATT writeDescriptor OK", key);
					return CmdSendResult.SENT_OK;
				}
			}

			@Override
			protected void onCmdRspOk(Object o) {
				log.d("<< GATT writeDescriptor OK");
				observer.onSetNotifResult(charactCode, true);
			}

			@Override
			protected void onCmdFail() {
				log.e("<< GATT writeDescriptor FAILED");
				observer.onSetNotifResult(charactCode, false);
			}

			@Override
			public String toString() {
				return key;
			}

		});

		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}

	/**
	 * Queues a dedicated WRITE command
	 */
	@NonNull
	public BTLEQueueResult queueWrite(@NonNull final BTLECharacteristic.Type charactCode,
			@NonNull final byte[] charactVal, @NonNull final Packet.Type type, final int index) {
		final String key = charactCode + "-" + type + "-" + index;
		final BTLECharacteristic characteristic;

		synchronized (state) {
			if (state.state.getGatt() == null) {
				log.e("queueWrite no gatt", state.state, key);
				return BTLEQueueResult.QUEUE_DISABLED;
			}

			characteristic = state.state.getCharacteristic(charactCode);
			if (characteristic == null) {
				log.e("queueWrite no char", key);
				return BTLEQueueResult.CHAR_NOT_FOUND;
			}
		}

		final String cmdKey = writeCmdKey(characteristic.getUuid());

		// Packs type and index into one id: ordinal 2 and index 7 give 20007. Ids stay distinct
		// only while index is below 10000.
		int id = type.ordinal() * 10000 + index;

		BTLECmdQueue.addP1(new CmdQueue.Cmd(device, cmdKey, id, 5000, 3) {

			@NonNull
			@Override
			public CmdSendResult sendReq() {
				final BluetoothGatt tmpGatt;

				synchronized (state) {
					tmpGatt = state.state.getGatt();
				}

				if (tmpGatt == null) {
					return CmdSendResult.SEND_FAIL_DONE;
				}

				final BluetoothGattCharacteristic tmpChar = characteristic
						.getRawCharacteristic();
				String writeType;
				final int props = tmpChar.getProperties();
				// An acknowledged write is preferred when supported, otherwise write without
				// response is used. With neither property the write type is left unchanged and the
				// write is still tried.
				if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					writeType = "ack";
					tmpChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				} else if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					writeType = "noack";
					tmpChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				} else {
					writeType = "err";
					log.e("sendWrite unknown write type", props,
							BTLEStrings.gattCharacteristicProperties(props), key);
				}

				if (!tmpChar.setValue(charactVal)) {
					log.e("sendWrite characteristic.setValue() FAILED", writeType, key);
					return CmdSendResult.SEND_FAIL;
				} else if (!tmpGatt.writeCharacteristic(tmpChar)) {
					log.e(">> GATT writeCharacteristic FAILED", writeType, key);
					return CmdSendResult.SEND_FAIL;
				} else {
					log.d(">> GATT writeCharacteristic OK", writeType, key,
									Arrays.toString(charactVal));
					return CmdSendResult.SENT_OK;
				}
			}

			@Override
			protected void onCmdRspOk(Object o) {
				log.d("<< GATT writeCharacteristic OK");
				observer.onCharacteristicWrite(charactCode, true);
			}

			@Override
			protected void onCmdFail() {
				log.e("<< GATT writeCharacteristic FAIL");
				observer.onCharacteristicWrite(charactCode, false);
			}

			@Override
			public String toString() {
				return key;
			}

		});

		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}

	/**
	 * These three builders and the GATT callback must produce identical strings, or responses will
	 * not complete their commands.
	 */
	@NonNull
	private static String readCmdKey(@NonNull UUID charactUUID) {
		return "READ-" + charactUUID.toString();
	}

	@NonNull
	private static String writeCmdKey(@NonNull UUID charactUUID) {
		return "WRITE-" + charactUUID.toString();
	}

	@NonNull
	private static String writeDescriptorKey(@NonNull UUID charactUUID, @NonNull UUID descriptorUUID) {
		return "WRITE-" + charactUUID.toString() + "-" + descriptorUUID.toString();
	}

	/**
	 * Clears the map first, so each call replaces earlier results. Characteristics that
	 * BTLECharacteristic.create rejects are skipped, and a type found in several services keeps
	 * the last one seen.
	 */
	private static void populateCharacteristics(@NonNull BluetoothGatt gatt,
			@NonNull Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics, @NonNull Logger log) {
		characteristics.clear();
		List<BluetoothGattService> services = gatt.getServices();
		if (services != null) {
			for (BluetoothGattService service : services) {
				List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
				if (chars != null) {
					for (BluetoothGattCharacteristic iter : chars) {
						BTLECharacteristic btleChar = BTLECharacteristic.create(iter);
						if (btleChar != null) {
							log.d("CHAR", btleChar,
									BTLEStrings.gattCharacteristicProperties(btleChar.getRawCharacteristic()
											.getProperties()));
							characteristics.put(btleChar.getType(), btleChar);
						} else {
							log.d("CHAR unsupported characteristic", iter.getUuid());
						}
					}
				}

			}
		}
	}

	/**
	 * Any exception from connectGatt is treated like a null result, so CONNECTING moves to
	 * RECOVERING with BTLE_CONNECT_GATT_FAILURE.
	 */
	@Nullable
	private BluetoothGatt connectGatt(@NonNull Context context, @NonNull BluetoothDevice device,
			@NonNull BluetoothGattCallback callback) {
		try {
			final BluetoothGatt tmpGatt = device.connectGatt(context, false, callback);
			if (tmpGatt == null) {
				log.e("connectGatt device.connectGatt() FAILED");
				return null;
			} else {
				log.i("connectGatt device.connectGatt() OK");
				return tmpGatt;
			}
		} catch (Exception ex) {
			log.e("connectGatt device.connectGatt() THREW", ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Calls the hidden BluetoothGatt.refresh() method via reflection
	 */
	private boolean refreshGatt(@NonNull BluetoothGatt gatt) {
		// If refresh is missing or cannot be invoked, the exception is caught and false is
		// returned. Discovery then goes on with whatever services are cached.
		try {
			@SuppressWarnings("rawtypes")
			final Class clazz = gatt.getClass();
			final Method localMethod = clazz.getMethod("refresh");
			if (localMethod != null) {
				final boolean ret = ((Boolean) localMethod.invoke(gatt))
						.booleanValue();
				log.i(ret, ">> GATT refresh", (ret ? "OK" : "FAILED"));
				return ret;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Observable
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public interface Observer {

		/**
		 * Called on each one second poll while CONNECTED.
		 * 
		 * @param ticks
		 *            number of polls since the CONNECTED state was entered
		 */
		void onConnectedPoll(long ticks);

		/**
		 * The BTLECharacteristics have been discovered.
		 */
		void onCharacteristicsDiscovered(@NonNull Set<BTLECharacteristic.Type> characteristic);

		/**
		 * Called each time the state machine enters a new state.
		 */
		void onDeviceConnectionStateChanged(SensorConnectionState connectionState);

		/**
		 * Called from the RecoveringState constructor, before the state change is reported.
		 */
		void onDeviceError(@NonNull SensorConnectionError connectionError);

		/**
		 * Only successful RSSI reads reach this; failures are only logged.
		 */
		void onReadRemoteRssi(int connectionRssi);

		void onCharacteristicChanged(@NonNull BTLECharacteristic.Type charactCode, @NonNull byte[] charactVal);

		void onSetNotifResult(@NonNull BTLECharacteristic.Type charactCode, boolean success);

		/**
		 * charactVal is null when success is false.
		 */
		void onCharacteristicRead(@NonNull BTLECharacteristic.Type charactCode, boolean success,
				@Nullable byte[] charactVal);

		/**
		 * Success means the command queue received a GATT_SUCCESS write callback for this
		 * characteristic.
		 */
		void onCharacteristicWrite(@NonNull BTLECharacteristic.Type charactCode, boolean success);

	}

	/**
	 * Only logs the object's release; it releases no GATT resources.
	 */
	@Override
	protected void finalize() throws Throwable {
		log.i("alloc-finalize");
		super.finalize();
	}
}
