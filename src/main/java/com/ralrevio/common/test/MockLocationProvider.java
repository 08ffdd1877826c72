/*
 * Feeds simulated fixes into an Android test location provider. start() registers the provider
 * under the given name, listens for MOCK_LOCATION broadcasts and schedules pollRunnable. Every
 * second, pollRunnable computes a point drifting east along a fixed latitude, derives the speed
 * from the distance covered since the previous fix, and ramps the altitude. Both the timer and the
 * receiver pass their values to pushLocation, which sets them on the test provider only while
 * context is non-null. stop() removes the provider and receiver, clears context and cancels the
 * timer; a second start() without stop() only logs an error.
 */
package com.ralrevio.common.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.lang.reflect.Method;

/**
 * Simulated location fixes moving along a line of constant latitude at an approximately fixed speed,
 * with the altitude ramping up 5%, then down 5%, then staying flat.
 */
public class MockLocationProvider {

	private static final Logger log = new Logger("MockLocationProvider");
    protected static final Speed APPROX_SPEED = Speed.fromKilometersPerHour(10);
    protected static final TimePeriod POLL = TimePeriod.fromMilliseconds(1000);
	long startTimeMs,lastTimeMs;
	private String providerName;
	private Context context;
	boolean unusedFlag=false;
	/**
	 * Running altitude in meters: each tick's rise or fall is added here, and the total is pushed
	 * as the elevation.
	 */
	double travelledMeters = 0;

	/**
	 * The no-argument Handler binds to the looper of the thread constructing this object, so that
	 * thread needs a Looper and every poll runs on it.
	 */
	private final Handler handler = new Handler();
	Location lastLocation = null;


	/**
	 * Gives degrees of longitude per second: at 10 km/h, 2.78 m/s × 0.00000898 ≈ 2.49e-5 degrees
	 * each second.
	 */
	private double speedToDegrees(Speed speed)
    {
        double degreesPerMeter = 0.00000898;
        return degreesPerMeter * speed.asMetersPerSecond();
    }

    static Location createLocation(double lat,double lon)
    {
        // just to quickly pass in lat, lon. The accuracy is not really valid.
        Location sp = new Location("-27.47468153.030163");
        sp.setLatitude(lat);
        sp.setLongitude(lon);
        return sp;
    }

    private final Runnable pollRunnable = new Runnable() {

		public long pollCount = 0;

		@Override
		public void run() {
            // generate consistent usable values from some base latitude and start time, add a variation for each lat, lon, alt speed
            final long now = System.currentTimeMillis();
            final double baseLatitudeDeg = -27.47468;
            final double baseLongitudeDeg = 153.030163;
            final Speed speed = APPROX_SPEED;

            final double currentLatitudeDeg = baseLatitudeDeg;
            // Longitude comes from the time elapsed since start rather than from summing steps, so
            // late polls do not add up into drift.
            final double currentLongitudeDeg = baseLongitudeDeg + ((double)(now - startTimeMs)/1000.0) * speedToDegrees(speed);
            final Location thisLocation = createLocation(currentLatitudeDeg,currentLongitudeDeg);
            final Distance moved = Distance.fromMeters(Math.abs(thisLocation.distanceTo(lastLocation)));
            final long nowTimeMS = System.currentTimeMillis();
            final Speed reportedSpeed = Speed.fromDistance(moved,TimePeriod.fromMilliseconds(nowTimeMS-lastTimeMs));
            // With a 1000 ms poll, ticks 0–59 climb, 60–119 descend and 120–179 stay flat, and
            // then the cycle repeats.
            final long step = pollCount%180;

            //ramp altitude 5% for a while, then back down 5%, then back flat
            Angle upDownAngle = step < 60? Angle.fromDegrees(5.0) : step < 120 ? Angle.fromDegrees(-5.0): Angle.fromDegrees(0.0);
            // The rise equals tan(slope) times the horizontal distance: about 2.78 m × tan(5°) ≈
            // 0.24 m per tick at 10 km/h.
            double alt = Math.tan(upDownAngle.asRadians())*moved.asMeters();
            travelledMeters += alt;

			pushLocation(currentLatitudeDeg, currentLongitudeDeg, travelledMeters, reportedSpeed.asMps());
            handler.postDelayed(pollRunnable, POLL.asMilliseconds());
            pollCount++;
            // Updated after the push, so the next tick measures its distance and time from this
            // fix.
            lastLocation = thisLocation;
            lastTimeMs = nowTimeMS;
        }
	};

	private final BroadcastReceiver mockReceiver = new BroadcastReceiver() {

        @Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MOCK_LOCATION")) {

				// A missing extra reads as 0; these values are pushed at once, and the timer keeps
				// pushing its own fixes in between.
				float lon = intent.getFloatExtra("lon", 0);
				float lat = intent.getFloatExtra("lat", 0);
				float speed = intent.getFloatExtra("speed", 0);
				float elevation = intent.getFloatExtra("elevation", 0);

				log.i("onReceive", "MOCK_LOCATION", lat, lon, elevation, speed);
				pushLocation(lat, lon, elevation, speed);
			}
		}
	};

	public void start(Context context, String name) {
		if (this.context != null) {
			log.e("start already started");
		} else {
            this.providerName = name;
            log.i("start");
			this.context = context;

			// Removes any leftover provider and receiver first; context must already be set here
			// because cleanup() uses it.
			cleanup();
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.addTestProvider(this.providerName, false, false, false, false, false, true, true, 0, 5);
            locationManager.setTestProviderEnabled(this.providerName, true);
            context.registerReceiver(mockReceiver, new IntentFilter("MOCK_LOCATION"));

            startTimeMs = System.currentTimeMillis();
            lastTimeMs = startTimeMs;
            lastLocation = createLocation(-27.47468,153.030163);
            handler.postDelayed(pollRunnable, POLL.asMilliseconds());

        }
	}

	private void pushLocation(double lat, double lon, double elv, double speed) {
		if (context != null) {
			log.i("pushLocation", lat, lon, elv, speed);

			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = new Location(this.providerName);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAltitude(elv);
			location.setTime(System.currentTimeMillis());
			location.setAccuracy(30.0F);
			location.setSpeed((float) speed);

			// complete the location via reflection where the platform provides makeComplete()
			try {
				// If the method is absent, getMethod throws instead of returning null, and the
				// catch lets the location be set anyway.
				Method method = Location.class.getMethod("makeComplete");
				if (method != null) {
					method.invoke(location);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			lm.setTestProviderLocation(this.providerName, location);

		} else {
			log.e("pushLocation not started", lat, lon);
		}
	}

	private void cleanup() {
		try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// An IllegalArgumentException, for example when nothing is registered yet, is ignored
			// so that cleanup also works on a first start.
			locationManager.removeTestProvider(this.providerName);
		} catch (IllegalArgumentException ignored) {

		}
		try {
			context.unregisterReceiver(mockReceiver);
		} catch (IllegalArgumentException ignored) {

		}
	}

	public void stop() {
		if (context != null) {
			log.i("stop");
			cleanup();
			context = null;
            handler.removeCallbacks(pollRunnable);
        } else {
			log.i("stop already stopped");
		}
	}
}
