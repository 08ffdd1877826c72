/*
 * Turns fixes from Android's GPS provider into Gps capability data. connect() requests location
 * updates once the provider is enabled and fine location permission is granted. It retries every
 * 2000 ms until it succeeds or the state is DISCONNECTED or DISCONNECTING. The inner GpsHelper
 * receives fix and GPS status callbacks and filters each fix by satellite count, accuracy and
 * implied speed. It then picks a speed from GPS or from position changes, accumulates distance and
 * time, and pushes the resulting GpsData to its listeners. All mutable state sits in one GpsState
 * object used as its own lock, and connection state changes go to the device observer.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.Manifest;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.DataLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.Packet;

import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GPSDevice extends BaseDevice implements CharacteristicHelper.Observer {

    @NonNull
    private static final Logger LOG = new Logger("GPSDevice");

    @NonNull
    private static final DecimalFormat speedFormat = new DecimalFormat("0.0");

    @NonNull
    private static final DecimalFormat latLonFormat = new DecimalFormat("0.000000");


    @NonNull
    private final LocationManager locationManager;

    @NonNull
    protected final GpsHelper mGpsHelper;

    @NonNull
    private final DataLogger dataLogger = DataLogger.register("GPSDevice",
            "time", "lat", "lon", "alt", "accuracy", "bearing", "speed", "satellites"
    );

    public GPSDevice(@NonNull Context context, @NonNull GPSConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGpsHelper  =  new GpsHelper(this);
    }

    @Override
    public void disconnect() {
        LOG.i("disconnect");
        // removeUpdates is only attempted while fine location permission is held. Without it, the
        // call is skipped and only an error is logged.
        if (PermissionChecker.has(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.removeUpdates(mGpsHelper);
        } else{
            LOG.e("disconnect missing permission");
        }
        // DISCONNECTED also ends the retry chain: a pending delayed connect() sees this state and
        // returns without posting another attempt.
        mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);

        DataLogger.unregister(dataLogger);
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return mGpsHelper.getState();
    }

    @Override
    public void init() {
        LOG.i("init");
        registerHelper(mGpsHelper);
        // GpsState starts as CONNECTING, so this first connect() passes the state check below.
        connect();
    }

    public void connect() {

        HardwareConnectorEnums.SensorConnectionState state = getConnectionState();
        // Only DISCONNECTED and DISCONNECTING stop an attempt. Both CONNECTING and CONNECTED go on
        // to request updates.
        if (state.isDisconnected() || state.isDisconnecting()) {
            LOG.e("connect cannot connect while", state);
            return;
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean permissionGranted = PermissionChecker.has(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        boolean connected = false;
        // Both conditions are required. If the GPS provider is off or the permission is missing,
        // no request is made and a retry is scheduled below.
        if (gpsEnabled && permissionGranted) {
            try {
                LOG.i("connect gpsEnabled true permissionGranted true");
                GPSConnectionParams gpsParams = getGpsParams();
                long minTimeMs = gpsParams.getMinTimeMs();
                float minDistanceMeter = gpsParams.getMinDistanceMeters();

                LOG.i("connect requestLocationUpdates GPS_PROVIDER minTimeMs=" + minTimeMs, "minDistanceMeter=" + minDistanceMeter);
                // Any exception from this call, such as a permission revoked in the meantime,
                // leaves connected false and schedules another attempt.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeter, mGpsHelper);
                // The capability is registered and the state set to CONNECTED only after
                // requestLocationUpdates has returned without an exception.
                mGpsHelper.registerGpsCapability();
                mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
                // connected is set before addGpsStatusListener runs. An exception from that call
                // is therefore logged but schedules no retry, and the state stays CONNECTED.
                connected = true;
                // Refused (UnsupportedOperationException) from Android 12 on; the fixes'
                // "satellites" extra then gives the satellite count.
                locationManager.addGpsStatusListener(mGpsHelper);
            } catch (Exception e) {
                LOG.e("connect Exception", e);
                e.printStackTrace();
            }
        } else {
            LOG.e("connect gpsEnabled", gpsEnabled, "permissionGranted", permissionGranted);
        }

        if (!connected) {
            LOG.i(">> HANDLER delayed connect");
            // Each failed attempt posts exactly one follow-up on the main handler 2000 ms later.
            // The chain ends once an attempt succeeds or the state becomes DISCONNECTED or
            // DISCONNECTING.
            Handler.main("GPSHelper")
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LOG.i("<< HANDLER delayed connect");
                            connect();
                        }
                    }, 2000);
            // setState only notifies the observer on a change. A second failed attempt while
            // already CONNECTING therefore produces no callback.
            mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
        }
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        currentObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOG;
    }

    //*********************************************************************************************
    // private functions
    //*********************************************************************************************

    private BaseDevice.Observer currentObserver() {
        return getObserver();
    }

    private GPSConnectionParams getGpsParams() {
        // The cast relies on the constructor, which only accepts GPSConnectionParams.
        return (GPSConnectionParams) getConnectionParams();
    }

    //*********************************************************************************************
    // Capabilities
    //*********************************************************************************************

    private class GpsHelper extends CharacteristicHelper implements Gps, GpsStatus.Listener, LocationListener {

        /**
         * CopyOnWriteArraySet ignores duplicate adds. Listeners may be added or removed from any
         * thread, even while a notify loop iterates its snapshot.
         */
        @NonNull
        private final Set<Gps.Listener> listeners = new CopyOnWriteArraySet<>();

        @NonNull
        final GpsState state = new GpsState();

        GpsHelper(@NonNull CharacteristicHelper.Observer observer) {
            super(observer);
        }

        @Override
        public void processPacket(@NonNull Packet packet) {

        }

        //*****************************************************************************************
        // Gps Interface
        //*****************************************************************************************

        @Override
        public void addListener(@NonNull Gps.Listener listener) {
            listeners.add(listener);
        }

        @Nullable
        @Override
        public Gps.Data getGpsData() {
            synchronized (state) {
                // Stays null until a fix passes every check. That takes at least two usable fixes,
                // because the first only becomes lastLocation.
                return state.gpsData;
            }
        }

        @Override
        public boolean isGpsAccurate() {
            synchronized (state) {
                // Becomes true on the first delivered fix and false when a later fix fails the
                // satellite or accuracy check.
                return state.accurate;
            }
        }

        @Override
        public void removeListener(@NonNull Gps.Listener listener) {
            listeners.remove(listener);
        }

        //*****************************************************************************************
        // LocationListener Interface
        //*****************************************************************************************

        /**
         * Send DeviceState enum changes to the delegate if appropriate.
         */
        @Override
        public void onProviderDisabled(String provider) {
            // Callbacks for any provider other than GPS_PROVIDER, or with a null name, are
            // ignored.
            if (provider == null || !provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            LOG.e("onProviderDisabled");
            // Drops to CONNECTING, not DISCONNECTED, so a later onProviderEnabled or AVAILABLE
            // status can restore CONNECTED.
            setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
        }

        /**
         * Send DeviceState enum changes to the delegate if appropriate.
         */
        @Override
        public void onProviderEnabled(String provider) {
            if (provider == null || !provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            LOG.i("onProviderEnabled");
            setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
        }

        /**
         * Depending on provider change the device state.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            if (provider == null) {
                return;
            }
            LOG.i("onStatusChanged", provider);

            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }

            // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both map to CONNECTING, and AVAILABLE
            // maps to CONNECTED. Any other status value leaves the state unchanged.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    LOG.i("onStatusChanged OUT_OF_SERVICE");
                    setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    LOG.i("onStatusChanged TEMPORARILY_UNAVAILABLE");
                    setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
                    break;
                case LocationProvider.AVAILABLE:
                    LOG.i("onStatusChanged AVAILABLE");
                    setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
                    break;
            }
        }

        /**
         * Gets update GPS satus data.
         *
         * @see android.location.GpsStatus.Listener#onGpsStatusChanged(int)
         */
        @Override
        public void onGpsStatusChanged(int event) {
            synchronized (state) {
                // Passing the previous GpsStatus lets LocationManager fill that object in place.
                // It is null only before the first status callback.
                state.gpsStatus = locationManager.getGpsStatus(state.gpsStatus);
            }
        }

        /**
         * Gets update location data.
         *
         * @see android.location.LocationListener#onLocationChanged(android.location.Location)
         */
        @Override
        public void onLocationChanged(Location newLocation) {

            if (newLocation == null) {
                return;
            }

            GPSConnectionParams gpsParams = getGpsParams();
            // Stays 0 when there is neither a GpsStatus nor a "satellites" extra on the fix.
            int numberOfSatellites = 0;

            synchronized (state) {
                if (state.gpsStatus != null) {

                    Iterable<GpsSatellite> satellites = state.gpsStatus.getSatellites();
                    assert satellites != null;

                    for (GpsSatellite sat : satellites) {
                        // Counts only satellites used in the fix. For example, 9 visible with 6
                        // used gives 6.
                        numberOfSatellites = sat.usedInFix() ? numberOfSatellites + 1 : numberOfSatellites;
                    }
                }
                if (newLocation.getExtras() != null) {
                    // A "satellites" extra on the fix overrides the count from GpsStatus. Without
                    // that key, the counted value is kept as the default.
                    numberOfSatellites = newLocation.getExtras().getInt("satellites", numberOfSatellites);
                }

                double latitude = newLocation.getLatitude();
                double longitude = newLocation.getLongitude();
                double altitude = newLocation.getAltitude();
                float accuracy = newLocation.getAccuracy();
                float bearing = newLocation.getBearing();
                float speedFromGps = newLocation.getSpeed();
                dataLogger.write(newLocation.getTime(), latitude, longitude, altitude, accuracy, bearing, speedFromGps, numberOfSatellites);

                int minSatellites = gpsParams.getMinNumberOfSatellites();
                // A negative minimum disables this check. With a minimum of 4, a fix with 3
                // satellites is rejected. A rejected fix returns before lastLocation is updated,
                // so the next fix is compared with the last one that passed.
                if (minSatellites >= 0 && numberOfSatellites < minSatellites) {
                    LOG.w("onLocationChanged insufficient number of sats act=", numberOfSatellites, "min=", minSatellites);
                    // Accuracy loss is reported once, on the change from accurate, not again for
                    // each further rejected fix.
                    if (state.accurate) {
                        state.accurate = false;
                        notifyAccuracyLost();
                    }
                    return;
                }

                float minAccuracyMeters = gpsParams.getMinAccuracyMeters();
                // A minimum of 0 or less disables this check. With 10 m, a fix reporting 12 m
                // accuracy is rejected the same way as the satellite case.
                if (minAccuracyMeters > 0f && accuracy > minAccuracyMeters) {
                    LOG.w("onLocationChanged insufficient accuracy act=", accuracy, "min=", minAccuracyMeters);
                    if (state.accurate) {
                        state.accurate = false;
                        notifyAccuracyLost();
                    }
                    return;
                }

                // The first fix to pass becomes only the reference. Speed, distance and GpsData
                // need a previous fix.
                if (state.lastLocation != null) {

                    // Despite the names, both values are nanoseconds. 1,500,000,000 ns apart gives
                    // deltaSec 1.5, and elapsedTimeMs divides by 1,000,000 to give milliseconds
                    // for the moving averages.
                    long lastTimeMs = state.lastLocation.getElapsedRealtimeNanos();
                    long newTimeMs = newLocation.getElapsedRealtimeNanos();
                    double deltaSec = (newTimeMs - lastTimeMs) / (double) 1000000000;
                    long elapsedTimeMs = newTimeMs / 1000000L;

                    // Only a positive gap is processed. A negative gap is logged as out-of-order
                    // and zero as a duplicate, and neither produces data.
                    if (deltaSec > 0) {
                        float deltaDist = state.lastLocation.distanceTo(newLocation);
                        // Speed implied by the position change. 30 m in 2.0 s gives 15 m/s and
                        // passes the check below, while 120 m in 2.0 s gives 60 m/s, which is not
                        // under 55 and is logged as a location jump.
                        double calcSpeed = deltaDist / deltaSec;

                        // HERE WE CALCULATE THE SPEED AND THUS ANY LOCATION JUMPS ARE IMPLICITLY FILTERED
                        if (calcSpeed < 55.0) {

                            Speed bestSpeed = Speed.fromMps(getBestSpeed(speedFromGps, calcSpeed, accuracy, elapsedTimeMs));

                            float newBearing = state.lastLocation.bearingTo(newLocation);
                            // Receives GPS speed, the bearing between the two fixes, and accuracy.
                            // When it reports no sensible movement, the speed is forced to zero
                            // and deltaDist is not added to the total.
                            boolean movedSensible = state.motionDetector.add(speedFromGps, newBearing, accuracy);

                            if (movedSensible) {
                                state.distance += deltaDist;
                            } else {
                                bestSpeed = Speed.ZERO;
                            }

                            if (LOG.isv()) {
                                String movedText = movedSensible ? "MOVING" : "NOT_MOVING";
                                String spdSrc = state.speedFromGps ? "GPS_SPD" : "LOC_SPD";
                                LOG.v("onLocationChanged",
                                        "lat=" + latLonFormat.format(latitude),
                                        "lon=" + latLonFormat.format(longitude),
                                        movedText,
                                        "gpsSpd=" + formatSpeed(speedFromGps),
                                        "locSpd=" + formatSpeed(calcSpeed),
                                        spdSrc,
                                        "deltaSec=" + speedFormat.format(deltaSec),
                                        "deltaDist=" + speedFormat.format(deltaDist)
                                );
                            }

                            // now becomes the data's timestamp, the time of processing. timeStamp,
                            // from the fix's own getTime() in milliseconds, becomes its fixTime.
                            TimeInstant now = TimeInstant.now();
                            TimeInstant timeStamp = TimeInstant.fromMs(newLocation.getTime());
                            Distance altitudeDist = Distance.fromMeters(altitude);
                            Distance accuracyDist = Distance.fromMeters(accuracy);
                            // The reported bearing is the fix's own getBearing(). newBearing above
                            // only feeds the motion detector.
                            Angle bearingAngle = Angle.fromDegrees(bearing);
                            Distance distanceDist = Distance.fromMeters(state.distance);
                            // duration grows for every fix that passes the jump check, moving or
                            // not. Three accepted 1.0 s gaps give 3.0 s even if the motion
                            // detector reports no movement.
                            state.duration += deltaSec;
                            TimePeriod elapsedTime = TimePeriod.fromSeconds(state.duration);
                            state.gpsData = new GpsData(now, timeStamp, bestSpeed,
                                    distanceDist, elapsedTime, latitude, longitude,
                                    altitudeDist, accuracyDist, bearingAngle, numberOfSatellites);

                            // Listeners run on the callback thread while the state lock is still
                            // held.
                            notifyGpsData(state.gpsData);

                            // Set after notifying, so isGpsAccurate turns true with the first
                            // delivered fix. A rejected jump does not change it.
                            state.accurate = true;
                        } else {
                            LOG.e("onLocationChanged location jump", newLocation, state.lastLocation);
                        }
                    } else if (deltaSec < 0) {
                        LOG.e("onLocationChanged out-of-order samples", newLocation, state.lastLocation);
                    } else {
                        LOG.e("onLocationChanged duplicate samples", newLocation, state.lastLocation);
                    }
                }

                // Every fix reaching this line becomes the reference, including jumps,
                // out-of-order and duplicate samples. Fixes rejected by the satellite or accuracy
                // checks never do.
                state.lastLocation = newLocation;
            }
        }

        //*****************************************************************************************
        // Helper functions
        //*****************************************************************************************

        @NonNull
        HardwareConnectorEnums.SensorConnectionState getState() {
            synchronized (state) {
                return state.connectionState;
            }
        }

        void setState(@NonNull HardwareConnectorEnums.SensorConnectionState state) {
            LOG.i("setState", state);
            boolean wasConnected;
            synchronized (this.state) {
                // True whenever the new state differs from the stored one, such as CONNECTING to
                // CONNECTED. It is false for a repeat of the same state.
                wasConnected = this.state.connectionState != state;
                this.state.connectionState = state;
            }
            if (wasConnected) {
                // The observer is called after the lock is released, and only on an actual change.
                currentObserver().onDeviceConnectionStateChanged(GPSDevice.this, state);
            }
        }

        void notifyGpsData(@NonNull Gps.Data data) {
            LOG.v("notifyGpsData", data);
            for (Gps.Listener listener : listeners) {
                listener.onGpsData(data);
            }
        }

        void notifyAccuracyLost() {
            LOG.v("notifyGpsAccuracyLost");
            for (Gps.Listener listener : listeners) {
                listener.onGpsAccuracyLost();
            }
        }

        void registerGpsCapability() {
            // Called from connect() only after requestLocationUpdates has succeeded.
            registerCapability(Capability.CapabilityType.Gps);
        }

        @Override
        protected void clearListeners() {
            // Removes all Gps listeners, so later fixes notify no one.
            listeners.clear();
        }

        //*****************************************************************************************
        // Speed calculation
        //*****************************************************************************************

        private double getBestSpeed(double gpsSpeed, double locationSpeed, double accuracy, long elapsedTimeMs) {

            double bestSpeed;

            synchronized (state) {

                // All three estimators are fed on every call before the source is chosen. The
                // exponential speed is never reset, while both moving averages are reset in the
                // branch below.
                state.speedExp.add(locationSpeed);
                state.locSpeedAvg.add(elapsedTimeMs, locationSpeed);
                state.gpsSpeedAvg.add(elapsedTimeMs, gpsSpeed);

                // At near standstill (GPS speed under 0.1 m/s) or poor accuracy (over 4 m), the
                // raw GPS speed is used and both moving averages are cleared. The comparison below
                // then starts again from fresh data.
                if (gpsSpeed < 0.1 || accuracy > 4.0) {
                    LOG.v("getBestSpeed Speed close to zero, use gps speed");
                    bestSpeed = gpsSpeed;

                    // reset average speed from gps and location services
                    state.locSpeedAvg.reset();
                    state.gpsSpeedAvg.reset();
                } else {

                    double range = state.gpsSpeedAvg.timeRangeMs();

                    // While gpsSpeedAvg reports a range under 15000 (its timestamps are
                    // milliseconds), the last chosen source is kept. That is raw GPS speed while
                    // speedFromGps is true, its initial value, and otherwise the smoothed location
                    // speed.
                    if (range < 15000) {
                        LOG.v("getBestSpeed Short time since last reset, use last speed source");
                        bestSpeed = (state.speedFromGps) ? gpsSpeed : state.speedExp.get();
                    } else {
                        double gpsAvgSpeed = state.gpsSpeedAvg.avg(1.0);
                        double locAvgSpeed = state.locSpeedAvg.avg(1.0);
                        // Relative difference of the GPS average against the location average. For
                        // example, 9.0 against 10.0 m/s gives -10%.
                        double speedErrorPct = (gpsAvgSpeed - locAvgSpeed) / locAvgSpeed * 100;

                        // Only GPS reading more than 5% below location speed switches to the
                        // smoothed location speed. -10% switches, while -2% or any positive
                        // difference keeps GPS. The choice is remembered in speedFromGps for the
                        // short-range branch.
                        if (speedErrorPct < -5.0) {
                            LOG.v("getBestSpeed", "speed error:" + speedErrorPct, "larger then 5%, use speed from locations");
                            bestSpeed = state.speedExp.get();
                            state.speedFromGps = false;
                        } else {
                            LOG.v("getBestSpeed", "speed error:" + speedErrorPct, "below 5%, use speed from gps sample");
                            bestSpeed = gpsSpeed;
                            state.speedFromGps = true;
                        }
                    }
                }
            }
            return bestSpeed;
        }

        /**
         * GPS State object
         */
        class GpsState {

            /**
             * Last delivered data; null until the first fix passes every check.
             */
            Gps.Data gpsData;

            /**
             * Null until onGpsStatusChanged first runs. onLocationChanged then counts satellites
             * only when it is set.
             */
            GpsStatus gpsStatus;

            boolean accurate = false;

            Location lastLocation;

            @NonNull
            HardwareConnectorEnums.SensorConnectionState connectionState = HardwareConnectorEnums.SensorConnectionState.CONNECTING;

            @NonNull
            final GPSMotionDetectorSM motionDetector = new GPSMotionDetectorSM();

            //**********************************************************************************************
            // Accumulation
            //**********************************************************************************************

            double distance;                    // in meters

            /**
             * distance adds deltaDist only for fixes the motion detector accepts, while duration
             * adds deltaSec for every fix passing the jump check. Both go into each GpsData.
             */
            double duration;                    // in seconds

            //**********************************************************************************************
            // Speed calculation
            //**********************************************************************************************

            boolean speedFromGps = true;

            @NonNull
            final Exp speedExp = new Exp(0.75);

            @NonNull
            final MovAvg locSpeedAvg = new MovAvg(20000L);

            @NonNull
            final MovAvg gpsSpeedAvg = new MovAvg(20000L);

        }
    }

    /**
     * Immutable snapshot of one accepted fix, created in onLocationChanged and handed to every
     * listener.
     */
    private static class GpsData extends CapabilityData implements Gps.Data {

        @NonNull
        private final TimeInstant fixTime;

        @NonNull
        private final Speed speed;

        @NonNull
        private final Distance accumulatedDistance;

        @NonNull
        private final TimePeriod accumulationPeriod;

        private final double latitude;

        private final double longitude;

        @NonNull
        private final Distance accuracy;

        @NonNull
        private final Distance altitude;

        @NonNull
        private final Angle bearing;

        private final int numSats;

        public GpsData(@NonNull TimeInstant timestamp, @NonNull TimeInstant fixTime, @NonNull Speed speed, @NonNull Distance accumulatedDistance, @NonNull TimePeriod accumulationPeriod,
                       double latitude, double longitude, @NonNull Distance altitude, @NonNull Distance accuracy, @NonNull Angle bearing, int numSats) {
            // The base class gets the processing time. fixTime holds the fix's own time.
            super(timestamp);
            this.fixTime = fixTime;
            this.speed = speed;
            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.altitude = altitude;
            this.bearing = bearing;
            this.numSats = numSats;
        }

        @NonNull
        @Override
        public Distance getAccumulatedDistance() {
            return accumulatedDistance;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @NonNull
        @Override
        public Distance getAccuracy() {
            return accuracy;
        }

        @NonNull
        @Override
        public Distance getAltitude() {
            return altitude;
        }

        @NonNull
        @Override
        public Angle getBearing() {
            return bearing;
        }

        @NonNull @Override
        public TimeInstant getFixTime() {
            return fixTime;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public int getNumSats() {
            return numSats;
        }

        @NonNull
        @Override
        public Speed getSpeed() {
            return speed;
        }

        @Override
        public String toString() {
            // Includes speed, distance, position, altitude, accuracy, bearing and satellites, but
            // not the times or accumulation period.
            return "GpsData [" +
                    "spd=" + speed +
                    ", dst=" + accumulatedDistance +
                    ", lat=" + latitude +
                    ", lon=" + longitude +
                    ", alt=" + altitude +
                    ", acc=" + accuracy +
                    ", bear=" + bearing +
                    ", sats=" + numSats +
                    "]";
        }
    }

    @NonNull
    private static String formatSpeed(double mps) {
        // Converts with Speed.mps_to_kph, formats to one decimal and appends the unit, for verbose
        // logs only.
        return speedFormat.format(Speed.mps_to_kph(mps)) + "kph";
    }

}
