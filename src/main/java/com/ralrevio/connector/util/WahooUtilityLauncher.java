/*
 * Opens a companion utility app for a sensor, or that app's store listing when it can't be
 * launched. The product type picks the package name and store URL. Launching uses the package's
 * launch intent, adding the serialized connection params under "connectionParams" when present,
 * and falls back to an ACTION_VIEW intent for the URL. The SensorConnection overload disconnects
 * the sensor, then reads its params and delegates; the returned enum says which app was opened.
 */
package com.ralrevio.connector.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;

public class WahooUtilityLauncher {

	private static final Logger log = new Logger("WahooUtilityLauncher");

	public enum WahooUtilityLaunchResult {
		GOOGLE_PLAY_OPENED,
		WAHOO_UTILITY_OPENED		
	}
	
	public static WahooUtilityLaunchResult launch(@NonNull Context context, @NonNull SensorConnection sensorConnection) {
		log.i("launch", sensorConnection);
		
		// Disconnects first; the params are then read from the same connection and handed to the
		// launched app in the intent extra.
		sensorConnection.disconnect();
		
		ConnectionParams connectionParams = sensorConnection.getConnectionParams();
		
		return launch(context, connectionParams.getProductType(), connectionParams);
	}
	
	@NonNull
	public static WahooUtilityLaunchResult launch(@NonNull Context context, @NonNull ProductType productType, @Nullable ConnectionParams connectionParams) {
		final String wahooUtilityPackageName;
		final String wahooUtilityURL;
		
		// Two product types share one package and URL; every other type falls to the default.
		switch (productType) {
		case MAGELLAN_ECHO:
		case MAGELLAN_BOISE:
			wahooUtilityPackageName = "com.magellangps.echoutility";
			wahooUtilityURL = "https://play.google.com/store/apps/details?id=com.magellangps.echoutility";
			break;

		default:
			wahooUtilityPackageName = "com.ralrevio.utility";
			wahooUtilityURL = "https://play.google.com/store/apps/details?id=com.ralrevio.utility";
		}
		
		WahooUtilityLaunchResult ret;
		
		// If the utility cannot be launched, fall back to opening the store URL
		try {
			PackageManager pm = context.getPackageManager();
			
			// A null PackageManager and a missing launch intent are both raised as
			// NameNotFoundException so they reach the same store fallback below; any other
			// exception from startActivity is not caught and propagates to the caller.
			if (pm == null) {
				throw new PackageManager.NameNotFoundException();
			}
			
			Intent intent = pm.getLaunchIntentForPackage(wahooUtilityPackageName);
			
			if (intent == null) {
				throw new PackageManager.NameNotFoundException();
			}
			
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			if (connectionParams != null) {
				intent.putExtra("connectionParams", connectionParams.serialize());
			}
			
			context.startActivity(intent);
			
			ret = WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;
			
			log.i("launch Wahoo utility installed. Opening");
			
		} catch (PackageManager.NameNotFoundException e) {
			// Delegate opening the URL to OS
			log.i("launch Wahoo utility not installed. Go to Google Play");
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			intent.setData(Uri.parse(wahooUtilityURL));
			
			context.startActivity(intent);
			
			ret = WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
		}
		
		return ret;
	}
	
}
