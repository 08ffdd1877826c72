/*
 * Describes the fitness-equipment state capability: a detailed state code, an optional state
 * event, and listener callbacks that each deliver a Data. FEStateCode maps raw numeric codes to
 * states through a table built once in its static initializer, falls back to UNKNOWN for unlisted
 * codes, and collapses its states into four coarse FEStateCodeSimple values. sendReadFEState
 * requests a reading, and getFEStateData may return null.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

public interface FEState extends Capability {

    enum FEStateCode {
        UNKNOWN(0),
        IDLE(1),
        PAUSED(2),
        INUSE(10),
        INUSE_WARM_UP(11),
        INUSE_LOW_INTENSITY(12),
        INUSE_HIGH_INTENSITY(13),
        INUSE_RECOVERY(14),
        INUSE_CUSTOM_STATE(127),
        FINISHED(128),

        ;

        @NonNull
        private static SparseArray<FEStateCode> codeToState = new SparseArray<>();

        static {
            // Runs once when the enum is initialised and keys each constant by its code; no
            // duplicate check is made, so a repeated code would replace the earlier entry.
            for (FEStateCode feState : FEStateCode.values()) {
                codeToState.put(feState.getCode(), feState);
            }
        }

        private final int code;

        FEStateCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public FEStateCodeSimple getFEStateCodeSimple() {
            // Groups every in-use variant (codes 10 to 14 and 127) as ACTIVE, and treats both IDLE
            // and FINISHED as STOPPED.
            switch (this) {
                case INUSE:
                case INUSE_WARM_UP:
                case INUSE_LOW_INTENSITY:
                case INUSE_HIGH_INTENSITY:
                case INUSE_RECOVERY:
                case INUSE_CUSTOM_STATE:
                    return FEStateCodeSimple.ACTIVE;
                case UNKNOWN:
                    return FEStateCodeSimple.UNKNOWN;
                case IDLE:
                case FINISHED:
                    return FEStateCodeSimple.STOPPED;
                case PAUSED:
                    return FEStateCodeSimple.PAUSED;
                default:
                    break;
            }
            // Reached only through the default branch, which no current constant takes, because
            // every constant has a case above.
            return FEStateCodeSimple.UNKNOWN;
        }

        public static FEStateCode fromCode(int code) {
            // For example, fromCode(12) gives INUSE_LOW_INTENSITY, while an unlisted code such as
            // 3 finds no entry and returns UNKNOWN, so the result is never null.
            FEStateCode feState = codeToState.get(code);
            return feState == null ? UNKNOWN : feState;
        }

    }

    enum FEStateCodeSimple {
        STOPPED,
        ACTIVE,
        PAUSED,
        UNKNOWN,
        ;

        public boolean isLive() { // Returns true if the fitness equip state is ACTIVE or PAUSED.
            return this == ACTIVE || this == PAUSED;
        }
    }

    // Corresponds to the sensors events
    enum FEStateEvent {
        START,
        PAUSE,
        STOP,
    }

    interface Data extends Capability.Data {
        @NonNull
        FEStateCode getFEStateCode();

        @Nullable
        FEStateEvent getFEStateEvent();
    }

    interface Listener {
        void onFEStateData(@NonNull Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    @Nullable
    Data getFEStateData();

    boolean sendReadFEState();

}
