/*
 * Decides whether ANT wireless can be used on the device and reports on the helper apps it depends
 * on. checkStatus first asks the ANT support library whether a built-in feature or an add-on
 * exists, then requires both the ANT radio service and ANT+ plugin packages to be installed and
 * enabled. The other methods read package versions, open store pages and build AppInstallStatus
 * sets for display, sharing only the package-name constants.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.StoreDownloader;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class ANTChecker {

	@NonNull
	private static final Logger LOG = new Logger("ANTChecker");
	
    /**
     * Package names checked through PackageManager; the USB one is an add-on and never affects
     * checkStatus.
     */
    public static final String PKG_ANT_SERVICE = "com.dsi.ant.service.socket";      // Ant radio service (socket)
    public static final String PKG_ANTPLUS_SERVICE = "com.dsi.ant.plugins.antplus"; // AntPlus plugin service
    public static final String PKG_ANT_USB_SERVICE = "com.dsi.ant.usbservice";      // Ant radio service (usb)

    /**
     * From best to worst: ANT present with both services enabled, ANT present but a service absent
     * or disabled, and no ANT at all.
     */
    public enum ANTStatus {
    	SUPPORTED,
    	MISSING_SERVICES,
    	NOT_SUPPORTED
    	;

		public boolean isSupported() {
			return this == SUPPORTED;
		}
    }

	/**
	 * Returns the same two entries whatever the context; the set keeps both because
	 * AppInstallStatus equality compares package names only.
	 */
	@NonNull
	public static Set<AppInstallStatus> getRequiredServicesStatus(@NonNull Context context) {
		Set<AppInstallStatus> ans = new HashSet<AppInstallStatus>();
		ans.add(new AppInstallStatus("ANT Service", PKG_ANT_SERVICE));
		ans.add(new AppInstallStatus("ANT+ Service", PKG_ANTPLUS_SERVICE));
		return ans;
	}

	/**
	 * Empty unless the device can act as a USB host, since the USB service is only offered in that
	 * case.
	 */
	@NonNull
	public static Set<AppInstallStatus> getAddOnServicesStatus(@NonNull Context context) {
		Set<AppInstallStatus> ans = new HashSet<AppInstallStatus>();
		if (hasUsbStickSupport(context))
			ans.add(new AppInstallStatus("ANT USB Service", PKG_ANT_USB_SERVICE));
		return ans;
	}
	
	@NonNull
	public static ANTStatus checkStatus(@NonNull Context context) {
		long start =  TimePeriod.upTimeMs();
		
		ANTStatus rv = ANTStatus.NOT_SUPPORTED;
        try {
        	boolean hasAntBuiltin = hasAntBuiltin(context);
			boolean hasAntAddOnService = hasAntAddOnService(context);

			// With neither built-in support nor an add-on there is nothing to install, so the
			// package checks are skipped.
			if (!hasAntBuiltin && !hasAntAddOnService) {
	        	rv = ANTStatus.NOT_SUPPORTED;		
			} else {
	            final boolean antServicePresent = ANTChecker.isAntServiceInstalled(context);
	            final boolean antPlusServicePresent = ANTChecker.isAntPlusServiceInstalled(context);
	            // Both packages must be present and enabled; for example an installed but disabled
	            // ANT+ plugin still yields MISSING_SERVICES.
	            if (!(antServicePresent && antPlusServicePresent)) {
	            	rv = ANTStatus.MISSING_SERVICES;
	            } else {
	            	rv = ANTStatus.SUPPORTED;
	            }
			}
		} catch (Exception e) {
			// Any failure from the support library or PackageManager is reported as NOT_SUPPORTED
			// rather than thrown.
			e.printStackTrace();
			rv = ANTStatus.NOT_SUPPORTED;
		}
		
		LOG.v("checkStatus took", TimePeriod.upTimeMs() - start, "ms");
		
		return rv;
	}

	public static boolean hasAntBuiltin(@NonNull Context context) {
		return AntSupportChecker.hasAntFeature(context);
	}
	
	public static boolean hasAntAddOnService(Context context) {
		return AntSupportChecker.hasAntAddOn(context);
	}
	
	public static boolean hasUsbStickSupport(@NonNull Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}
	
	/**
	 * Installed here means installed and enabled, which is stricter than
	 * AppInstallStatus.isInstalled, so a disabled service shows as missing.
	 */
	public static boolean isAntServiceInstalled(@NonNull Context context) {
		return isPackageEnabled(context, PKG_ANT_SERVICE);
	}

	public static boolean isAntUsbServiceInstalled(@NonNull Context context) {
		return isPackageEnabled(context, PKG_ANT_USB_SERVICE);
	}
	
	public static boolean isAntPlusServiceInstalled(Context context) {
		return isPackageEnabled(context, PKG_ANTPLUS_SERVICE);
	}
	
	/**
	 * Each version comes from a different source: the ANT library for the radio service and
	 * plugins, PackageHelper for the USB service; all three give "<Not Installed>" when the
	 * package is absent or disabled.
	 */
	public static String getAntServiceVersion(Context context) {
		return isAntServiceInstalled(context) ? AntService.getVersionName(context) : "<Not Installed>";
	}
	
	public static String getAntUsbServiceVersion(Context context) {
		return isAntUsbServiceInstalled(context) ? PackageHelper.getVersionName(context, PKG_ANT_USB_SERVICE) : "<Not Installed>";
	}
	
	public static String getAntPlusServiceVersion(Context context) {
		return isAntPlusServiceInstalled(context) ? AntPluginPcc.getInstalledPluginsVersionString(context) : "<Not Installed>";
	}
	
	public static void goToAntServiceStore(Context context) {
		StoreDownloader.getAntRadioService(context);
	}
	
	public static void goToAntUsbServiceStore(Context context) {
		StoreDownloader.getAntUsbService(context);
	}
	
	public static void goToAntPlusServiceStore(Context context) {
		PackageHelper.openStorePage(context, PKG_ANTPLUS_SERVICE);
	}
	
	private static PackageInfo getPackageInfo(Context context, String pkgId) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
        	pkgInfo = pm.getPackageInfo(pkgId, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pkgInfo;
	}
	
	private static boolean isPackageEnabled(@NonNull Context context, @NonNull String pkgId) {
		PackageInfo pkgInfo = getPackageInfo(context, pkgId);
		return pkgInfo != null ? pkgInfo.applicationInfo.enabled : false;
	}
}
