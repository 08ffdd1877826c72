package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * A source of speed samples, such as the phone's GPS.
 */
public interface SpeedProvider {

    class Data extends CapabilityData {

        @NonNull
        private final Speed speed;

        public Data(@NonNull TimeInstant time, @NonNull Speed speed) {
            super(time);
            this.speed = speed;
        }

        @NonNull
        public Speed getSpeed() {
            return speed;
        }

        @Override
        public String toString() {
            return "SpeedProvider.Data [" + speed + " " + getTimeMs() + "]";
        }
    }

    interface Listener {

        void onSpeedData(@NonNull Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /**
     * @return the latest sample, or null before the first one
     */
    Data getSpeedData();
}
