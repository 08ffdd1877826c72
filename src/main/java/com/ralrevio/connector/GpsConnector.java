/*
 * Turns GPS location updates from the platform LocationManager into speed and position data and
 * pushes them to two sets of listeners. start registers one LocationListener once per context, and
 * stop unregisters it and drops all listeners. Each update is stored under the state lock as the
 * latest SpeedProvider.Data and Data, both stamped with the same time, and then posted to the
 * handler so listeners run on the handler's thread rather than in the location callback.
 * getGpsData and getSpeedData read the stored values under the same lock.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.util.threading.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

public class GpsConnector implements SpeedProvider {
   
    private static final Logger logger = new Logger("GpsConnector"); 
    
    private final GpsState state = new GpsState();
    
    private final Handler handler = new Handler(logger.getTag());
    
    /**
     * Pairs the raw Location with the time it was received; the GeoLocation is converted once in
     * the constructor, not on each getter call.
     */
    public static class Data extends CapabilityData {

        private final Location location;
        
        private final GeoLocation geoLocation;

        public Data(@NonNull TimeInstant time, @NonNull Location location) {
            super(time);
            this.location = location;
            this.geoLocation = GeoLocation.fromAndroidLocation(location);
        }
        
        public Location getLocation() {
            return location;
        }
        
        public Distance getAccuracy() {
            return Distance.fromMeters(location.getAccuracy());
        }
        
        public Speed getSpeed() {
            return Speed.fromMps(location.getSpeed());
        }
        
        public GeoLocation getGeoLocation() {
            return geoLocation;
        }

        /**
         * For example, a reported accuracy of 8 m against a required 10 m gives true, and a
         * reading equal to the limit also counts as accurate.
         */
        public boolean isAccurate(Distance requiredAccuracy) {
            return location.getAccuracy() <= requiredAccuracy.asMeters();
        }
    }
    
    public interface Listener
    {
        public void onGpsData(@NonNull Data data);
    }

    /**
     * As a set it ignores duplicate adds, and iteration runs over a snapshot, so a listener may
     * add or remove listeners during a dispatch without disturbing the loop.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Returns null until the first location arrives, and again reflects only the latest update.
     */
    public Data getGpsData() {
        synchronized (state) {
            return state.gpsData;
        }
    }
    
    /**
     * Publishes each location update as speed data and GPS data.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Holding the lock while both fields are written keeps readers from seeing a new speed
            // paired with an old location.
            synchronized (state) {
               
                Speed speed = Speed.fromMetersPerSecond(location.getSpeed());
                logger.d("onLocationChanged", location, speed);
                
                // One instant is shared so the speed data and GPS data built from this fix carry
                // the same time.
                TimeInstant time = TimeInstant.now();
                
                state.speedData = new SpeedProvider.Data(time, speed);
                notifySpeedData(state.speedData);
                
                state.gpsData = new Data(time, location);
                notifyGpsData(state.gpsData);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    /**
     * Start receiving {@link LocationManager#GPS_PROVIDER} updates. Need 
     * <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"/>
     * in the manifest file.
     * 
     * @param context
     */
    public void start(Context context) {
        logger.i("start");
        
        synchronized (state) {
            // A second start without stop returns here, so the listener is never registered twice;
            // only the context check is under the lock, the registration is not.
            if (state.context != null) return;
            state.context = context;
        }
        
        LocationManager locationManager = 
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        // A minimum time of 0 and distance of 0 ask for every update the GPS provider produces.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }
    
    public void stop() {
        logger.i("stop");
        
        synchronized (state) {
            if (state.context != null) {
                LocationManager locationManager = 
                    (LocationManager) state.context.getSystemService(Context.LOCATION_SERVICE);
            
                // The same listener instance that start registered is removed, which is what lets
                // removeUpdates find it.
                locationManager.removeUpdates(locationListener);
                
                state.context = null;
                // Both listener sets are emptied, so callers must add their listeners again after
                // a later start.
                listeners.clear();
                speedListeners.clear();
            }
        }
    }
    
    private static class GpsState {
        
        Context context;
        
        Data gpsData;
        
        SpeedProvider.Data speedData;
        
    }
    
    private void notifyGpsData(@NonNull final Data data) {
        logger.v("notifyGpsData", data);
        // With no listeners nothing is posted, but the data has already been stored for the
        // getters.
        if (!listeners.isEmpty()) {
            // Delivery happens later on the handler's thread, after the state lock is released;
            // the final data reference is captured so later updates do not change what this post
            // delivers.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onGpsData(data);
                    }
                }
            });
        }
    }
    
    /**
     * Speed listeners are kept apart from GPS listeners, and the overloaded addListener chooses
     * the set by the argument's type.
     */
    private final CopyOnWriteArraySet<SpeedProvider.Listener> speedListeners = new CopyOnWriteArraySet<>();

    /**
     * @param listener
     */
    @Override
    public void addListener(@NonNull SpeedProvider.Listener listener) {
        speedListeners.add(listener);
    }

    /**
     * @param listener
     */
    @Override
    public void removeListener(@NonNull SpeedProvider.Listener listener) {
        speedListeners.remove(listener);
    }
    
    /**
     * Returns null before the first location update.
     */
    @Override
    public SpeedProvider.Data getSpeedData() {
        synchronized (state) {
            return state.speedData;
        }
    }
    
    private void notifySpeedData(@NonNull final SpeedProvider.Data data) {
        logger.v("notifyGpsSpeedData", data);
        if (!speedListeners.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (SpeedProvider.Listener listener : speedListeners) {
                        listener.onSpeedData(data);
                    }
                }
            });
        }
    }
}
