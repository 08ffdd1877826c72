package com.ralrevio.connector.capabilities;

/**
 * Battery charge as a percentage, as the device reports it.
 */
public interface BatteryPercent extends Capability {

    interface Data extends Capability.Data {

        int getBatteryPercent();
    }

    interface Listener {

        void onBatteryPercentData(Data data);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * @return the last reported percentage, or null if none yet
     */
    Data getBatteryPercentData();
}
