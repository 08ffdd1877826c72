/*
 * Wraps PackageManager lookups and Play Store navigation for a package name, treating a package
 * the manager cannot find as not installed.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

class PackageHelper {

	static boolean isPackageInstalled(Context context, String pkgId) {
		PackageInfo pkgInfo = queryPackageInfo(context, pkgId);
		return pkgInfo != null;
	}

	private static PackageInfo queryPackageInfo(Context context, String pkgId) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageInfo(pkgId, 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}
		return pkgInfo;
	}

	/**
	 * Returns "<Not Installed>" when absent, otherwise the package's versionName, which can itself
	 * be null.
	 */
	static String getVersionName(Context context, String pkgId) {
		String version = "<Not Installed>";
		PackageInfo pkgInfo = queryPackageInfo(context, pkgId);
		if (pkgInfo != null) {
			version = pkgInfo.versionName;
		}
		return version;
	}

	static void openStorePage(Context context, String pkgId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgId));
		// Needed when the context is not an Activity, since starting an activity from another
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
