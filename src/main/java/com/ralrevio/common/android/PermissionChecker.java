package com.ralrevio.common.android;

import android.content.Context;

public class PermissionChecker {

	public static boolean has(Context context, String permission) {
		return AppEnv.hasPermission(context, permission);
	}

	/** True when at least one of the permissions is granted */
	public static boolean hasAny(Context context, String... permissions) {
		for (String permission : permissions) {
			if (has(context, permission)) {
				return true;
			}
		}
		return false;
	}
}
