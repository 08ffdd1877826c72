/*
 * Turns data pages from a Shimano Di2 shifting system into battery, gear and button events for the
 * rest of the connector. The custom PCC built in the constructor delivers each page to the
 * anonymous parent, which sends it to a handler by page type. Bike status pages store the largest
 * front and rear gear counts in fields. Battery pages read those stored counts to build gear
 * packets, so a battery page that arrives before any valid bike status page reports -1 gears.
 * Switch pages become button events, with the last sequence number kept for each switch.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.ButtonInput.ButtonAction;
import com.ralrevio.connector.capabilities.ButtonInput.ButtonPosition;
import com.ralrevio.connector.capabilities.GearSelection.GearStatus;
import com.ralrevio.connector.capabilities.GearSelection.GearType;
import com.ralrevio.connector.conn.characteristics.ButtonInputHelper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShimanoDi2;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.shimano.ShiftingFeatureStatus;
import com.ralrevio.connector.pages.shimano.ShimanoBatteryLevelAndNumberOfSpeedsPage;
import com.ralrevio.connector.pages.shimano.ShimanoBikeStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoRemoteSwitch;
import com.ralrevio.connector.pages.shimano.ShimanoSwitchStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoSwitchStatusPage.SwitchCommand;
import com.ralrevio.connector.pages.shimano.ShimanoSwitchStatusPage.SwitchStatus;

import java.util.EnumMap;
import java.util.Map;

public class ANTDeviceShimanoDi2 extends ANTDeviceCustom {
    
    /**
     * -1 until a bike status page reports the front shifting feature as VALID; createGearStatus
     * passes this value through as the total gear count.
     */
    private int maxFrontSpeeds = -1;
    private int maxRearSpeeds = -1;
    
    @NonNull
    private final ANTCustomPccShimanoDi2.Parent parent = new ANTCustomPccShimanoDi2.Parent() {
        
        // Last sequence number stored for each remote switch; a missing key means that switch has
        // not appeared in a switch status page since this object was built.
        private final Map<ShimanoRemoteSwitch, Integer> lastSequenceNumbers = new EnumMap<ShimanoRemoteSwitch, Integer>(ShimanoRemoteSwitch.class);
        
        @Override
        public void onNewDataPage(@NonNull ShimanoDataPage page) {
            logger.v("onNewDataPage", page);
            
            // Page types this device does not handle are logged as errors and then dropped.
            switch (page.getPageType()) {
            case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                handleBatteryLevelPage((ShimanoBatteryLevelAndNumberOfSpeedsPage) page);
                break;
            case BIKE_STATUS:
                handleBikeStatusPage((ShimanoBikeStatusPage) page);
                break;
            case SWITCH_STATUS:
                handleSwitchStatusPage((ShimanoSwitchStatusPage) page);
                break;
            case ANT_SLAVE_STATUS:
            case GEAR_SHIFTING_ADJUSTMENT:
            case SUSPENSION_STATUS:
            case UNKNOWN:
                logger.e("onNewDataPage unexpected page", page);
                break;
            }
        }

        private void handleBatteryLevelPage(@NonNull ShimanoBatteryLevelAndNumberOfSpeedsPage page) {
            logger.v("onShimanoBatteryLevelAndNumberOfSpeedsPage", page);
            final int batteryLevelPercent = page.getBatteryLevelPercent();
            // An out-of-range percent only skips the battery packet; the gear part of the same
            // page is still handled below.
            if (batteryLevelPercent < 0 || batteryLevelPercent > 100) {
                logger.w("onShimanoBatteryLevelAndNumberOfSpeedsPage invalid batteryLevelPercent", batteryLevelPercent);
            } else {
                processPacket(new BatteryPercentPacket(batteryLevelPercent));
            }
            
            final GearStatus frontGearStatus = createGearStatus(page, GearType.FRONT);
            final GearStatus rearGearStatus = createGearStatus(page, GearType.REAR);
            
            // One gear packet is sent if either side has a valid index, and the invalid side is
            // passed as null.
            if (frontGearStatus == null && rearGearStatus == null) {
                logger.w("onShimanoBatteryLevelAndNumberOfSpeedsPage no front nor rear GearStatus");
            } else {
                processPacket(new GearSelectionPacket(frontGearStatus, rearGearStatus));
            }
        }
        
        private void handleBikeStatusPage(@NonNull ShimanoBikeStatusPage page) {
            logger.v("onShimanoBikeStatusPage", page);
            
            // Only VALID statuses overwrite the stored counts, so a count already stored stays in
            // place when a later page marks the feature as not valid.
            if (page.getFrontShiftingStatus() == ShiftingFeatureStatus.VALID) {
                maxFrontSpeeds = page.getMaxFrontSpeeds();
            }
            if (page.getRearShiftingStatus() == ShiftingFeatureStatus.VALID) {
                maxRearSpeeds = page.getMaxRearSpeeds();
            }
        }
        
        private void handleSwitchStatusPage(@NonNull ShimanoSwitchStatusPage page) {
            logger.v("onShimanoSwitchStatusPage", page);
            
            for (ShimanoRemoteSwitch srs : ShimanoRemoteSwitch.VALUES) {
                final SwitchStatus switchStatus = page.getSwitchStatus(srs);
                final int sequenceNumber = switchStatus.getSequenceNumber();
                // put stores the new number and returns the previous one in a single step, so the
                // stored value is always updated, even when no event fires.
                final Integer lastSequenceNumber = lastSequenceNumbers.put(srs, sequenceNumber);
                final SwitchCommand command = switchStatus.getCommand();
                
                // Ignore a first-seen release; only fire on new sequence numbers
                if (lastSequenceNumber != null || command != SwitchCommand.RELEASE) {
                    // Commands with no button mapping give a null action and produce no event.
                    final ButtonAction action = command.asButtonInputAction();
                    // Example: the first page shows a switch at sequence 5 with a press command,
                    // which fires because nothing was stored. The next page with 5 stores 5 again
                    // and fires nothing. A page with 6 fires again. Only numbers strictly greater
                    // than the stored one fire.
                    if (action != null && (lastSequenceNumber == null || sequenceNumber > lastSequenceNumber)) {
                        final ButtonPosition position = srs.asButtonInputPosition();
                        buttonInputHelper.processButtonEvent(position, action);
                    }
                }
            }
        }
    };
    
    @NonNull
    private final Logger logger;

    @NonNull
    private final ANTCustomPccShimanoDi2 pcc;
    
    /**
     * Built during field initialization with the base class observer, but it only takes part once
     * init registers it.
     */
    @NonNull
    private final ButtonInputHelper buttonInputHelper = new ButtonInputHelper(getHelperObserver());
    
    @NonNull
    private final GearSelectionHelper gearSelectionHelper = new GearSelectionHelper(getHelperObserver());
    
    protected ANTDeviceShimanoDi2(@NonNull Context context, @NonNull ANTSensorConnectionParams params, @NonNull BaseDevice.Observer observer) {
        super(context, params, observer);
        // The parent field initializer has already run at this point, so the PCC gets a callback
        // object that is not null.
        pcc = new ANTCustomPccShimanoDi2(context, params, mDeviceStateChangeReceiver, parent);
        // The device number in the tag tells apart the logs of several Di2 units.
        logger = new Logger("ANTDeviceShimanoDi2:" + params.getDeviceNumber());
    }
    
    @Override
    protected @NonNull Logger L() {
        return logger;
    }
    
    @Override
    public void init() {
        // The base init runs first, then the helpers are registered. Only the button helper is
        // asked to register its capabilities here.
        super.init();
        registerHelper(buttonInputHelper);
        buttonInputHelper.registerCapabilities();
        registerHelper(gearSelectionHelper);
    }
    
    @Override
    protected void requestAccess(@NonNull final Context context) {
        logger.i("requestAccess");
        
        pcc.start();
        
        // Access is reported as granted right away
        
        Handler.main("").post(new Runnable() {
            @Override
            public void run() {
                DeviceState deviceState = pcc.getCurrentDeviceState();
                onRequestAccessResult(pcc, RequestAccessResult.SUCCESS, deviceState);
            }
        });
    }
    
    @Nullable
    private GearStatus createGearStatus(@NonNull ShimanoBatteryLevelAndNumberOfSpeedsPage page, @NonNull GearType gearType) {
        final int currentGear = page.getGearIndex(gearType);
        // A negative index means this side has no valid gear; returning null lets the caller leave
        // that side out of the packet.
        if (currentGear < 0) {
            logger.e("createGearStatus invalid current gear");
            return null;
        }
        
        // This can still be -1 when no valid bike status page has been seen for this side.
        final int totalGears = getMaxSpeeds(gearType);
        
        return new GearStatus(gearType, currentGear, totalGears);
    }
    
    private int getMaxSpeeds(@NonNull GearType gearType) {
        switch (gearType) {
        case FRONT:
            return maxFrontSpeeds;
        case REAR:
            return maxRearSpeeds;
        default:
            // FRONT and REAR are the only handled cases; any other type asserts with its name and
            // returns the same -1 as an unknown count.
            Logger.assert_(gearType.name());
            return -1;
        }
    }
}
