/*
 * Turns Bluetooth bond-state and pairing-request broadcasts into two abstract callbacks that
 * subclasses implement. populateFilter subscribes to both actions and onReceive routes each by
 * action, on API 19 (KitKat) and above only. On older versions both methods just log an error, so
 * no action is added and no callback is made.
 */
package com.ralrevio.common.intents;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Base class for all BluetoothBond Listeners.
 *
 * Handles calls to onBondStateChanged and onPairingRequest.
 * Requires minimum SDK version 19 or above.
 *
 */
public abstract class BluetoothBondIntentListener extends GlobalIntentListener {

	private static final Logger logger = new Logger("BluetoothBondIntentListener");

	@Override
	protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

			// Read before branching because both callbacks receive the device, and the same extra
			// key serves both actions.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

				// Missing extras arrive as -1 rather than as a real state or key value.
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
				this.onBondStateChanged(device, prevBondState, bondState);

			} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

				int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, -1);
				int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
				this.onPairingRequest(device, pairingKey, pairingVariant);

			}
		}
		else {

			logger.e("onReceive invalid SDK version", Build.VERSION.SDK_INT);

		}
	}

	/**
	 * Final like onReceive, so subclasses cannot change which actions reach the callbacks.
	 */
	@Override
	protected final void populateFilter(@NonNull IntentFilter filter) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

		}
		else {

			logger.e("populateFilter invalid SDK version", Build.VERSION.SDK_INT);

		}
	}

	protected abstract void onBondStateChanged(BluetoothDevice device, int prevBondState, int bondState);
	protected abstract void onPairingRequest(BluetoothDevice device, int pairingKey, int pairingVariant);

}
