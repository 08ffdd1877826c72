/*
 * Declares a remote-button capability in which each Data pairs a ButtonPosition with a
 * ButtonAction and goes to registered listeners; there is no getter, so button input is seen only
 * through Listener.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.Nullable;

/**
 * Presses of the buttons of a remote (such as a shifter's switches).
 */
public interface ButtonInput extends Capability {

    enum ButtonPosition {
        LEFT_1,
        LEFT_2,
        RIGHT_1,
        RIGHT_2,
    }

    enum ButtonAction {
        PRESS,
        DOUBLE_PRESS,
        LONG_PRESS,
        LONG_PRESS_CONTINUE,
        UP,
    }

    interface Data extends Capability.Data {

        /**
         * Both values are nullable, so a listener must handle a Data whose position or action is
         * absent.
         */
        @Nullable
        ButtonPosition getPosition();

        @Nullable
        ButtonAction getAction();
    }

    interface Listener {

        void onButtonInputData(Data data);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);
}
