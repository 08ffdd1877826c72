package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Running smoothness, computed from the run motion and the runner's speed. It is computed only
 * while enabled, with the speed taken from the given SpeedProvider or from the phone's GPS.
 */
public interface RunSmoothness extends Capability {

    interface Data extends Capability.Data {

        double getSmoothness();

        /**
         * @return the colour that grades this smoothness
         */
        int getColor();

        /**
         * @return the run motion the smoothness was computed from
         */
        RunMotion.Data getRunMotionData();
    }

    interface Listener {

        void onRunSmoothnessData(Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getRunSmoothnessData();

    /**
     * Enables smoothness with the speed of the phone's GPS.
     */
    void enableSmoothness();

    void enableSmoothness(@NonNull SpeedProvider speedProvider);

    void disableSmoothness();

    boolean isSmoothnessEnables();
}
