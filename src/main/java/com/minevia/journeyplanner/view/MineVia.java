package com.minevia.journeyplanner.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minevia.journeyplanner.MineViaApp;
import com.minevia.journeyplanner.R;
import com.minevia.journeyplanner.model.Constants;
import com.minevia.journeyplanner.model.database.Database;
import com.minevia.journeyplanner.model.database.Result;
import com.minevia.journeyplanner.model.gpxloader.GPXLoader;
import com.minevia.journeyplanner.model.tilecache.CacheClearRequester;
import com.minevia.journeyplanner.model.tilecache.CacheClearer;
import com.minevia.journeyplanner.model.tilecache.CacheSizeCalculator;
import com.minevia.journeyplanner.model.tilecache.CacheSizeRequester;
import com.minevia.journeyplanner.model.tilecache.TileDownloadRequester;
import com.minevia.journeyplanner.model.tilecache.TileDownloader;
import com.minevia.journeyplanner.model.voice.Voice;
import com.minevia.journeyplanner.model.wahoo_manager.WahooManager;
import com.minevia.journeyplanner.model.wahoo_manager.WahooManagerListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

@SuppressLint("SetJavaScriptEnabled") public class MineVia extends Activity implements LocationListener, SensorEventListener, TileDownloadRequester, CacheClearRequester, CacheSizeRequester, WahooManagerListener {
	/**
	 * The embedded server the page loads from; it is started in onCreate and stopped in onDestroy.
	 */
	private BHServer server;
	private BHWebViewClient web_view_client;

	LocationManager locationManager;
	Sensor accelerometer;
	Sensor magnetometer;
	SensorManager sensor_manager;
	/**
	 * Recent compass headings in degrees, newest first and capped at 20 entries; the list is
	 * created on the first processed reading.
	 */
	LinkedList<Double> bearings;
	Database database;
	JSONArray gpx_journeys;
	boolean ready;
	/**
	 * Fix time in milliseconds of the last accepted location, used to drop fixes less than 100 ms
	 * later.
	 */
	long last_location_acquired;
	/**
	 * Wall-clock milliseconds of the last processed compass reading, used to process at most one
	 * reading every 30 ms.
	 */
	double last_bearing_acquired;
	TileDownloader tile_downloader;
	private BroadcastReceiver gps_providers_changed_reviever;
	WahooManager wahoo_manager;
	/**
	 * True while the page is navigating a route; onPause and onResume then leave the location and
	 * sensor listeners running.
	 */
	boolean in_satnav;
	/**
	 * Latest raw accelerometer and magnetometer vectors; a heading is computed only once both have
	 * arrived.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	/**
	 * Makes the splash sequence run only after the first page load finishes, not on later loads.
	 */
	boolean splashed = false;
	/**
	 * Provider states are read in startGPS and reused by the runnable it posts.
	 */
	boolean gps_location_enabled;
	boolean network_location_enabled;

	FrameLayout splash;
	XWalkView web_view;

	@Override
	@SuppressLint("NewApi") public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bh);
		last_location_acquired = 0;
		last_bearing_acquired = 0;

		MineViaApp app = (MineViaApp) getApplication();
		// Colours the status bar on API 21 and later; the splash sequence later switches it to the
		// grey colour.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.red_bar));
		}

		splash = (FrameLayout) findViewById(R.id.splash);

		web_view = (XWalkView) findViewById(R.id.web_view);
		web_view_client = new BHWebViewClient(web_view);
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.setBackgroundColor(0); /* transparent */
		web_view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		web_view.setResourceClient(web_view_client);
		
		/* Hardware layer on KitKat and later, software layer on older versions */
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			web_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Starting server for serving content.
		try {
			// The server must be running before the dashboard URL is loaded below, because the
			// page and all its assets come from it.
			server = new BHServer();
			server.start();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		sensor_manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensor_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		// Database shared by the /sql endpoint and every GPXLoader started from this activity.
		database = new Database(app);
		web_view.load("http://" + server.getHostname() + ":" + server.getListeningPort() + Constants.URL_DASHBOARD, null);
		web_view.setVisibility(View.VISIBLE);
		
		// Provider-change broadcasts rerun startGPS, so updates are re-requested for whichever
		// providers are now enabled.
		gps_providers_changed_reviever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				/* Respond when one of the location providers has changed */
				startGPS();
			}
		};
		LocalBroadcastManager local_broadcast_manager = LocalBroadcastManager.getInstance(this);
		local_broadcast_manager.registerReceiver(gps_providers_changed_reviever, new IntentFilter(Constants.NOTIFICATION_GPS_PROVIDERS_CHANGED));
		
		wahoo_manager = new WahooManager(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the server releases the localhost port when the activity is destroyed.
		server.stop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(gps_providers_changed_reviever);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so the next onResume reads its data URI; without this, getIntent
		// would keep returning the launch intent.
		setIntent(intent);
	}
	
	public void setGPXJourneys(final JSONArray gpx_journeys) {
		if (ready) {
			Handler handler = new Handler(getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					web_view.load("javascript:importGpx(" + gpx_journeys.toString() + ")", null);
				}
			};
			handler.post(runnable);
		} else {
			this.gpx_journeys = gpx_journeys;
		}
	}

	/**
	 * Re-registers location listeners for the gps and network providers that are enabled, then
	 * sends the page a starting position if it is ready. Called from onResume, from
	 * provider-change broadcasts and from the ready command.
	 */
	public void startGPS() {
		Log.v("MineVia", "Starting GPS");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gps_location_enabled = locationManager.isProviderEnabled("gps");
		network_location_enabled = locationManager.isProviderEnabled("network");

		// Removing first keeps repeated calls from stacking duplicate registrations of this
		// listener.
		locationManager.removeUpdates(this);
		// Zero minimum time and distance requests every update; onLocationChanged does its own
		// throttling.
		if (network_location_enabled)
			locationManager.requestLocationUpdates("network", 0, 0, this);
		if (gps_location_enabled)
			locationManager.requestLocationUpdates("gps", 0, 0, this);

		if (ready) {
			Handler handler = new Handler(getMainLooper());
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					// With neither provider enabled, the page is told through locationError and no
					// position is sent.
					if (!gps_location_enabled && !network_location_enabled) {
						web_view.load("javascript:locationError()", null);
					} else {
						Location last_location = null;
						if (network_location_enabled)
							last_location = locationManager.getLastKnownLocation("network");
						// The gps fix is read last, so it replaces the network fix whenever both
						// exist.
						if (gps_location_enabled)
							last_location = locationManager.getLastKnownLocation("gps");
						if (last_location != null) {
							web_view.load("javascript:updateLocation(" + last_location.getLatitude() + ", " + last_location.getLongitude() + ")", null);
						} else {
							// Falls back to the position cached by onLocationChanged; NOWHERE is
							// the default that marks no stored value, and then nothing is sent.
							SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
							double last_location_lat = sharedPref.getFloat(Constants.SETTINGS_LAST_LAT, Constants.NOWHERE);
							double last_location_lng = sharedPref.getFloat(Constants.SETTINGS_LAST_LNG, Constants.NOWHERE);
							if (last_location_lat != Constants.NOWHERE) {
								Log.v("MineVia", "Using last location from cache");
								web_view.load("javascript:updateLocation(" + last_location_lat + ", " + last_location_lng + ")", null);
							} else {
								Log.v("MineVia", "No cached location");
							}
						}
					}
				}
			};
			handler.post(runnable);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// During navigation the listeners were never stopped in onPause, so they are not
		// registered again.
		if (!in_satnav) {
			startGPS();
			sensor_manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			sensor_manager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		}

		// A data URI is present when the activity was opened with a GPX file or link.
		final Uri data = getIntent().getData();
		if (data != null) {
			// onResume runs on every return to the activity, so clearing the URI stops the same
			// file being imported again.
			getIntent().setData(null); // Only try to load the data once
			try {
				String scheme = data.getScheme();
				if ("content".equals(scheme)) {
					String file_name = getFileName(data);
					ContentResolver cr = this.getContentResolver();
					InputStream is = cr.openInputStream(data);
					if (is == null)
						return;

					StringBuffer buf = new StringBuffer();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String str;
					if (is != null) {
						while ((str = reader.readLine()) != null) {
							buf.append(str + "\n");
						}
					}
					is.close();

					new GPXLoader(database, buf.toString(), file_name, this);
				}

				if ("file".equals(scheme)) {
					new GPXLoader(database, data.getPath(), this);
				}

				// http and https downloads run on a new thread, since Android does not allow
				// network access on the main thread; lines are joined without separators before
				// loading.
				if (scheme.equals("http") || scheme.equals("https")) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String file_name = getFileName(data);
								URL url = new URL(data.toString());
								BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
								String inputLine, content = "";
								while ((inputLine = in.readLine()) != null)
									content += inputLine;
								in.close();
								new GPXLoader(database, content, file_name, MineVia.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a display name for the URI. Content URIs use the provider's DISPLAY_NAME; otherwise
	 * the text after the last slash of the path is used, so /sdcard/rides/loop.gpx gives loop.gpx.
	 */
	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
				} finally {
					cursor.close();
				}
			}
		}
		// Reached when the scheme is not content or the provider returned no name.
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// While navigating, location and sensor updates keep arriving in the background instead of
		// being stopped.
		if (!in_satnav) {
			Log.v("MineVia", "Stopping GPS");
			locationManager.removeUpdates(this);
			sensor_manager.unregisterListener(this);
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		// Fix times are in milliseconds; a fix within 100 ms of the last accepted one, or timed
		// earlier than it, is ignored entirely.
		long location_acquired = location.getTime();
		if ((location_acquired - last_location_acquired) > 100) {
			Log.v("MineVia", "Caching a last location");
			// The position is cached as floats so that startGPS can show it on a later start when
			// no provider has a last known fix.
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putFloat(Constants.SETTINGS_LAST_LAT, (float) location.getLatitude());
			editor.putFloat(Constants.SETTINGS_LAST_LNG, (float) location.getLongitude());
			editor.commit();

			Log.v("MineVia", "Location updated");
			last_location_acquired = location_acquired;

			// The page call is posted to the main looper because the WebView must be driven from
			// the UI thread; the bearing is sent along with the coordinates.
			Handler update_location_handler = new Handler(getMainLooper());
			Runnable update_location = new Runnable() {
				@Override
				public void run() {
					web_view.load("javascript:updateLocation(" + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getBearing() + ")", null);
				}
			};
			update_location_handler.post(update_location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Builds location criteria with fine or coarse accuracy, no altitude, bearing or speed
	 * requirement, cost allowed and high power use permitted.
	 */
	private Criteria createCriteria(boolean fine) {
		Criteria c = new Criteria();
		if (fine) {
			c.setAccuracy(Criteria.ACCURACY_FINE);
		} else {
			c.setAccuracy(Criteria.ACCURACY_COARSE);
		}
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_HIGH);
		return c;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each event stores its vector by sensor type, and the heading block below runs for every
		// event once both vectors have been seen.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			mGravity = event.values;
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				mGeomagnetic = event.values;
				if (mGravity != null && mGeomagnetic != null) {
					float R[] = new float[9];
					float I[] = new float[9];
					// getRotationMatrix returns false when it cannot build a matrix, and that
					// reading is skipped.
					boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
					if (success) {
						long now = System.currentTimeMillis();
						// Readings less than 30 ms after the previous processed one are ignored.
						if (now - last_bearing_acquired > 30) {
							last_bearing_acquired = now;
							float orientation[] = new float[3];
							SensorManager.getOrientation(R, orientation);
							// orientation[0] is the azimuth in radians, from -π to π, so degrees
							// runs from -180 to 180.
							final double degrees = orientation[0] * (180 / Math.PI);
							if (bearings == null)
								bearings = new LinkedList<Double>();
							// An average is sent only when 20 readings are already stored, so the
							// first 20 processed readings send nothing.
							if (bearings.size() == 20) {
								/* Average out the last 20 compass readings, as directions, so that readings either side of south do not cancel out */
								double total_sin = 0;
								double total_cos = 0;
								// Summing unit vectors averages directions correctly: readings of
								// 170 and -170 give a sine sum of 0 and a cosine sum of about
								// -1.97, and atan2 gives 180, where a plain mean would give 0.
								for (int i = 0; i < bearings.size(); i++) {
									final double bearing = Math.toRadians(bearings.get(i));
									total_sin += Math.sin(bearing);
									total_cos += Math.cos(bearing);
								}
								final double avg_degrees = Math.toDegrees(Math.atan2(total_sin, total_cos));
								Handler update_bearing_handler = new Handler(getMainLooper());
								Runnable update_bearing = new Runnable() {
									@Override
									public void run() {
										// ready is checked when the runnable runs, so averages
										// computed before the page is ready are dropped.
										if (ready)
											web_view.load("javascript:updateBearing(" + avg_degrees + ")", null);
									}
								};
								update_bearing_handler.post(update_bearing);
							}
							/* Store the most recent compass data */
							bearings.add(0, new Double(degrees));
							// Adding a 21st entry removes the oldest, keeping the list at 20; the
							// new reading counts in the next average, not this one.
							if (bearings.size() == 21)
								bearings.removeLast();
						}
					}
				}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and passed to the page's back() function, so the page decides
		// what back means and the activity never finishes here.
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			web_view.post(new Runnable() {
				public void run() {
					web_view.load("javascript:back();", null);
				}
			});
			consumed = true;
		}

		if (consumed)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posting to the main looper lets this callback be made from any thread while the page is
	 * updated on the UI thread.
	 */
	@Override
	public void tileDownloadProgressed(final double progress) {
		Handler handler = new Handler(getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				web_view.load("javascript:tileDownloadProgress(" + progress + ")", null);
			}
		};
		handler.post(runnable);
	}

	@Override
	public void tileDownloadComplete() {
		Handler handler = new Handler(getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				web_view.load("javascript:tileDownloadComplete()", null);
			}
		};
		handler.post(runnable);
	}

	@Override
	public void cacheCleared() {
		Log.v("MineVia", "cacheCleared");
	}

	@Override
	public void setCacheSize(long size) {
		// Converts bytes to megabytes, so 5242880 gives 5.0.
		final double tile_cache_size_mb = (double) size / 1024 / 1024;
		Handler update_tile_cache_size_handler = new Handler(getMainLooper());
		Runnable update_tile_cache_size = new Runnable() {
			@Override
			public void run() {
				web_view.load("javascript:setCacheSize(" + tile_cache_size_mb + ")", null);
			}
		};
		update_tile_cache_size_handler.post(update_tile_cache_size);
	}

	/**
	 * Returns the multiplier from kilometres to the saved unit: 1 for km, 0.621371192 for mi, and
	 * -1 for any other stored value.
	 */
	public double getConversionFactor() {
		SharedPreferences shared_preferences = getPreferences(Context.MODE_PRIVATE);
		String units = shared_preferences.getString(Constants.SETTINGS_UNITS, Constants.SETTINGS_DEFAULT_UNITS);
		if (units.equals("km"))
			return 1;
		else if (units.equals("mi"))
			return 0.621371192;
		return -1;
	}

	/**
	 * Formats a duration in seconds as HH:MM and drops the seconds; 5400 gives minutes 90 % 60 =
	 * 30 and hours 1, so "01:30".
	 */
	public String formatShortTime(int duration) {
		int minutes = (duration / 60) % 60;
		String minutes_str = minutes < 10 ? "0" + minutes : minutes + "";
		int hours = (duration / 3600) % 60;
		String hours_str = hours < 10 ? "0" + hours : hours + "";
		return hours_str + ":" + minutes_str;
	}

	/**
	 * Local HTTP server the page uses both for its files and as a request API. Every request
	 * passes through serve, which turns any exception into a 404 reply.
	 */
	private class BHServer extends NanoHTTPD {
		public BHServer() throws IOException {
			// Binding to localhost keeps the server off external network interfaces.
			super("localhost", Constants.WEBSERVER_PORT);
		}

		/**
		 * Branch order matters: suffix checks come first, then the map-tiles, connect and
		 * disconnect matches, and any other URI is treated as a bundled asset.
		 */
		@Override
		public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> params, Map<String, String> files) {
			Response response = null;
			try {
				MineViaApp app = (MineViaApp) getApplication();
				if (uri.endsWith("/update-user-preferences")) {
					SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					// Each form field becomes a preference, and keys containing QUERY_STRING are
					// skipped. Home and work coordinates are stored as floats and everything else
					// as strings, so a coordinate that does not parse throws and the request gets
					// a 404.
					for (Iterator<String> i = params.keySet().iterator(); i.hasNext();) {
						String key = i.next();
						if (key.contains("QUERY_STRING"))
							continue;
						if (key.equals(Constants.SETTINGS_HOME_LAT) || key.equals(Constants.SETTINGS_HOME_LNG) || key.equals(Constants.SETTINGS_WORK_LAT) || key.equals(Constants.SETTINGS_WORK_LNG))
							editor.putFloat(key, Float.parseFloat(params.get(key)));
						else
							editor.putString(key, params.get(key));
					}
					editor.commit();
					response = newFixedLengthResponse("{ \"success\": 1 }");
				} else if (uri.endsWith("/retrieve-user-preferences")) {
					JSONObject reply = new JSONObject();
					JSONObject user_preferences = new JSONObject();
					SharedPreferences shared_preferences = getPreferences(Context.MODE_PRIVATE);
					// Home and work coordinates are sent only when their latitude is stored, with
					// NOWHERE marking an unset value.
					float home_lat = shared_preferences.getFloat(Constants.SETTINGS_HOME_LAT, Constants.NOWHERE);
					if (home_lat != Constants.NOWHERE) {
						float home_lng = shared_preferences.getFloat(Constants.SETTINGS_HOME_LNG, Constants.NOWHERE);
						user_preferences.put(Constants.SETTINGS_HOME_LAT, home_lat);
						user_preferences.put(Constants.SETTINGS_HOME_LNG, home_lng);
					}
					float work_lat = shared_preferences.getFloat(Constants.SETTINGS_WORK_LAT, Constants.NOWHERE);
					if (work_lat != Constants.NOWHERE) {
						float work_lng = shared_preferences.getFloat(Constants.SETTINGS_WORK_LNG, Constants.NOWHERE);
						user_preferences.put(Constants.SETTINGS_WORK_LAT, work_lat);
						user_preferences.put(Constants.SETTINGS_WORK_LNG, work_lng);
					}

					String units = shared_preferences.getString(Constants.SETTINGS_UNITS, Constants.SETTINGS_DEFAULT_UNITS);
					user_preferences.put(Constants.SETTINGS_UNITS, units);

					String map_style = shared_preferences.getString(Constants.SETTINGS_MAP_STYLE, Constants.SETTINGS_DEFAULT_MAP_STYLE);
					user_preferences.put(Constants.SETTINGS_MAP_STYLE, map_style);

					String route_type = shared_preferences.getString(Constants.SETTINGS_ROUTE_TYPE, Constants.SETTINGS_DEFAULT_ROUTE_TYPE);
					user_preferences.put(Constants.SETTINGS_ROUTE_TYPE, route_type);

					String audio_alerts = shared_preferences.getString(Constants.SETTINGS_AUDIBLE_ALERTS, Constants.SETTINGS_DEFAULT_AUDIBLE_ALERTS);
					user_preferences.put(Constants.SETTINGS_AUDIBLE_ALERTS, audio_alerts);

					String vibration_alerts = shared_preferences.getString(Constants.SETTINGS_VIBRATION_ALERTS, Constants.SETTINGS_DEFAULT_VIBRATION_ALERTS);
					user_preferences.put(Constants.SETTINGS_VIBRATION_ALERTS, vibration_alerts);

					String screen_auto_lock = shared_preferences.getString(Constants.SETTINGS_SCREEN_AUTO_LOCK, Constants.SETTINGS_DEFAULT_SCREEN_AUTO_LOCK);
					user_preferences.put(Constants.SETTINGS_SCREEN_AUTO_LOCK, screen_auto_lock);

					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String version = pInfo.versionName;
					user_preferences.put(Constants.SETTINGS_VERSION, version);

					// The cache size is sent as "0", and a CacheSizeCalculator is started with
					// this activity as its requester; this class's setCacheSize pushes a size to
					// the page separately.
					user_preferences.put(Constants.SETTINGS_TILE_CACHE_SIZE, "0");
					new CacheSizeCalculator(MineVia.this);

					String rflkt_added = wahoo_manager.rflktAdded() ? "1" : "0";
					user_preferences.put(Constants.SETTINGS_RFLKT_ADDED, rflkt_added);

					reply.put("user_preferences", user_preferences);
					response = newFixedLengthResponse(reply.toString());
				} else if (uri.endsWith("/share-this-route")) {
					// Journey fields come from the form; a missing or non-numeric number throws
					// and produces a 404.
					final int journey_id = Integer.parseInt(params.get("journey_id"));
					final String name = params.get("name");
					final int distance = Integer.parseInt(params.get("distance"));
					final int duration = Integer.parseInt(params.get("duration"));
					final String route_type = params.get("route_type");

					// The chooser dialog has to be built on the UI thread, while serve runs on a
					// server thread; the reply is sent before the user picks anything.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Intent sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							PackageManager pm = getPackageManager();
							// Lists every app that accepts plain-text shares, apart from one
							// excluded package, and offers them in a dialog.
							List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
							List<ResolveInfo> _activityList = new ArrayList<ResolveInfo>();
							for (final ResolveInfo app : activityList) {
								if (!app.activityInfo.packageName.equals("com.facebook.katana")) {
									_activityList.add(app);
								}
							}
							activityList = _activityList;

							final ShareIntentListAdapter shareIntentListAdapter = new ShareIntentListAdapter(MineVia.this, activityList.toArray());

							AlertDialog.Builder builder = new AlertDialog.Builder(MineVia.this);
							builder.setTitle("Share via");
							builder.setAdapter(shareIntentListAdapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									ResolveInfo info = (ResolveInfo) shareIntentListAdapter.getItem(item);

									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

									intent.setType("text/plain");

									// Distance arrives in metres. For example, 15000 m in km is
									// 15.0, which is over 10, so it reads "15 kilometres"; 5000 m
									// in miles is about 3.1, shown as "3.1 miles".
									double distance_in_unit = (double) distance / 1000 * getConversionFactor();
									String distance_str;
									SharedPreferences shared_preferences = getPreferences(Context.MODE_PRIVATE);
									String units = shared_preferences.getString(Constants.SETTINGS_UNITS, Constants.SETTINGS_DEFAULT_UNITS);
									if (units.equals("mi")) {
										// Below 0.1 of the unit the raw metre count is used, so 50
										// m gives "50 metres".
										if (distance_in_unit > 10)
											distance_str = (int) distance_in_unit + " miles";
										else if (distance_in_unit < 0.1)
											distance_str = distance + " metres";
										else
											distance_str = String.format("%.1f", distance_in_unit) + " miles";
									} else {
										if (distance_in_unit > 10)
											distance_str = (int) distance_in_unit + " kilometres";
										else if (distance_in_unit < 0.1)
											distance_str = distance + " metres";
										else
											distance_str = String.format("%.1f", distance_in_unit) + " kilometres";
									}

									// duration is read as seconds by formatShortTime.
									String time_str = formatShortTime(duration);

									// The route type is capitalised, so "balanced" becomes
									// "Balanced".
									String body = "Route: " + name + "\nType: " + route_type.substring(0, 1).toUpperCase() + route_type.substring(1).toLowerCase() + "\nDistance: " + distance_str
											+ "\nTrip time @ 20kph: " + time_str + "\n\nhttp://routes.cycleplanner.example/journey/" + journey_id + "/cyclestreets" + journey_id + route_type + ".gpx\n\nSent from the MineVia Android app"
											+ "\nwww.cycleplanner.example" + "\nDownload the Android app: https://play.google.com/store/apps/details?id=com.minevia.journeyplanner&hl=en_GB\n";
									intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
									startActivity(intent);
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
					response = newFixedLengthResponse("{ \"success\": 1 }");
				} else if (uri.endsWith("/api")) {
					// Fetches the given URL on the server thread and passes the body and type to
					// the page's apiReturned. JSONObject.quote escapes both into JavaScript string
					// literals, so JSON.parse receives the body as a single string.
					final String url = params.get("url");
					final String type = params.get("type");
					try {
						URL _url = new URL(url);
						BufferedReader in = new BufferedReader(new InputStreamReader(_url.openStream()));
						String inputLine, reply = "";
						while ((inputLine = in.readLine()) != null)
							reply += inputLine;
						in.close();
						final String _reply = reply;
						Handler handler = new Handler(getMainLooper());
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								web_view.load("javascript:apiReturned(JSON.parse(" + JSONObject.quote(_reply) + "), " + JSONObject.quote(type) + ")", null);
							}
						};
						handler.post(runnable);
					} catch (Exception e) {
						// On any failure the page gets apiFailed with the same type. The HTTP
						// reply reports success in both cases, because the outcome reaches the
						// page through the javascript call.
						e.printStackTrace();
						Handler handler = new Handler(getMainLooper());
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								web_view.load("javascript:apiFailed(" + JSONObject.quote(type) + ")", null);
							}
						};
						handler.post(runnable);
					}

					response = newFixedLengthResponse("{ \"success\": 1 }");
				} else if (uri.endsWith("/sql")) {
					// The caller describes the expected columns as results[0][name],
					// results[0][type], results[1][name] and so on; collection stops at the first
					// missing index.
					String sql = params.get("sql");
					ArrayList<String> result_names = new ArrayList<String>();
					ArrayList<String> result_types = new ArrayList<String>();
					int i = 0;

					String name_id = "results[" + i + "][name]";
					String type_id = "results[" + i + "][type]";
					while (params.get(name_id) != null) {
						String name = params.get(name_id);
						String type = params.get(type_id);
						result_names.add(name);
						result_types.add(type);
						i++;
						name_id = "results[" + i + "][name]";
						type_id = "results[" + i + "][type]";
					}

					Result r = database.query(sql, result_names, result_types);
					String json_reply;
					// An _id other than -1 is returned as the id; otherwise the query's rows are
					// returned as the result.
					if (r._id != -1)
						json_reply = "{ \"success\": 1, \"id\":" + r._id + " }";
					else
						json_reply = "{ \"success\":1 , \"result\": " + r.results.toString() + " }";
					response = newFixedLengthResponse(json_reply);
				} else if (uri.endsWith("/notify")) {
					// Speech and a one-second vibration follow the saved alert settings, and each
					// runs only when its setting is "1".
					String alert = params.get("alert");
					String direction = params.get("direction");

					SharedPreferences shared_preferences = getPreferences(Context.MODE_PRIVATE);
					String audio_alerts = shared_preferences.getString(Constants.SETTINGS_AUDIBLE_ALERTS, Constants.SETTINGS_DEFAULT_AUDIBLE_ALERTS);
					if (audio_alerts.equals("1"))
						new Voice(MineVia.this, alert);
					String vibration_alerts = shared_preferences.getString(Constants.SETTINGS_VIBRATION_ALERTS, Constants.SETTINGS_DEFAULT_VIBRATION_ALERTS);
					if (vibration_alerts.equals("1")) {
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(1000);
					}
					// A notification without a direction is passed on to the Wahoo manager through
					// setOffRoute.
					if (direction == null)
						wahoo_manager.setOffRoute();
					response = newFixedLengthResponse("{ \"success\": 1 }");
				} else if (uri.endsWith("/update-data")) {
					// The form fields are copied into a new HashMap before being handed to the
					// Wahoo manager.
					HashMap<String, String> data = new HashMap<String, String>();
					data.putAll(params);
					wahoo_manager.updateData(data);
					response = newFixedLengthResponse("{ \"success\": 1 }");
				} else if (uri.contains("/map-tiles/")) {
					// A path such as /map-tiles/OpenCycleMap/12/5/10.png splits into "",
					// "map-tiles", style, z, x and y, so indices 2 to 5 hold the tile address.
					String segments[] = uri.replace(".png", "").split("/");
					String map_style = segments[2];
					String z = segments[3];
					String x = segments[4];
					String y = segments[5];

					String mime_type = "image/png";
					// The Default style is fetched as vector data, so it is served with a binary
					// content type.
					if (map_style.equals("Default"))
						mime_type = "application/octet-stream";

					// A locally stored tile is served whole with its length; otherwise the tile is
					// fetched from the remote server and streamed on without being stored.
					File local_file = TileDownloader.getMapTile(map_style, Integer.parseInt(z), Integer.parseInt(x), Integer.parseInt(y), MineVia.this);
					if (local_file != null) {
						Log.v("MineVia", "Local file exits");
						FileInputStream fis = new FileInputStream(local_file);
						response = newFixedLengthResponse(Response.Status.OK, mime_type, fis, fis.available());
					} else {
						Log.v("MineVia", "No local file");
						float density = getResources().getDisplayMetrics().density;
						String map_scale = "";
						// Screens with density 1.5 or more get the "@2x" suffix, and only the
						// OpenCycleMap request uses it.
						if (density >= 1.5)
							map_scale = "@2x";
						InputStream input;
						if (map_style.equals("Default")) {
							input = new URL("http://tile.thunderforest.com/thunderforest.outdoors-v1/" + z + "/" + x + "/" + y + ".vector.pbf?apikey=YOUR_THUNDERFOREST_API_KEY").openStream();
						} else if (map_style.equals("OpenCycleMap")) {
							input = new URL("http://tile.thunderforest.com/cycle/" + z + "/" + x + "/" + y + map_scale + ".png?apikey=YOUR_THUNDERFOREST_API_KEY").openStream();
						} else {
							input = new URL("http://a.os.openstreetmap.org/sv/" + z + "/" + x + "/" + y + ".png").openStream();
						}
						/* Give the tile to the browser straightaway */
						response = newChunkedResponse(Response.Status.OK, mime_type, input);
					}
				} else if (uri.contains("/connect-rflkt")) {
					wahoo_manager.connectRFLKT();
					response = newFixedLengthResponse("{ \"success\": 1 }");
				} else if (uri.contains("/disconnect-rflkt")) {
					wahoo_manager.disconnectRFLKT();
					response = newFixedLengthResponse("{ \"success\": 1 }");
				} else {
					String extension = "";
					// .html requests are recorded as screen views in analytics.
					if (uri.endsWith(".html")) {
						Tracker tracker = app.getTracker();
						tracker.setScreenName(uri);
						tracker.send(new HitBuilders.AppViewBuilder().build());
					}

					// The extension is the text after the last dot, so "/css/app.css" gives "css"
					// and the asset "webroot/css/app.css". Unknown extensions get an empty MIME
					// type, and a missing asset throws, which becomes a 404.
					int i = uri.lastIndexOf('.');
					if (i > 0)
						extension = uri.substring(i + 1);
					InputStream input = getAssets().open("webroot/" + uri.substring(1));
					String mime_type = "";
					if (extension.equals("css"))
						mime_type = "text/css";
					else if (extension.equals("html"))
						mime_type = "text/html";
					else if (extension.equals("js"))
						mime_type = "application/javascript";
					else if (extension.equals("ttf"))
						mime_type = "application/x-font-ttf";
					else if (extension.equals("woff"))
						mime_type = "application/x-font-woff";

					response = newFixedLengthResponse(Response.Status.OK, mime_type, input, input.available());
				}
			} catch (Exception e) {
				e.printStackTrace();
				response = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404");
			}
			return response;
		}
	}

	@Override
	public void rflktConnected() {
		// Tells the page that the RFLKT is connected, on the main thread.
		Handler handler = new Handler(getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				web_view.load("javascript:connectedRFLKT()", null);
			}
		};
		handler.post(runnable);
	}

	class BHWebViewClient extends  XWalkResourceClient {
		public BHWebViewClient(XWalkView view) {
			super(view);
		}

		@Override
		public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
			MineViaApp application = (MineViaApp) getApplication();
			boolean handled = false;
			if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				handled = true;
			} else if (url.startsWith("mailto:")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				handled = true;
			} else if (url.startsWith("tel:")) {
				// ACTION_CALL places the call directly instead of opening the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				startActivity(intent);
				handled = true;
			} else if (url.startsWith("bhapp://")) {
				// Commands are matched by substring. The first chain handles readiness and
				// navigation, and the second chain below is checked on its own, so one URL can
				// trigger an action from each.
				if (url.contains("ready")) {
					Handler handler = new Handler(getMainLooper());
					// Journeys held before the page was ready are pushed now, and the held copy is
					// cleared.
					if (gpx_journeys != null) {
						handler = new Handler(getMainLooper());
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								web_view.load("javascript:importGpx(" + gpx_journeys.toString() + ")", null);
								gpx_journeys = null;
							}
						};
						handler.post(runnable);
					}
					// ready is set before startGPS so that startGPS posts the starting position to
					// the page.
					ready = true;
					startGPS();

					// An RFLKT that was added before is reconnected as soon as the page is ready.
					if (wahoo_manager.rflktAdded()) {
						wahoo_manager.connectRFLKT();
					}

				} else if(url.contains("start-satnav")) {
					SharedPreferences shared_preferences = getPreferences(Context.MODE_PRIVATE);
					String screen_auto_lock = shared_preferences.getString(Constants.SETTINGS_SCREEN_AUTO_LOCK, Constants.SETTINGS_DEFAULT_SCREEN_AUTO_LOCK);

					// When auto lock is "0", the screen stays on for the whole navigation;
					// stop-satnav clears the flag again.
					if(screen_auto_lock.equals("0"))
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					String segments[] = url.replace("bhapp://", "").split("/");
					String distance = segments[1];
					String route_type = segments[2];
					HashMap<String, String> route_data = new HashMap<String, String>();
					route_data.put("distance", distance);
					route_data.put("route_type", route_type);
					wahoo_manager.updateRouteData(route_data);
					wahoo_manager.setRouting(true);
					// With in_satnav set, onPause leaves the location and sensor listeners
					// running.
					in_satnav = true;
				} else if(url.contains("stop-satnav")) {
					in_satnav = false;
					wahoo_manager.setRouting(false);

					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				
				if(url.contains("exit")) {
					// Sends the task to the background without finishing the activity.
					moveTaskToBack(true);
				} else if (url.contains("rate-this-app")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
					startActivity(browserIntent);
					return true;
				} else if (url.contains("/share-this-app")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Intent sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							PackageManager pm = getPackageManager();
							List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
							List<ResolveInfo> _activityList = new ArrayList<ResolveInfo>();
							for (final ResolveInfo app : activityList) {
								if (!app.activityInfo.packageName.equals("com.facebook.katana")) {
									_activityList.add(app);
								}
							}
							activityList = _activityList;

							final ShareIntentListAdapter shareIntentListAdapter = new ShareIntentListAdapter(MineVia.this, activityList.toArray());

							AlertDialog.Builder builder = new AlertDialog.Builder(MineVia.this);
							builder.setTitle("Share via");
							builder.setAdapter(shareIntentListAdapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									ResolveInfo info = (ResolveInfo) shareIntentListAdapter.getItem(item);

									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

									intent.setType("text/plain");

									String google_play_link = "http://play.google.com/store/apps/details?id=" + getPackageName();
									intent.putExtra(android.content.Intent.EXTRA_TEXT, "Download the MineVia app " + google_play_link);
									startActivity(intent);
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				} else if (url.contains("delete-map-tiles")) {
					// Starts clearing the tile cache; completion is only logged in cacheCleared.
					new CacheClearer(MineVia.this);
				} else if (url.contains("tile-download")) {
					String segments[] = url.replace("bhapp://", "").split("/");
					double north = Double.parseDouble(segments[1]);
					double south = Double.parseDouble(segments[2]);
					double east = Double.parseDouble(segments[3]);
					double west = Double.parseDouble(segments[4]);

					SharedPreferences shared_preferences = getPreferences(Context.MODE_PRIVATE);
					String map_style = shared_preferences.getString(Constants.SETTINGS_MAP_STYLE, Constants.SETTINGS_DEFAULT_MAP_STYLE);

					// Other styles are downloaded at zoom levels 17 and 18, while the Default
					// style uses zoom 14 only.
					int from_zoom = 17;
					int to_zoom = 18;
					if (map_style.equals("Default")) {
						from_zoom = 14;
						to_zoom = 14;
					}
					// The downloader is given this activity as requester, and this class's
					// tileDownloadProgressed and tileDownloadComplete forward progress to the
					// page.
					tile_downloader = new TileDownloader(north, south, east, west, from_zoom, to_zoom, map_style, MineVia.this);
				}
				handled = true;
			}
			return handled;
		}

		@Override @SuppressLint("NewApi")
		public void onLoadFinished(XWalkView view, String url) {
			super.onLoadFinished(view, url);
			// After the first page load the splash waits 2000 ms, then fades out over 300 ms. At
			// 2250 ms the reveal image scales 17 times from its centre over 300 ms, and at 2500 ms
			// both views are hidden and the status bar turns grey.
			if (!splashed) {
				splashed = true;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Animation alpha = new AlphaAnimation((float) 1.0, (float) 0.0);
						alpha.setDuration(300);
						alpha.setFillAfter(true);
						alpha.setFillEnabled(true);
						splash.startAnimation(alpha);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								final ImageView reveal = (ImageView) findViewById(R.id.reveal);
								Animation scale = new ScaleAnimation((float) 1.0, (float) 17.0, (float) 1.0, (float) 17.0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								scale.setDuration(300);
								scale.setFillAfter(false);
								scale.setFillEnabled(true);
								reveal.startAnimation(scale);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										splash.setVisibility(View.GONE);
										reveal.setVisibility(View.GONE);
										
										if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
											Window window = getWindow();
											window.setStatusBarColor(getResources().getColor(R.color.grey_bar));
										}
										
									}
								}, 250);
							}
						}, 250);

					}
				}, 2000);
			}
		}
	}
}
