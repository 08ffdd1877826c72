/*
 * Turns battery status events from an ANT plugin connection into battery state packets for a
 * subclass. The subclass supplies the sensor type, a logger and the packet sink.
 * registerForBatteryUpdates subscribes the shared receiver on the connection. Each event is then
 * mapped to a battery level and a component, merged into this tracker's level map, and the whole
 * map is handed on as a BatteryStatePacket. The map is the only mutable state and is guarded by
 * the lock of its holder object.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Mixin for tracking batteries.
 */
abstract class AntBatteryTracker {

    /**
     * Decides whether battery updates are subscribed at all, and together with each event's
     * battery identifier it picks which component a level belongs to.
     */
    @NonNull
    private final ANTSensorType sensorType;

    private final AntPlusCommonPcc.IBatteryStatusReceiver batteryStatusReceiver =
            new AntPlusCommonPcc.IBatteryStatusReceiver() {

                @Override
                public final void onNewBatteryStatus(long estTimestamp,
                        EnumSet<EventFlag> eventFlags,
                        long cumulativeOperatingTime, BigDecimal batteryVoltage,
                        BatteryStatus batteryStatus,
                        int cumulativeOperatingTimeResolution, int numberOfBatteries,
                        int batteryIdentifier) {

                    // A null status cannot be mapped, so the event is dropped and no packet is
                    // sent.
                    if (batteryStatus == null) {
                        getLogger().e("<< PCC onNewBatteryStatus batteryStatus null");
                        return;

                    }

                    // Any status that maps to null, meaning anything other than OK, GOOD, NEW, LOW
                    // or CRITICAL, is dropped the same way.
                    final Battery.BatteryLevel batteryLevel =
                            SensorComponentMapper.toBatteryLevel(batteryStatus);
                    if (batteryLevel == null) {
                        getLogger().e("<< PCC onNewBatteryStatus invalid batteryStatus",
                                batteryStatus);
                        return;
                    }

                    // The battery identifier is used twice: as the component code for the type
                    // lookup and as the component's own identifier.
                    final SensorComponent.ComponentType type =
                            SensorComponentMapper.toSensorComponent(sensorType, batteryIdentifier);

                    final SensorComponent component = new SensorComponent(type, batteryIdentifier);

                    BatteryStatePacket packet;
                    // The put and the packet construction share one lock, so a concurrent event
                    // cannot change the map while the packet is built from it. A later level for
                    // an equal component replaces the earlier entry, so the map holds one level
                    // per component.
                    synchronized (levels) {
                        levels.levelMap.put(component, batteryLevel);
                        packet = new BatteryStatePacket(numberOfBatteries, levels.levelMap);
                    }

                    getLogger().v("<< PCC onNewBatteryStatus", batteryStatus, batteryLevel,
                            type);

                    // Called after the lock is released, so the subclass handler never runs while
                    // the map is locked.
                    onBatteryStatePacket(packet);

                }

            };

    private static class BatteryLevels {

        @NonNull
        final Map<SensorComponent, Battery.BatteryLevel> levelMap = new HashMap<>();

    }

    @NonNull
    private final BatteryLevels levels = new BatteryLevels();

    AntBatteryTracker(@NonNull
    ANTSensorType sensorType) {
        this.sensorType = sensorType;
    }

    /**
     * Sensor types that cannot report battery, and connections that are not an AntPlusCommonPcc,
     * are only logged and get no subscription. Events arrive only after this call has succeeded.
     */
    void registerForBatteryUpdates(@NonNull
    AntPluginPcc pcc) {

        final boolean isBatteryCapable =
                sensorType.isPossibleCapability(Capability.CapabilityType.Battery);
        if (!isBatteryCapable) {
            getLogger().d("registerForBatteryUpdates battery not supported for", sensorType);
            return;
        }

        if (pcc instanceof AntPlusCommonPcc) {

            getLogger().d(">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
            ((AntPlusCommonPcc) pcc).subscribeBatteryStatusEvent(batteryStatusReceiver);

        } else {

            getLogger().e("registerForBatteryUpdates unexpected class",
                    pcc.getClass().getSimpleName());

        }

    }

    @NonNull
    protected abstract Logger getLogger();

    protected abstract void onBatteryStatePacket(@NonNull
    BatteryStatePacket packet);

}
