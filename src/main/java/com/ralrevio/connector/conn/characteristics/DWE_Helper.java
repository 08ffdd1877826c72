/*
 * Converts DWE packets into environment readings of temperature and pressure, plus an elevation
 * derived from pressure, and lets a caller calibrate elevation against a known height.
 * processPacket stores the latest environment and elevation snapshots in DweState and posts them
 * to the matching listener sets. Elevation is computed from the packet pressure and a reference
 * standard pressure. That reference is loaded lazily from SharedPreferences with a library default
 * as fallback, and calibrateElevation replaces and persists it. All access to DweState
 * synchronizes on that object.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Elevation;
import com.ralrevio.connector.capabilities.Environment;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.util.threading.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes DWE packets into elevation and environment data.
 */
public class DWE_Helper extends CharacteristicHelper implements Elevation, Environment {

    private static final Logger L = new Logger("DWE_Helper");

    private final CopyOnWriteArraySet<Elevation.Listener> elevationListeners = new CopyOnWriteArraySet<Elevation.Listener>();

    private final CopyOnWriteArraySet<Environment.Listener> environmentListeners = new CopyOnWriteArraySet<Environment.Listener>();

    private final DweState state = new DweState();

    /**
     * Handler that the notify methods in this class post listener callbacks to, created by the
     * Handler.main factory.
     */
    protected final Handler mCallbackHandler = Handler.main("DWE_Helper");

    private final SharedPreferences prefs;

    public DWE_Helper(Context context, Observer observer) {
        super(observer);
        // Mode 0 is Context.MODE_PRIVATE; the only key written here is the calibrated standard
        // pressure.
        this.prefs = context.getSharedPreferences("DWE_Helper", 0);
    }

    @Override
    public void addListener(@NonNull Elevation.Listener listener) {
        elevationListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull Environment.Listener listener) {
        environmentListeners.add(listener);
    }

    @Override
    public boolean calibrateElevation(@NonNull Distance currentElevation) {
        if (currentElevation == null)
            throw new IllegalArgumentException("currentElevation cannot be null");
        L.i("calibrateElevation currentElevation=", currentElevation);
        Environment.Data environmentData = getEnvironmentData();
        if (environmentData != null) {
            Pressure currentPressure = environmentData.getPressure();
            if (currentPressure != null) {
                synchronized (state) {
                    // The standard pressure is derived so that the current pressure maps to
                    // currentElevation. The cached value is updated first, then saved as a decimal
                    // string in N/m² with apply. Elevation snapshots already emitted are not
                    // recomputed; the next pressure packet uses the new reference.
                    state.standardPressure = ElevationHelper.calcStandardPressure(
                            currentPressure, currentElevation);
                    prefs.edit().putString("standardPressure",
                            Double.toString(state.standardPressure.asNewtonPerMeterSquared())).apply();
                    L.i("calibrateElevation new standardPressure=", state.standardPressure);
                }
                return true;
            }
            else
                L.w("calibrateElevation cannot calibrate at this time (no pressure)");
        }
        else
            L.w("calibrateElevation cannot calibrate at this time (no env data)");
        return false;
    }

    @Override
    public Elevation.Data getElevationData() {
        synchronized (state) {
            return state.elevationData;
        }
    }

    @Override
    public Environment.Data getEnvironmentData() {
        synchronized (state) {
            return state.environmentData;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
        case DWE_Packet:
            synchronized (state) {
                DWE_Packet dwe = (DWE_Packet) packet;
                TimeInstant time = packet.getTime();
                // Temperature and pressure are each optional in the packet; a missing value
                // becomes null in the environment snapshot instead of suppressing the snapshot.
                Double temperatureDegC = dwe.getTemperature();
                Temperature temperature = (temperatureDegC != null) ? Temperature
                        .fromDegreesCelcius(temperatureDegC) : null;
                Double pressureNPerM2 = dwe.getPressure();
                Pressure pressure = (pressureNPerM2 != null) ? Pressure
                        .fromNewtonPerMeterSquared(pressureNPerM2) : null;
                // An environment snapshot is stored and notified, and the capability registered,
                // on every DWE packet, even when both fields are null.
                state.environmentData = new EnvironmentData(time, temperature, pressure);
                notifyEnvironmentData(state.environmentData);
                registerCapability(Capability.CapabilityType.Environment);
                // Elevation needs pressure, so without it the previous elevation snapshot stays as
                // the latest value.
                if (pressure != null) {
                    // getStandardPressure takes the state lock again while it is already held
                    // here, which Java monitors allow.
                    Distance elevation = ElevationHelper.calcElevationFromPresure(pressure,
                            getStandardPressure());
                    state.elevationData = new ElevationData(time, elevation);
                    notifyElevationData(state.elevationData);
                    registerCapability(Capability.CapabilityType.Elevation);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void removeListener(@NonNull Elevation.Listener listener) {
        elevationListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull Environment.Listener listener) {
        environmentListeners.remove(listener);
    }

    /**
     * Lazy load: the first call parses the persisted value, or the library default turned into a
     * string so both paths go through the same parse. Later calls return the cached value until
     * calibrateElevation replaces it.
     */
    private Pressure getStandardPressure() {
        synchronized (state) {
            if (state.standardPressure == null) {
                String strDefault = Double
                        .toString(ElevationHelper.DEFAULT_STD_PRESSURE.asNewtonPerMeterSquared());
                double dblPressure = Double.parseDouble(prefs.getString("standardPressure",
                        strDefault));
                state.standardPressure = Pressure.fromNewtonPerMeterSquared(dblPressure);
            }
            return state.standardPressure;
        }
    }

    /**
     * Posts one runnable carrying this snapshot to every elevation listener; skipped when none are
     * registered at call time.
     */
    private void notifyElevationData(final Elevation.Data data) {
        L.v("notifyElevationData", data);
        if (!elevationListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Elevation.Listener listener : elevationListeners) {
                        listener.onElevationData(data);
                    }
                }
            });
        }
    }

    /**
     * Environment counterpart of notifyElevationData.
     */
    private void notifyEnvironmentData(final Environment.Data data) {
        L.v("notifyEnvironmentData", data);
        if (!environmentListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Environment.Listener listener : environmentListeners) {
                        listener.onEnvironmentData(data);
                    }
                }
            });
        }
    }

    @Override
    protected void clearListeners() {
        environmentListeners.clear();
        elevationListeners.clear();
    }

    //
    // EnvironmentData
    //

    private static class EnvironmentData extends CapabilityData implements Environment.Data {

        @NonNull
        private final Temperature temperature;

        @NonNull
        private final Pressure pressure;

        public EnvironmentData(@NonNull TimeInstant instant, @NonNull Temperature temperature,
                @NonNull Pressure pressure) {
            super(instant);

            this.temperature = temperature;
            this.pressure = pressure;
        }

        @Override
        @NonNull
        public Temperature getTemperature() {
            return temperature;
        }

        @Override
        @NonNull
        public Pressure getPressure() {
            return pressure;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("EnvironmentData");
            sb.append(" [");
            sb.append("tempe=").append(temperature);
            sb.append(" pressure=").append(pressure);
            sb.append(" ").append(getTimeMs());
            sb.append("]");
            return sb.toString();
        }

    }

    //
    // ElevationData
    //

    private static class ElevationData extends CapabilityData implements Elevation.Data {

        @NonNull
        private final Distance elevation;

        public ElevationData(@NonNull TimeInstant instant, @NonNull Distance elevation) {
            super(instant);

            this.elevation = elevation;
        }

        @Override
        @NonNull
        public Distance getElevation() {
            return elevation;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ElevationData");
            sb.append(" [");
            sb.append(elevation);
            sb.append(" ").append(getTimeMs());
            sb.append("]");
            return sb.toString();
        }

    }

    //
    // DweState
    //

    private static class DweState {
        /**
         * Null until the first DWE packet that carries pressure.
         */
        Elevation.Data elevationData;

        /**
         * Null until the first DWE packet.
         */
        Environment.Data environmentData;

        /**
         * Null until getStandardPressure loads it or calibrateElevation sets it.
         */
        Pressure standardPressure;
    }

}
