/*
 * Looks up which firmware version a device should run by fetching a JSON list of versions from an
 * update server and comparing it with the version the device reports. Each of the three public
 * check methods builds a query URL for the device and hands it to checkFirmwareAgainstServer. The
 * URL comes from a product name, a full device-info packet, or a product ID with a hardware
 * version. That method downloads the list once, caches it in downloadState under its lock, and
 * then reports the outcome through the subclass hooks onFirmwareUpdateRequired or
 * onFirmwareUpToDate. Later checks reuse the cached list without another download, and the lookup
 * methods read copies of it.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class FirmwareChecker2 {

	private static final Logger log = new Logger("FirmwareChecker2");

	@NonNull
	private final Context context;
	
	@NonNull
	private final ProductType productType;
	
	/**
	 * Shared builder for every query; each check calls resetQuery first so parameters from an
	 * earlier check are not carried into the new URL.
	 */
	@NonNull
	private final UrlBuilder urlBuilder = 
			new UrlBuilder()
				.setUrl("http://update.vendor.example/firmware.php"); 
	
	/**
	 * Holds the cached version list and the running download together and is the lock for both, so
	 * testing for an existing download and storing a new one happen as one step.
	 */
	private static class DownloadState {
		@Nullable
		Collection<FirmwareVersion> versions;
		@Nullable
		AsyncStringDownload download;
	}
	
	private final DownloadState downloadState = new DownloadState();
	
	public FirmwareChecker2(@NonNull Context context, @NonNull ProductType productType) {
		this.context = context;
		this.productType = productType;
	}

	/**
	 * Queries the server in legacy mode by product name. Returns false with no request when
	 * getFirmwareName has no name for the type; otherwise returns what checkFirmwareAgainstServer
	 * returns, which only says the check was started or answered from the cache, not that the
	 * firmware is current.
	 */
	public boolean checkFirmwareUsingProductType(@NonNull String versionNameOrCode) {
		log.i("checkFirmwareProductType", versionNameOrCode);
		boolean result = false;

		final String firmwareName = getFirmwareName(productType);

		if (firmwareName != null) {
			final String url = urlBuilder.resetQuery()
					.addQuery("legacy", "1")
					.addQuery("device_name", firmwareName)
					.buildUrl();
			result = checkFirmwareAgainstServer(url, versionNameOrCode);
		} else {
			log.e("checkFirmwareProductType failed to find firmware name for productType", productType);
		}

		return result;
	}

	public boolean checkFirmwareUsingDeviceInfo(@NonNull FCPR_ReadDeviceInfoPacket deviceInfoPacket, @NonNull String versionNameOrCode) {
		log.i("checkFirmwareUsingDeviceInfo", deviceInfoPacket, versionNameOrCode);

		// Builds the device_info value by joining hex strings of the packet's bytes in a fixed
		// order: product ID byte 1 then byte 0, vendor ID, hardware version twice, model number
		// bytes 0 and 1, then capability bytes 0 and 1.
		final String productId1 = Convert.byteToHexString(deviceInfoPacket.getProductId(1));
		final String productId0 = Convert.byteToHexString(deviceInfoPacket.getProductId(0));
		final String vendorId = Convert.byteToHexString(deviceInfoPacket.getVendorId());
		final String hwVersion = Convert.byteToHexString(deviceInfoPacket.getHardwareVersion());
		final String hwVersionOptions = Convert.byteToHexString(deviceInfoPacket.getHardwareVersion());
		final String modelNumber0 = Convert.byteToHexString(deviceInfoPacket.getModelNumber(0));
		final String modelNumber1 = Convert.byteToHexString(deviceInfoPacket.getModelNumber(1));
		final String devCap0 = Convert.byteToHexString(deviceInfoPacket.getDeviceCapabilities(0));
		final String devCap1 = Convert.byteToHexString(deviceInfoPacket.getDeviceCapabilities(1));

		final String url = urlBuilder.resetQuery()
				.addQuery("legacy", "0")
				.addQuery("device_info", productId1 + productId0 + vendorId + hwVersion + hwVersionOptions + modelNumber0 + modelNumber1 + devCap0 + devCap1)
				.buildUrl();

		return checkFirmwareAgainstServer(url, versionNameOrCode);
	}
	
	public boolean checkFirmwareUsingDeviceInfo(@NonNull String versionNameOrCode, int hwVersion) {
		log.i("checkFirmwareUsingDeviceInfo", productType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hwVersion);
		boolean result = false;
		
		final int pid = getProductId(productType);
		
		// -1 is the value getProductId returns for types without a product ID, so no request is
		// made for them.
		if (pid == -1) {
			log.w("checkFirmwareUsingDeviceInfo no product ID match for", productType);
		} else {
			// Pads fields to fixed minimum hex widths: product ID 4, a zero field 2, hardware
			// version 2, then two zero fields of 4. For product ID 7 and hardware version 3 this
			// gives 0007000300000000. The widths are minimums, so a hardware version above 255
			// lengthens the string.
			final String deviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X", pid, 0, hwVersion, 0, 0);
			final String url = urlBuilder.resetQuery()
					.addQuery("legacy", "0")
					.addQuery("device_info", deviceInfo)
					.buildUrl();
			result = checkFirmwareAgainstServer(url, versionNameOrCode);
		}
		
		return result;
	}
	
	/**
	 * @return a copy of the firmware versions downloaded from the server for this device, or an empty list if none
	 *         have been downloaded yet
	 */
	@NonNull
	public Collection<FirmwareVersion> getAvailableVersions() {
		synchronized (downloadState) {
			// The copy lets callers iterate while a finished download replaces the list on another
			// thread; its order is the ascending version order set by FirmwareVersion.fromJson.
			return downloadState.versions != null ? new ArrayList<>(downloadState.versions) : new ArrayList<>();
		}
	}
	

	/**
	 * Returns the first beta entry in ascending version order, so with several betas only the
	 * lowest one is considered.
	 */
	@Nullable
	private FirmwareVersion getBetaVersion() {
		for (FirmwareVersion version : getAvailableVersions()) {
			if (version.isBetaVersion()) {
				return version;
			}
		}
		return null;
	}
	
	@Nullable
	public FirmwareVersion getFirmwareVersion(@NonNull String versionNameOrCode) {
		// Matching is by version name or by simple version code, as FirmwareVersion.matches
		// decides; the first match in ascending order wins.
		for (FirmwareVersion version : getAvailableVersions()) {
			if (version.matches(versionNameOrCode)) {
				return version;
			}
		}
		return null;
	}
	
	@Nullable
	public FirmwareVersion getRecommendedVersion() {
		for (FirmwareVersion version : getAvailableVersions()) {
			
			// Two product types are pinned to one exact version name each and get null if that
			// name is absent; every other type gets the first entry flagged current, which is the
			// lowest such version because the list is sorted ascending.
			if (productType == ProductType.WAHOO_RFLKT) {
				if (version.getVersion().equals("1.2.18")) {
					return version;
				}
			} else if (productType == ProductType.WAHOO_RFLKT_PLUS) {
				if (version.getVersion().equals("1.2.20")) {
					return version;
				}
			} else {
				if (version.isCurrentVersion()) {
					return version;
				}
			}
			
		}
		return null;
	}
	
	@Nullable
	public String getRecommendedVersionName() {
		FirmwareVersion recommended = getRecommendedVersion();
		return recommended != null ? recommended.getVersion() : null;
	}
	
	/**
	 * Returns the name of the version to upgrade to, or null when no upgrade applies. A device on
	 * the beta entry or on the recommended one gets null, as does any device when no entry is
	 * recommended, which is logged as an error. Example: a recommended entry named 2.3.1 with code
	 * 231 and a device reporting 231 match by code, so null is returned.
	 */
	@Nullable
	public String isFirmwareUpgradeRequired(@NonNull String currentVersion) {
		String upgradeVersion = null;
		
		FirmwareVersion betaVersion = getBetaVersion();
		if (betaVersion != null && betaVersion.matches(currentVersion)) {
			log.v("isFirmwareUpgradeRequired current version is BETA, no need to upgrade", currentVersion);
		} else {
			final FirmwareVersion recommendedVersion = getRecommendedVersion();
			if (recommendedVersion != null) {
				if (recommendedVersion.matches(currentVersion)) {
					log.v("isFirmwareUpgradeRequired current version is recommended, no need to upgrade", currentVersion);
				} else {
					upgradeVersion = recommendedVersion.getVersion();
					log.v("isFirmwareUpgradeRequired upgrade available", currentVersion, upgradeVersion);
				}
			} else {
				log.e("isFirmwareUpgradeRequired no versions are marked as current/recommended", currentVersion);
			}
		}
		return upgradeVersion;
	}

	/**
	 * 1) Attempt to check the given version against the firmware JSON on the server<br>
	 * 2) Automatically remember the available versions on the server<br>
	 * 3) Enables the method {@link #getAvailableVersions} to return a list of known versions
	 * @param url the firmware JSON URL
	 * @param versionNameOrCode the version currently on the device
	 * @return true if the versions were already known or the download was launched successfully
	 */
	private boolean checkFirmwareAgainstServer(@NonNull String url, @NonNull final String versionNameOrCode) {
		log.i("checkFirmware", url, versionNameOrCode);
		boolean result = false;

		// An empty version could never match, so the check is refused and false is returned.
		if (versionNameOrCode.isEmpty()) {
			log.e("checkFirmware invalid arg versionNameOrCode '", versionNameOrCode, "'");
		} else {
			Collection<FirmwareVersion> versionsAvailable = null;

			// Only the reference is read under the lock; this class only ever replaces the list
			// and never changes it in place, so using it after the lock is released is consistent.
			synchronized (downloadState) {
				versionsAvailable = downloadState.versions;
			}

			// With a cached list, the subclass hooks run on the caller's thread before this method
			// returns, and no request is made.
			if (versionsAvailable != null) {
				log.w("checkFirmware versions have already been downloaded");
				final String upgradeVersion = isFirmwareUpgradeRequired(versionNameOrCode);
				if (upgradeVersion != null) {
					onFirmwareUpdateRequired(versionNameOrCode, upgradeVersion);
				} else {
					onFirmwareUpToDate();
				}
				result = true;
			} else {
				// The download object is built before the in-progress test; if another download is
				// already running, this one is dropped without being started.
				final AsyncStringDownload download = 
						new AsyncStringDownload(url, context, 
								new AsyncStringDownload.Observer() {

							@Override
							public void onDownloadProgressChanged(AsyncStringDownload download, int percent) {
								log.d("checkFirmware onDownloadProgressChanged", percent);
							}

							@Override
							public void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError status) {
								log.e("checkFirmware onDownloadFailed", status);
								synchronized (downloadState) {
									// Clearing the handle lets the next check start a new
									// download; versions stay null, so a failed fetch is retried
									// on the next call.
									downloadState.download = null;
								}
							}

							@Override
							public void onDownloadComplete(AsyncStringDownload download, String json) {
								log.i("checkFirmware onDownloadComplete", json);

								List<FirmwareVersion> jsonVersions = FirmwareVersion.fromJson(json);
								// On unparseable JSON the cache stays null and neither hook is
								// called, so the next check downloads again.
								if (jsonVersions != null) {
									synchronized (downloadState) {
										// The list is stored before isFirmwareUpgradeRequired runs
										// because that method reads it through
										// getAvailableVersions.
										downloadState.versions = new ArrayList<FirmwareVersion>(jsonVersions);
									}
									final String upgradeVersion = isFirmwareUpgradeRequired(versionNameOrCode);
									if (upgradeVersion != null) {
										onFirmwareUpdateRequired(versionNameOrCode, upgradeVersion);
									} else {
										onFirmwareUpToDate();
									}
								} else {
									log.e("checkFirmware onDownloadComplete failed to parse JSON '", json, "'");
								}

								// The handle is cleared after both parse outcomes so a later check
								// is not blocked by a finished download.
								synchronized (downloadState) {
									downloadState.download = null;
								}
							}
						});

				boolean _launch = false;

				// only one download of the versions may run at a time
				synchronized (downloadState) {
					if (downloadState.download == null) {
						downloadState.download = download;
						_launch = true;
					}
				}

				if (_launch) {
					log.i("checkFirmware starting download of versions", url);
					if (download.begin().success()) {
						log.i("checkFirmware download started OK");
						result = true;
					} else {
						log.i("checkFirmware download start FAILED");
					}
				} else {
					log.e("checkFirmware download already in progress");
				}
			}
		}

		return result;
	}
	
	/**
	 * Subclasses must handle the upgrade case; the up-to-date hook is optional and does nothing by
	 * default.
	 */
	protected abstract void onFirmwareUpdateRequired(String currentVersion, String upgradeVersion);
	protected void onFirmwareUpToDate() {}

	@Nullable
	private static String getFirmwareName(@NonNull ProductType productType) {
		String firmwareName = null;

		switch (productType) {
			case WAHOO_RFLKT:
				firmwareName = "RFLKT";
				break;
			case WAHOO_RFLKT_PLUS:
				firmwareName = "RFLKTPlus";
				break;
			case WAHOO_KICKR:
				firmwareName = "KICKR";
				break;
			case MAGELLAN_ECHO:
				firmwareName = "Echo";
				break;
			case MAGELLAN_BOISE:
				firmwareName = "Boise";
				break;
			case STAGES_POWER:
				firmwareName = "stages";
				break;
			case WAHOO_RPM:
				firmwareName = "CadencePod";
				break;
			default:
				log.e("getFirmwareNameFromDeviceName Unexpected device", productType);
				break;
		}

		return firmwareName;
	}

	/**
	 * Maps product types to numeric product IDs for the device_info query; -1 means no ID and
	 * makes the caller skip the request.
	 */
	private static int getProductId(@NonNull ProductType productType) {
		int pid = -1;

		switch (productType) {
			case STAGES_POWER:
				pid = 2;
				break;
			case WAHOO_KICKR:
				pid = 1;
				break;
			case WAHOO_KICKR_SNAP:
				pid = 16;
				break;
			case WAHOO_BLUESC:
				pid = 11;
				break;
			case WAHOO_RPM_SPEED:
				pid = 26;
				break;
			case WAHOO_RPM:
				pid = 6;
				break;
			case WAHOO_RFLKT:
				pid = 3;
				break;
			case WAHOO_RFLKT_PLUS:
				pid = 9;
				break;
			case WAHOO_TICKR:
				pid = 7;
				break;
			case WAHOO_TICKR_X:
				pid = 8;
				break;
			case WAHOO_TICKR_RUN:
				pid = 10;
				break;
			default:
				break;
		}

		return pid;
	}

}
