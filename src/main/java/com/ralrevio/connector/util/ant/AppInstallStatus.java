/*
 * Describes one app by display name and package name, and answers installed, version and store
 * queries by passing that package name to PackageHelper.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;

/**
 * Specifies the state of an app installation.
 */
public class AppInstallStatus {

	private final String displayName;
	private final String storeId;
	
	AppInstallStatus(String displayName, String storeId) {
		if (storeId == null)
			throw new IllegalArgumentException("Must provide Store ID");
		this.displayName = displayName;
		this.storeId = storeId;
	}

	/**
	 * The context is unused; the name is fixed at construction.
	 */
	public final String getName(Context context) {
		return this.displayName;
	}
	
	public final String getStoreId() {
		return this.storeId;
	}

	/**
	 * Counts a package as installed even if it is disabled, unlike ANTChecker's own checks.
	 */
	public boolean isInstalled(Context context) {
		return PackageHelper.isPackageInstalled(context, this.storeId);
	}
	
	public String getVersion(Context context) {
		return PackageHelper.getVersionName(context, this.storeId);
	}
	
	public void goToStore(Context context) {
		PackageHelper.openStorePage(context, this.storeId);
	}

	/**
	 * Hash and equality use only the package name, so two entries with different display names but
	 * the same package collapse into one in a set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((storeId == null) ? 0 : storeId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AppInstallStatus other = (AppInstallStatus) obj;
		if (!storeId.equals(other.storeId)) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.displayName);
		sb.append("(").append(this.storeId).append(")");
		return sb.toString();
	}
}
