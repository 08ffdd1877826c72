/*
 * Names the four remote switches and maps each one to the matching ButtonInput position.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;

public enum ShimanoRemoteSwitch {

    RIGHT_ONE,

    LEFT_ONE,

    RIGHT_TWO,

    LEFT_TWO;

    /**
     * Cached result of values(), since values() builds a new array on every call.
     */
    public final static ShimanoRemoteSwitch[] VALUES = ShimanoRemoteSwitch.values();

    @NonNull
    public ButtonInput.ButtonPosition asButtonInputPosition() {
        switch (this) {
            case LEFT_ONE:
                return ButtonInput.ButtonPosition.LEFT_1;
            case LEFT_TWO:
                return ButtonInput.ButtonPosition.LEFT_2;
            case RIGHT_ONE:
                return ButtonInput.ButtonPosition.RIGHT_1;
            case RIGHT_TWO:
                return ButtonInput.ButtonPosition.RIGHT_2;
        }
        // Reached only if a constant is added without a case above. It logs an assertion with the
        // constant's name and falls back to LEFT_1, so the method still never returns null.
        Logger.assert_(name());
        return ButtonInput.ButtonPosition.LEFT_1;
    }

}
