/*
 * Wraps the platform BLE scan APIs behind startDiscovery/stopDiscovery and picks an implementation
 * by OS level through create. Each implementation registers one callback that is built once and
 * reused for both starting and stopping the scan. For every advertisement, the callback drops
 * results lacking a name, device, or recognised service, and works out the SensorType. It also
 * pulls any manufacturer data out with BTLEScanRecordUtil, then hands the result to
 * Parent.onDiscoveryResult. The Parent supplies the Context on every call, used for system
 * services and permission checks. stopDiscovery must receive the same callback instance that
 * startDiscovery registered, which the per-instance field guarantees.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.M;

/**
 * Performs platform specific BLE scanning.
 */
public abstract class BTLEStackScanner {

	/**
	 * Supplies the context and receives the discovery results.
	 */
	public interface Parent {

		@NonNull
		Context getContext();

		/**
		 * Called only for advertisements with a name and a recognised sensor type. advData is null
		 * when the advertisement has no manufacturer-specific field.
		 */
		void onDiscoveryResult(@NonNull String advertisedName, @NonNull BluetoothDevice bluetoothDevice,
		                       int rssi, @NonNull SensorType sensorType, @Nullable BTLEAdvData advData);
	}

	@NonNull
	protected BluetoothAdapter getBtAdapter() {
		// The manager and adapter are looked up again on each call rather than cached.
		BluetoothManager btManager = (BluetoothManager) mParent.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		assert btManager != null;
		BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
		assert bluetoothAdapter != null;
		return bluetoothAdapter;
	}

	@NonNull
	private final Parent mParent;

	/**
	 * Private, so only the nested scanners in this class can extend it.
	 */
	private BTLEStackScanner(@NonNull Parent parent) {
		mParent = parent;
	}

	protected @NonNull Parent getParent() {
		return mParent;
	}

	/**
	 * Picks the newest API the running OS supports. For example, SDK 22 fails the M check and
	 * passes the LOLLIPOP check, so it gets Sdk21Scanner. Anything below LOLLIPOP falls back to
	 * the older adapter-level LeScan API.
	 */
	public @NonNull static BTLEStackScanner create(@NonNull Parent parent) {
		if (SDK_INT >= M) {
			return new Sdk23Scanner(parent);
		} else if (SDK_INT >= LOLLIPOP) {
			return new Sdk21Scanner(parent);
		} else {
			return new Sdk18Scanner(parent);
		}
	}

	/**
	 * Start scanning for devices.
	 * <br>If a device is found with an appropriate service UUID then the
	 * {@link Parent#onDiscoveryResult(String, BluetoothDevice, int, SensorType, BTLEAdvData)} is called for it.
	 */
	public abstract @NonNull DiscoveryResultCode startDiscovery();

	/**
	 * Stop scanning for devices.
	 */
	public abstract void stopDiscovery();

	/**
	 * Same scanning as Sdk21Scanner, plus location permission and location-service checks before
	 * starting, which scan results need on these OS levels.
	 */
	private static class Sdk23Scanner extends BTLEStackScanner {

		private final static @NonNull Logger log = new Logger("BTLEStackScanner.Sdk23");

		/**
		 * One instance per scanner, because stopScan identifies the scan to end by the callback
		 * passed to startScan.
		 */
		@NonNull
		private final ScanCallback scanCallback;

		private Sdk23Scanner(@NonNull Parent parent) {
			super(parent);

			if (SDK_INT < M) throw new AssertionError("SDK=" + SDK_INT); // or higher

			scanCallback = new ScanCallback() {

				@Override public void onScanFailed(int errorCode) {
					log.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
				}

				@Override
				public void onScanResult(int callbackType, ScanResult result) {

					if (SDK_INT < M) throw new AssertionError("SDK=" + SDK_INT); // or higher

					// Each null check below drops the result with a log and never reaches the
					// parent, so only complete results are reported.
					if (result == null) {
						log.e("onScanResult result null");
						return;
					}

					ScanRecord scanRecord = result.getScanRecord();
					if (scanRecord == null) {
						log.e("onScanResult scanRecord null", result);
						return;
					}

					List<ParcelUuid> uuids = scanRecord.getServiceUuids();
					if (uuids == null) {
						// Logged only at verbose level, since many nearby advertisers carry no
						// service UUIDs and this case is routine.
						log.v("onScanResult ServiceUuids null", result);
						return;
					}

					String name = scanRecord.getDeviceName();
					if (name == null) {
						log.e("onScanResult Name null", result);
						return;
					}

					BluetoothDevice device = result.getDevice();
					if (device == null) {
						log.e("onScanResult Device null", result);
						return;
					}

					SensorType sensorType = BTLEScanRecordUtil.sensorTypeFromUuids(uuids);
					// Advertisers with no recognised service are ignored silently.
					if (sensorType == null) {
						return;
					}

					int rssi = result.getRssi();

					BTLEAdvData advData = null;

					// getBytes holds the whole advertisement, and createAdvData pulls out only its
					// first manufacturer-specific field.
					byte[] adv = scanRecord.getBytes();
					if (adv != null) {
						advData = BTLEScanRecordUtil.createAdvData(sensorType, adv);
					}

					// The settings set no callback type, so the platform default, all matches, is
					// the only type expected. Any other type is logged and not reported.
					switch (callbackType) {
					case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
						log.i("onScanResult ALL_MATCHES", name, rssi);
						getParent().onDiscoveryResult(name, device, rssi, sensorType, advData);
						break;
					case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
					case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
					default:
						log.e("onScanResult unexpected callbackType", callbackType);
						break;
					}
				}
			};
		}

		@Override
		public @NonNull DiscoveryResultCode startDiscovery() {
			log.i("startDiscovery");

			if (SDK_INT < M) throw new AssertionError("SDK=" + SDK_INT); // or higher

			Context context = getParent().getContext();

			// Either fine or coarse location permission is enough to scan.
			if (! PermissionChecker.hasAny(context, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
				log.e("startDiscovery insufficient permissions");
				return DiscoveryResultCode.INSUFFICIENT_PERMISSIONS;
			}

			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			assert (lm != null);

			boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// One enabled provider is enough. The scan starts only when at least GPS or network
			// location is on.
			if (!gps_enabled && !network_enabled) {
				log.e("startDiscovery location services disabled");
				return DiscoveryResultCode.LOCATION_SERVICES_DISABLED;
			}

			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_BALANCED )
					.build();

			// An empty filter list lets every advertisement through; filtering by sensor type
			// happens in the callback.
			List<ScanFilter> filters = new ArrayList<>();

			BluetoothLeScanner bluetoothLeScanner = getBtAdapter().getBluetoothLeScanner();

			// getBluetoothLeScanner returns null while Bluetooth is off, which is reported as
			// FAILED.
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.startScan(filters, settings, scanCallback);
			} else {
				log.e("startDiscovery getBluetoothLeScanner() returned null");
				return DiscoveryResultCode.FAILED;
			}

			return DiscoveryResultCode.SUCCESS;
		}

		@Override
		public void stopDiscovery() {
			log.i("stopDiscovery");

			if (SDK_INT < M) throw new AssertionError("SDK=" + SDK_INT); // or higher

			BluetoothLeScanner bluetoothLeScanner = getBtAdapter().getBluetoothLeScanner();

			if (bluetoothLeScanner != null) {

				// Exceptions from stopScan are logged and swallowed, so stopDiscovery never throws
				// to its caller.
				try {
					bluetoothLeScanner.stopScan(scanCallback);
				} catch (Exception e) {
					log.e("stopDiscovery Exception", e);
				}
			} else {
				log.e("stopDiscovery getBluetoothLeScanner() returned null");
			}
		}
	}

	/**
	 * Scans through BluetoothLeScanner without the permission and location checks of the SDK 23
	 * path. The callback logic is the same.
	 */
	private static class Sdk21Scanner extends BTLEStackScanner {

		private final static @NonNull Logger log = new Logger("BTLEStackScanner.Sdk21");

		@NonNull
		private final ScanCallback scanCallback;

		private Sdk21Scanner(@NonNull Parent parent) {
			super(parent);

			if (SDK_INT < LOLLIPOP) throw new AssertionError("SDK=" + SDK_INT); // or higher

			scanCallback = new ScanCallback() {

				@Override public void onScanFailed(int errorCode) {
					log.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
				}

				@Override
				public void onScanResult(int callbackType, ScanResult result) {

					if (SDK_INT < LOLLIPOP) throw new AssertionError("SDK=" + SDK_INT); // or higher

					if (result == null) {
						log.e("onScanResult result null");
						return;
					}

					ScanRecord scanRecord = result.getScanRecord();
					if (scanRecord == null) {
						log.e("onScanResult scanRecord null", result);
						return;
					}

					List<ParcelUuid> uuids = scanRecord.getServiceUuids();
					if (uuids == null) {
						log.v("onScanResult ServiceUuids null", result);
						return;
					}

					String name = scanRecord.getDeviceName();
					if (name == null) {
						log.e("onScanResult Name null", result);
						return;
					}

					BluetoothDevice device = result.getDevice();
					if (device == null) {
						log.e("onScanResult Device null", result);
						return;
					}

					SensorType sensorType = BTLEScanRecordUtil.sensorTypeFromUuids(uuids);
					if (sensorType == null) {
						return;
					}

					int rssi = result.getRssi();

					byte[] advData = scanRecord.getBytes();
					BTLEAdvData btleAdvData = null;
					if (advData != null) {
						btleAdvData = BTLEScanRecordUtil.createAdvData(sensorType, advData);
					}

					switch (callbackType) {
					case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
						log.i("onScanResult ALL_MATCHES", name, rssi);
						getParent().onDiscoveryResult(name, device, rssi, sensorType, btleAdvData);
						break;
					case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
					case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
					default:
						log.e("onScanResult unexpected callbackType", callbackType);
						break;
					}
				}
			};
		}

		@Override
		public @NonNull DiscoveryResultCode startDiscovery() {
			log.i("startDiscovery");

			if (SDK_INT < LOLLIPOP) throw new AssertionError("SDK=" + SDK_INT); // or higher

			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_BALANCED )
					.build();

			List<ScanFilter> filters = new ArrayList<>();

			
			BluetoothLeScanner bluetoothLeScanner = getBtAdapter().getBluetoothLeScanner();
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.startScan(filters, settings, scanCallback);
			} else {
				log.e("startDiscovery getBluetoothLeScanner() returned null");
				return DiscoveryResultCode.FAILED;
			}

			return DiscoveryResultCode.SUCCESS;
		}

		@Override
		public void stopDiscovery() {
			log.i("stopDiscovery");

			if (SDK_INT < LOLLIPOP) throw new AssertionError("SDK=" + SDK_INT); // or higher

			BluetoothLeScanner bluetoothLeScanner = getBtAdapter().getBluetoothLeScanner();
			if (bluetoothLeScanner != null) {
				// Unlike the SDK 23 path, exceptions from stopScan are not caught here.
				bluetoothLeScanner.stopScan(scanCallback);
			} else {
				log.e("stopDiscovery getBluetoothLeScanner() returned null");
			}
		}
	}

	/**
	 * Uses the adapter-level LeScan API, which delivers only the device, RSSI, and raw advertising
	 * bytes, so every field is parsed from the bytes here.
	 */
	private static class Sdk18Scanner extends BTLEStackScanner {

		private final static @NonNull Logger log = new Logger("BTLEStackScanner.Sdk18");

		@NonNull
		private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] adv) {

				assert (device != null);
				assert (adv != null);

				// The sensor type comes from the service UUID fields in the raw bytes, and only
				// the first UUID of each list is considered.
				SensorType sensorType = BTLEScanRecordUtil.getSensorType(adv);

				if (sensorType == null) return ;

				BTLEAdvData advData = BTLEScanRecordUtil.createAdvData(sensorType, adv);

				// The name is the device's, not one parsed from the advertisement. Results with no
				// name are logged and dropped.
				String name = device.getName();
				if (name != null) {
					Sdk18Scanner.this.getParent().onDiscoveryResult(
							name, device, rssi, sensorType, advData);
				} else {
					log.e("onLeScan no name");
				}
			}
		};

		private Sdk18Scanner(@NonNull Parent parent) {
			super(parent);
		}

		@Override
		public @NonNull DiscoveryResultCode startDiscovery() {
			// startLeScan reports success as a boolean, which maps straight to SUCCESS or FAILED.
			if (getBtAdapter().startLeScan(leScanCallback)) {
				log.i("startDiscovery startLeScan OK");
				return DiscoveryResultCode.SUCCESS;
			} else {
				log.e("startDiscovery startLeScan FAILED");
				return DiscoveryResultCode.FAILED;
			}
		}

		@Override
		public void stopDiscovery() {
			log.i("stopDiscovery");

			// Exceptions are logged and swallowed so that stopping never throws to the caller.
			try {
				getBtAdapter().stopLeScan(leScanCallback);
			} catch (Exception e) {
				log.e("stopDiscovery", e.getMessage());
				e.printStackTrace();
			}
		}
	}

}
