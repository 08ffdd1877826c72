/*
 * Chooses the concrete BaseDevice for a set of connection parameters by switching on the network
 * type, and for internal sensors also on the sensor type. It then casts the params to the subclass
 * that each type expects. ANT and ANT_SHIMANO both go through ANTDeviceFactory. Any other type is
 * reported through Logger.assert_ and gets a private UnknownDevice instead, so unhandled types
 * still yield a device.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceFactory;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.internal.AccelDevice;
import com.ralrevio.connector.conn.devices.internal.BaromDevice;
import com.ralrevio.connector.conn.devices.internal.GPSDevice;
import com.ralrevio.connector.conn.devices.internal.SIMDevice;
import com.ralrevio.connector.conn.devices.internal.TempDevice;

/**
 * Provides correctly constructed instances of {@link BaseDevice} for the 
 * provided connection and data collection parameters.
 */
public abstract class BaseDeviceFactory {
	
	private static final @NonNull Logger log = new Logger("BaseDeviceFactory");

	@NonNull
	public static BaseDevice create(
			@NonNull Context context,
			@NonNull ConnectionParams cp, 
			@NonNull BaseDevice.Observer observer) {

		final BaseDevice baseDevice;

		final HardwareConnectorTypes.NetworkType networkType = cp.getNetworkType();
		// Each cast below throws ClassCastException if the params report a type whose branch
		// expects a different params subclass.
		switch (networkType) {
		case ANT:
			// ANT and ANT_SHIMANO take the same path, so ANTDeviceFactory must handle both kinds
			// of params.
			baseDevice = ANTDeviceFactory.create(context, (ANTConnectionParams)cp, observer);
			break;
		case ANT_SHIMANO:
			baseDevice = ANTDeviceFactory.create(context, (ANTConnectionParams)cp, observer);
			break;
		case BTLE:
			baseDevice = new BTLEDevice(context, (BTLEConnectionParams) cp, observer);
			break;
		case SIM:
			baseDevice = new SIMDevice(context, (SIMConnectionParams) cp, observer);
			break;
		case GPS:
			baseDevice = new GPSDevice(context, (GPSConnectionParams) cp, observer);
			break;
		// Internal sensors all share this network type, so the sensor type decides the device. GPS
		// has its own network type and is matched above.
		case INTERNAL:
			final HardwareConnectorTypes.SensorType sensorType = cp.getSensorType();

			switch (sensorType) {
			case ACCEL:
				baseDevice = new AccelDevice(context, (AccelConnectionParams) cp, observer);
				break;
			case BAROM:
				baseDevice = new BaromDevice(context, (BaromConnectionParams) cp, observer);
				break;
			case TEMP:
				baseDevice = new TempDevice(context, (TempConnectionParams) cp, observer);
				break;
			default:
				// An unhandled internal sensor type is reported, then falls back to the no-op
				// device.
				Logger.assert_("Invalid sensorType", sensorType);
				baseDevice = new UnknownDevice(context, cp, observer);
				break;
			}
			break;
		default:
			Logger.assert_("Invalid networkType", networkType);
			baseDevice = new UnknownDevice(context, cp, observer);
			break;
		}
		// baseDevice is final and assigned on every branch, so the compiler rejects any path that
		// leaves it unset.
		return baseDevice;
	}
	
	//-----------------------------------------------------------------------------------------
	// UnknownDevice - Device of unknown SensorType and/or unknown NetworkType
	//-----------------------------------------------------------------------------------------

	private static class UnknownDevice extends BaseDevice {
		/**
		 * This fallback device does nothing: init and disconnect are empty and it registers no
		 * helpers, so it has no capabilities. Because it always reports DISCONNECTED, getRssi
		 * gives 0.
		 */
		protected UnknownDevice(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
			super(context, connectionParams, observer);
		}

		@Override
		@NonNull
		protected Logger L() {
			// Uses the factory's static logger.
			return log;
		}

		@Override
		public void init() {
		}

		@Override
		public void disconnect() {
		}

		@Override
		@NonNull
		public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
			return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
		}
	}
}
