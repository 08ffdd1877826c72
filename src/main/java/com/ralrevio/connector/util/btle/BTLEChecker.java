/*
 * Reports and controls Bluetooth Low Energy on the device. checkStatus sorts the device into one
 * of four states without throwing, while the other methods fetch the adapter through the system
 * BluetoothManager to read or change its state, with enable and disable returning false on
 * failure. The bonded and connected device queries build sets from the adapter and from GATT
 * connection lists.
 */
package com.ralrevio.connector.util.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BTLEChecker {

	public enum BTLEStatus {
		BT_NOT_SUPPORTED,
		BTLE_ENABLED,
		BTLE_NOT_ENABLED,
		BTLE_NOT_SUPPORTED
		;

		public boolean isEnabled(){
			return this == BTLE_ENABLED;
		}

		/**
		 * Supported means LE hardware exists, whether or not Bluetooth is currently on.
		 */
		public boolean isSupported(){
			return ((this == BTLE_ENABLED) || (this == BTLE_NOT_ENABLED));
		}

		public boolean isNotEnabled(){
			return this == BTLE_NOT_ENABLED;
		}
	}

	@NonNull
	public static BTLEStatus checkStatus(@NonNull Context context) {
		BTLEStatus rv = BTLEStatus.BTLE_NOT_SUPPORTED;
		BluetoothAdapter adapter;

		try {
			adapter = BluetoothAdapter.getDefaultAdapter();
			// No default adapter means no Bluetooth at all, checked before the LE feature flag.
			if (adapter == null) {
				rv = BTLEStatus.BT_NOT_SUPPORTED;
			} else {
				PackageManager pm = context.getPackageManager();
				assert pm != null;

				if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					if (adapter.isEnabled()) {
						rv = BTLEStatus.BTLE_ENABLED;
					} else {
						rv = BTLEStatus.BTLE_NOT_ENABLED;
					}
				} else {
					rv = BTLEStatus.BTLE_NOT_SUPPORTED;
				}
			}
		} catch (Exception e) {
			rv = BTLEStatus.BTLE_NOT_SUPPORTED;
		}
		return rv;
	}

	/**
	 * Returns whether the adapter accepted the request, or false if the call threw.
	 */
	public static boolean disable(@NonNull Context context) {
		boolean rv = false;
		try {
			rv = getBluetoothAdapter(context).disable();
		} catch (Exception e) {
			e.printStackTrace();
			rv = false;
		}
		return rv;
	}

	public static boolean enable(@NonNull Context context) {
		boolean rv = false;
		try {
			rv = getBluetoothAdapter(context).enable();
		} catch (Exception e) {
			e.printStackTrace();
			rv = false;
		}
		return rv;
	}


	@NonNull
	public static BluetoothAdapter getBluetoothAdapter(@NonNull Context context) {
		return getBluetoothManager(context).getAdapter();
	}

	@NonNull
	public static BluetoothManager getBluetoothManager(@NonNull Context context) {
		BluetoothManager rv = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		assert rv != null;
		return rv;
	}

	/**
	 * With connectedOnly the result is the intersection of bonded devices and current GATT
	 * connections; otherwise the adapter's bonded set is returned as is.
	 */
	public static Set<BluetoothDevice> getBondedDevices(@NonNull Context context, boolean connectedOnly){
		Set<BluetoothDevice> rv;
		if (connectedOnly) {
			rv = new HashSet<BluetoothDevice>();
			Set<BluetoothDevice> bonded = getBluetoothAdapter(context).getBondedDevices();
			for (BluetoothDevice bt : getConnectedDevices(context)) {
				if (bonded.contains(bt)) rv.add(bt);
			}
		} else {
			rv = getBluetoothAdapter(context).getBondedDevices();
		}
		return rv;
	}

	@NonNull
	public static Set<BluetoothDevice> getConnectedDevices(@NonNull Context context) {
		Set<BluetoothDevice> rv;
		// When Bluetooth is off, an empty set is returned without querying connections.
		if (isEnabled(context)) {
			rv = new HashSet<>();
			List<BluetoothDevice> devices = getBluetoothManager(context).getConnectedDevices(BluetoothGatt.GATT);
			assert devices != null;
			for (BluetoothDevice bt : devices) {
				rv.add(bt);
			}
		} else rv = new HashSet<>();

		return rv;
	}

	/**
	 * Requires a Bluetooth adapter; checkStatus is the method that tolerates its absence.
	 */
	public static boolean isEnabled(@NonNull Context context){
		return getBluetoothAdapter(context).isEnabled();
	}
}
