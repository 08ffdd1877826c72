/*
 * Turns battery-related packets into cached Battery and BatteryPercent readings and hands each new
 * reading to registered listeners. processPacket drops everything for wall-powered products and
 * for packet types it does not list. It maps a raw percentage to a BatteryLevel using a threshold
 * table picked by product type. publishBatteryData and publishBatteryPercentData then store the
 * result in the shared CachedState and post listener callbacks to mCallbackHandler. Product-type
 * checks are resolved from the observer on first use and cached in that same state object, whose
 * lock guards every read and write of it; sendReadBatteryData queues GATT reads of the
 * characteristic types given at construction.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGattSM;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper providing {@link Battery} and {@link BatteryPercent} data from battery packets.
 */
public class Batt_Helper extends CharacteristicHelper implements Battery, BatteryPercent {
    
    private static final Logger logger = new Logger("Batt_Helper");
    
    /**
     * Characteristic types read by sendReadBatteryData; any of them may be null, and a null type
     * is skipped.
     */
    private final BTLECharacteristic.Type battLevelType;
    private final BTLECharacteristic.Type battLevelStateType;
    private final BTLECharacteristic.Type battPowerStateType;
    
    /**
     * Each iterator over a copy-on-write set walks a snapshot, so listeners can be added or
     * removed while a posted callback loop is running; adding the same listener twice keeps one
     * entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<Battery.Listener> batteryListeners = new CopyOnWriteArraySet<Battery.Listener>();

    @NonNull
    private final CopyOnWriteArraySet<BatteryPercent.Listener> batteryPercentListeners = new CopyOnWriteArraySet<BatteryPercent.Listener>();
    
    /**
     * Null when built with the one-argument constructor, in which case sendReadBatteryData queues
     * nothing and returns false.
     */
    private final BTLEGattSM gattSm;
    
    /**
     * Single lock object for the latest readings and the three lazily computed product flags;
     * every access below synchronizes on it.
     */
    private static class CachedState {
        Battery.Data batteryData;
        BatteryPercent.Data batteryPercentData;
        Boolean stagesFlag; // initially null
        Boolean shimanoFlag; // initially null
        Boolean wallPoweredFlag; // initially null
    }
    
    @NonNull
    private final CachedState state = new CachedState();
    
    /**
     * Builds a helper with no characteristic types and no GATT state machine, so it can only react
     * to packets passed to processPacket.
     */
    public Batt_Helper(Observer observer) {
        this(observer, null, null, null,null);
    }

    public Batt_Helper(Observer observer, 
            BTLECharacteristic.Type battLev,
            BTLECharacteristic.Type battLevelState,
            BTLECharacteristic.Type battPowState,
            BTLEGattSM btleGatt) {
        super(observer);
        battLevelType = battLev;
        battLevelStateType = battLevelState;
        battPowerStateType = battPowState;
        gattSm = btleGatt;
    }
    
    @Override
    public void addListener(@NonNull Battery.Listener listener) {
        batteryListeners.add(listener);
    } 

    @Override
    public void addListener(BatteryPercent.Listener listener) {
        batteryPercentListeners.add(listener);
    }
    
    @Override
    protected void clearListeners() {
        batteryListeners.clear();
        batteryPercentListeners.clear();
    }
    
    /**
     * Returns null until the first BatteryLevelData is published.
     */
    @Override
    public Battery.Data getBatteryData() {
        synchronized (state) {
            return state.batteryData;
        }
    }
    
    @Override
    public BatteryPercent.Data getBatteryPercentData() {
        synchronized (state) {
            return state.batteryPercentData;
        }
    }
    
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
    }
    
    /**
     * The whole conversion runs under the state lock, so each reading is stored and its
     * notification queued in packet arrival order.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        
        // Wall-powered products never produce battery data; this needs
        // getObserver().getProductType() to be non-null, because isWallPowered() is called on it.
        if (isWallPowered())
            return;
    
        // Only the listed types go on; anything else returns before the lock is taken.
        if (!(packet.isType(Packet.Type.BatteryLevelPacket) || packet.isType(Packet.Type.PowerStatePacket)
                || packet.isType(Packet.Type.LevelStatePacket) || packet.isType(Packet.Type.BatteryStatePacket)
                || packet.isType(Packet.Type.BatteryPercentPacket)))
            return;
        
        synchronized (state) {         
            switch (packet.getType()) {
            case BatteryLevelPacket: {
                // For the isStagesPower() product this packet is ignored, and its level comes from
                // LevelStatePacket or BatteryPercentPacket instead, which use
                // levelFromStagesPercent.
                if ( ! isStagesPower()) {
                    BatteryLevelPacket batteryLevelPacket = (BatteryLevelPacket) packet;
                    int batteryPercent = batteryLevelPacket.getBatteryLevel();
                    BatteryLevel level = levelFromPercent(batteryPercent);

                    // A null level means the percentage was zero or negative; the converter logs
                    // it and no Battery update is sent.
                    if (level != null)
                        publishBatteryData(new BatteryLevelData(packet.getTime(), level));
                }
                break;
            }
            
            case LevelStatePacket: {
                LevelStatePacket levelStatePacket = (LevelStatePacket) packet;
                int batteryPercent = levelStatePacket.getBatteryLevel();
                
                BatteryLevel level;

                if (isStagesPower())
                    level = levelFromStagesPercent(batteryPercent);
                else
                    level = levelFromPercent(batteryPercent);

                if (level != null)
                    publishBatteryData(new BatteryLevelData(packet.getTime(), level));
                break;
            }
            
            case BatteryStatePacket: {
                BatteryStatePacket batteryStatePacket = (BatteryStatePacket) packet;
                int batteryCount = batteryStatePacket.getBatteryCount();
                // Multi-component packets skip percent conversion: the count and per-component
                // levels from the packet are published as they are.
                Map<SensorComponent, BatteryLevel> batteryLevels = batteryStatePacket.getBatteryLevels();
                
                publishBatteryData(new BatteryLevelData(packet.getTime(),batteryCount, batteryLevels));
                break;
            }

            case BatteryPercentPacket: {
                BatteryPercentPacket batteryPercentPacket = (BatteryPercentPacket) packet;
                int batteryPercent = batteryPercentPacket.getBatteryPercent();
                
                // The raw percentage is published even when it maps to no level, so a reading of 0
                // updates BatteryPercent data but leaves Battery data unchanged.
                publishBatteryPercentData(new BatteryPercentData(packet.getTime(), batteryPercent));
                
                BatteryLevel level;

                // The product type selects the thresholds: for example, 18 percent is GOOD under
                // levelFromStagesPercent but LOW under both levelFromShimanoPercent and
                // levelFromPercent.
                if (isStagesPower())
                    level = levelFromStagesPercent(batteryPercent);
                else if (isShimanoDi2())
                    level = levelFromShimanoPercent(batteryPercent);
                else
                    level = levelFromPercent(batteryPercent);

                if (level != null)
                    publishBatteryData(new BatteryLevelData(packet.getTime(), level));
                break;
            }
            
            default:
                break;
            }
        }
    }

    /**
     * Registers the Battery capability on every publish, then replaces the cached value and queues
     * the notification; processPacket already holds the state lock here, and the reentrant lock
     * allows taking it again.
     */
    private void publishBatteryData(Battery.Data batteryData) {
        registerCapability(Capability.CapabilityType.Battery);
        
        synchronized (state) {
            state.batteryData = batteryData;
            notifyBatteryData(state.batteryData);
        }
    }
    
    private void publishBatteryPercentData(BatteryPercent.Data batteryPercentData) {
        registerCapability(Capability.CapabilityType.BatteryPercent);
        
        synchronized (state) {
            state.batteryPercentData = batteryPercentData;
            notifyBatteryPercentData(state.batteryPercentData);
        }
    }
    
    @Override
    public void removeListener(@NonNull Battery.Listener listener) {
        batteryListeners.remove(listener);
    }
    

    @Override
    public void removeListener(BatteryPercent.Listener listener) {
        batteryPercentListeners.remove(listener);
    }
    
    /**
     * Returns true whenever a GATT state machine exists, even if all three types are null and
     * nothing is queued; replies to these reads are not handled in this method.
     */
    @Override
    public boolean sendReadBatteryData() {
        if (gattSm != null) {
            BTLECharacteristic.Type level = battLevelType;
            BTLECharacteristic.Type levelState = battLevelStateType;
            BTLECharacteristic.Type powerState = battPowerStateType;
            
            // For the isStagesPower() product only the level-state characteristic is read; the
            // level and power-state reads are skipped.
            if (isStagesPower())
                level = powerState = null;

            if (level != null)
                gattSm.queueRead(level);
            if (levelState != null)
                gattSm.queueRead(levelState);
            if (powerState != null)
                gattSm.queueRead(powerState);

            return true;
        }
        return false;
    }
    
    /**
     * Computed once from the observer's product type and then cached, so a later change of product
     * type is not seen by this helper.
     */
    private boolean isStagesPower() {
        synchronized (state) {
            if (state.stagesFlag ==null)
                state.stagesFlag = getObserver().getProductType() == ProductType.STAGES_POWER;
            return state.stagesFlag;
        }
    }
    
    private boolean isShimanoDi2() {
        synchronized (state) {
            if (state.shimanoFlag ==null) {
                state.shimanoFlag = getObserver().getProductType() == ProductType.SHIMANO_DI2;
            }
            return state.shimanoFlag;
        }
    }
    
    /**
     * Same lazy caching as isStagesPower(); this throws a NullPointerException if the observer has
     * no product type yet.
     */
    private boolean isWallPowered() {
        synchronized (state) {
            if (state.wallPoweredFlag == null) {
                ProductType productType = getObserver().getProductType();
                state.wallPoweredFlag = productType.isWallPowered();
            }
            return state.wallPoweredFlag;
        }
    }
    
    /**
     * Nothing is posted when no one is listening; once posted, the listener set is read when the
     * runnable runs on the handler, so a listener added after the post still gets this reading.
     */
    private void notifyBatteryData(final Battery.Data data) {
        logger.v("notifyBatteryLevelData", data);
        
        if (!batteryListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<Battery.Listener> iterator = batteryListeners.iterator();iterator.hasNext();) {
                        Battery.Listener listener = iterator.next();
                        listener.onBatteryData(data);
                    }
                }
            });
        }
    }
    
    private void notifyBatteryPercentData(final BatteryPercent.Data data) {
        logger.v("notifyBatteryPercentData", data);
        
        if (!batteryPercentListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<BatteryPercent.Listener> iterator = batteryPercentListeners.iterator();iterator.hasNext();) {
                        BatteryPercent.Listener listener = iterator.next();
                        listener.onBatteryPercentData(data);
                    }
                }
            });
        }
    }
    
    /**
     * Generic thresholds: 51 and up is GOOD, 11 to 50 is LOW and 1 to 10 is CRITICAL. There is no
     * upper bound, so 150 is GOOD, and 0 or below returns null after logging.
     */
    private static BatteryLevel levelFromPercent(int batteryPercent) {
        BatteryLevel level;
        if (batteryPercent >= 51)
            level = BatteryLevel.GOOD;
        else if (batteryPercent >= 11)
            level = BatteryLevel.LOW;
        else if (batteryPercent >= 1)
            level = BatteryLevel.CRITICAL;
        else {
            logger.e("convertBatteryPercentToLevel invalid percent", batteryPercent);
            level = null;
        }
        return level;
    }
    
    /**
     * Strict comparisons: 16 and up is GOOD, 6 to 15 is LOW, 1 to 5 is CRITICAL and 0 or below is
     * null.
     */
    private static BatteryLevel levelFromStagesPercent(int batteryPercent) {
        BatteryLevel level;
        if (batteryPercent > 15)
            level = BatteryLevel.GOOD;
        else if (batteryPercent > 5)
            level = BatteryLevel.LOW;
        else if (batteryPercent > 0)
            level = BatteryLevel.CRITICAL;
        else {
            logger.e("convertBatteryPercentToLevelStages invalid percent", batteryPercent);
            level = null;
        }
        return level;
    }
    
    /**
     * 20 and up is GOOD, 6 to 19 is LOW, 1 to 5 is CRITICAL and 0 or below is null.
     */
    private static BatteryLevel levelFromShimanoPercent(int batteryPercent) {
        BatteryLevel level;
        if (batteryPercent >= 20)
            level = BatteryLevel.GOOD;
        else if (batteryPercent > 5)
            level = BatteryLevel.LOW;
        else if (batteryPercent > 0)
            level = BatteryLevel.CRITICAL;
        else {
            logger.e("convertBatteryPercentToLevelShimano invalid percent", batteryPercent);
            level = null;
        }
        return level;
    }
    
    /**
     * Immutable reading of the raw percentage with its packet time.
     */
    private static class BatteryPercentData extends CapabilityData implements BatteryPercent.Data {
        
        private final int percent;
    
        public BatteryPercentData(@NonNull TimeInstant time, int percent) {
            super(time);
            this.percent = percent;
        }
        
        @Override
        public int getBatteryPercent() {
            return percent;
        }
        
        @Override
        public String toString() {
            return "BatteryPercentData [" + percent + "]";
        }
    }
    
    /**
     * Immutable Battery reading: a component count and an unmodifiable map from each component to
     * its level.
     */
    private static class BatteryLevelData extends CapabilityData implements Battery.Data {
        
        private final int count;
        
        @NonNull
        private final Map<SensorComponent, BatteryLevel> levels;
        
        /**
         * Single-level form: the count is 1 and the level is stored under SINGLE_COMPONENT_SYSTEM,
         * which getBatteryLevel() reads.
         */
        public BatteryLevelData(@NonNull TimeInstant time, @NonNull BatteryLevel level) {
            super(time);

            count = 1;
            Map<SensorComponent, BatteryLevel> map = new HashMap<SensorComponent, BatteryLevel>();
            map.put(SensorComponent.SINGLE_COMPONENT_SYSTEM, level);
            this.levels = Collections.unmodifiableMap(map);
        }
    
        public BatteryLevelData(@NonNull TimeInstant time, int batteryCount,
                @NonNull Map<SensorComponent, BatteryLevel> batteryLevels) {
            super(time);
            this.count = batteryCount;
            // The packet's map is copied before wrapping, so later changes to it do not reach this
            // reading; the count is taken from the packet as given, not from the map size.
            this.levels = Collections.unmodifiableMap(new HashMap<SensorComponent, BatteryLevel>(batteryLevels));
        }
        
        @Override
        public int getBatteryCount() {
            return count;
        }
    
        @Override
        @NonNull
        public Map<SensorComponent, BatteryLevel> getBatteryLevels() {
            return levels;
        }
        
        @Override
        @NonNull
        public Set<SensorComponent> getSensorComponents() {
            // This is the key set of an unmodifiable map, so it cannot be changed through this
            // view.
            return levels.keySet();
        }
        
        /**
         * Falls back to UNKNOWN when there is no SINGLE_COMPONENT_SYSTEM entry, for example with
         * data from a BatteryStatePacket whose map lacks that key.
         */
        @Override
        @NonNull
        public BatteryLevel getBatteryLevel() {
            BatteryLevel level = getBatteryLevel(SensorComponent.SINGLE_COMPONENT_SYSTEM);
            return level == null ? BatteryLevel.UNKNOWN : level;
        }
        
        @Override
        @Nullable
        public BatteryLevel getBatteryLevel(@NonNull SensorComponent sensorComponent) {
            return levels.get(sensorComponent);
        }
        
        /**
         * Walks every entry and takes a level whenever the current pick's isLowerLevel returns
         * true for it; the first entry always starts the pick, and an empty map returns UNKNOWN.
         */
        @Override
        @NonNull
        public BatteryLevel getLowestBatteryLevel() {
            BatteryLevel lowest = null;
            for (Map.Entry<SensorComponent, BatteryLevel> entry : getBatteryLevels().entrySet()) {
                BatteryLevel level = entry.getValue();
                assert level != null;
                if ((lowest == null) || lowest.isLowerLevel(level))
                    lowest = level;
            }
            return lowest == null ? BatteryLevel.UNKNOWN : lowest;
        }
        
        @Override
        public String toString() {
            return "BatteryData [" + levels + "]";
        }
        
    }
    
}
