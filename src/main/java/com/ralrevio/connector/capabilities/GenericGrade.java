/*
 * Declares a grade capability whose Data holds the incline as an Angle, sent to listeners and
 * readable through getGradeData.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Angle;

/**
 * Generic grade capability: the incline reported by a fitness equipment.
 */
public interface GenericGrade extends Capability {

    interface Data extends Capability.Data {

        /**
         * Carries no NonNull annotation, unlike the Listener's parameter.
         */
        Angle getGrade();
    }

    interface Listener {

        void onGradeData(@NonNull Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getGradeData();
}
