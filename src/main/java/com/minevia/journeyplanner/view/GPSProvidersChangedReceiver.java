package com.minevia.journeyplanner.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.minevia.journeyplanner.model.Constants;

/**
 * Passes the system's location providers change on to MineVia as
 * NOTIFICATION_GPS_PROVIDERS_CHANGED, with whether the GPS provider is enabled.
 */
public class GPSProvidersChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LocationManager location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Intent notification = new Intent(Constants.NOTIFICATION_GPS_PROVIDERS_CHANGED);
		notification.putExtra(Constants.NOTIFICATION_PARAM_GPS_AVAILABLE, location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		LocalBroadcastManager.getInstance(context).sendBroadcast(notification);
	}
}
