package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * XMotion capability.
 */
public interface XMotion extends Capability {

    /**
     * Constants are declared alphabetically, so ordinal() differs from getCode(). For example,
     * FaceDown has ordinal 0 but code 6.
     */
    enum DeviceOrientation {
        FaceDown(6),
        FaceUp(5),
        NotAvailable(0),
        RightDown(4),
        RightUp(3),
        TopDown(2),
        TopUp(1),
        ;

        /**
         * Built once from values(). If two constants ever shared a code, the later put would win.
         */
        @NonNull
        private final static SparseArray<DeviceOrientation> codeToOrientation = new SparseArray<>();

        static {
            for (DeviceOrientation orientation : DeviceOrientation.values()) {
                codeToOrientation.put(orientation.getCode(), orientation);
            }
        }

        private final int code;

        DeviceOrientation(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Null for any code outside 0 to 6. A reported 0 maps to NotAvailable, not to null.
         */
        @Nullable
        public static DeviceOrientation fromCode(int code) {
            return codeToOrientation.get(code);
        }
    }

    interface Data extends Capability.Data {

        /**
         * @return accumulated time of correct tilt position, or null if the packet behind this data lacks it
         */
        @Nullable
        TimePeriod getAccumCorrectPosTime();

        /**
         * @return accumulated time of incorrect tilt position, or null if the packet behind this data lacks it
         */
        @Nullable
        TimePeriod getAccumIncorrectPosTime();

        /**
         * @return accumulated time in motion for this watch, or null if the packet behind this data lacks it
         */
        @Nullable
        TimePeriod getAccumMovingTime();

        /**
         * @return accumulated number of motions for this watch
         */
        long getAccumMotionCount();

        /**
         * @return device timestamp of last device motion. Unreliable. Device may never transition to midnight
         */
        @NonNull
        TimeInstant getLastMotionDeviceTime();

        /**
         * @return orientation of the device during motion
         */
        @NonNull
        DeviceOrientation getDeviceOrientation();

    }

    /**
     * Neither callback carries a null annotation, unlike the listeners of most sibling
     * capabilities.
     */
    interface Listener {

        void onXMotionData(Data data);

        void onXMotionDataReset();
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    Data getXMotionData();

    void resetXMotionData();
}
