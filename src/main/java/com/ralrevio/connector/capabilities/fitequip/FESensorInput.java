package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Sends the rider's heart rate and cadence, measured by other sensors, to a fitness equipment.
 * Each call returns if the value was written.
 */
public interface FESensorInput extends Capability {

    boolean sendHeartrate(int heartrateBpm);

    boolean sendCadence(int cadenceRpm);

    boolean sendHeartrateCadence(int heartrateBpm, int cadenceRpm);
}
