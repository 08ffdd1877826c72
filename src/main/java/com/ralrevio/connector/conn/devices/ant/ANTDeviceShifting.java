/*
 * Reads an ANT+ shifting sensor through a custom profile connection and turns shift system status
 * pages into GearSelectionPacket objects for the front and rear gears. The pcc delivers pages to
 * the parent callback, which builds one gear status per side and drops a side whose gear is
 * unknown. A packet is produced only when at least one side is known. Access is reported as
 * successful on the main thread right after the pcc starts.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShifting;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingShiftSystemStatusDataPage;

public class ANTDeviceShifting extends ANTDeviceCustom {

    /**
     * Tagged with the device number, so log lines from several sensors can be told apart.
     */
    @NonNull
    private final Logger logger;

    @NonNull
    private final GearSelectionHelper gearSelectionHelper;

    @NonNull
    private final ANTCustomPccShifting pcc;

    /**
     * Receives every data page from the pcc and turns status pages into packets.
     */
    @NonNull
    private final ANTCustomPccShifting.Parent parent = new ANTCustomPccShifting.Parent() {

        @Override
        public void onNewDataPage(@NonNull ANTPlusShiftingDataPage page) {
            logger.v("onNewDataPage", page);

            // Only SHIFT_SYSTEM_STATUS pages produce data; UNKNOWN pages are logged as errors and
            // all other types are ignored.
            switch (page.getPageType()) {
                case SHIFT_SYSTEM_STATUS:
                    // Current Gear
                    // Total Number of Gears
                    handleShiftSystemStatusPage((ANTPlusShiftingShiftSystemStatusDataPage) page);
                    break;

                case UNKNOWN:
                    logger.e("onNewDataPage unexpected page", page);
                    break;

                default:
                    // Do nothing

            }
        }

        // Example: a page with front current gear -1 and rear gear 5 of 11 yields a packet with a
        // null front status and a rear status of 5 of 11. When both sides come back null, no
        // packet is sent and only a warning is logged.
        private void handleShiftSystemStatusPage(@NonNull ANTPlusShiftingShiftSystemStatusDataPage page) {
            logger.v("onShiftSystemStatusPage", page);

            final GearSelection.GearStatus frontStatus = createGearStatus(page, GearSelection.GearType.FRONT);
            final GearSelection.GearStatus rearStatus = createGearStatus(page, GearSelection.GearType.REAR);

            if (frontStatus == null && rearStatus == null) {
                logger.w("onShiftSystemStatusPage no front nor rear GearStatus");
            } else {
                GearSelectionPacket gearSelectionPacket = new GearSelectionPacket(frontStatus, rearStatus);
                processPacket(gearSelectionPacket);
            }
        }

        // Returns null when the page reports the current gear as -1 or the total as 0; otherwise
        // the page values are passed through as they are.
        @Nullable
        private GearSelection.GearStatus createGearStatus(@NonNull ANTPlusShiftingShiftSystemStatusDataPage page,
                                                          @NonNull GearSelection.GearType gearType) {

            final int totalGears = page.getTotalNumberOfGears(gearType);
            final int currentGear = page.getCurrentGear(gearType);

            if (currentGear == -1 || totalGears == 0) {
                logger.i("createGearStatus current gear unknown/error");
                return null;
            }

            return new GearSelection.GearStatus(gearType, currentGear, totalGears);
        }
    };

    /**
     * The gear helper uses the base class helper observer, and the pcc receives the parent
     * callback field, which has already been set by field initialization.
     */
    protected ANTDeviceShifting(@NonNull Context context,
                                @NonNull ANTSensorConnectionParams cp,
                                @NonNull BaseDevice.Observer observer) {
        super(context, cp, observer);
        this.logger = new Logger("ANTDeviceShifting:" + cp.getDeviceNumber());
        this.gearSelectionHelper = new GearSelectionHelper(getHelperObserver());
        this.pcc = new ANTCustomPccShifting(context, cp, mDeviceStateChangeReceiver, parent);
    }

    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

    @Override
    public void init() {
        // The base setup runs before the gear helper is registered.
        super.init();

        registerHelper(gearSelectionHelper);
    }

    /**
     * Unlike the muscle oxygen device, this device has no command channel to connect, so only the
     * pcc is started before success is posted. The device state is read when the posted task runs,
     * not when access is requested.
     */
    @Override
    protected void requestAccess(@NonNull Context context) {
        logger.i("requestAccess");
        pcc.start();

        // Report access success asynchronously on the main thread
        final Handler handler = Handler.main("");
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceState deviceState = pcc.getCurrentDeviceState();
                onRequestAccessResult(pcc, RequestAccessResult.SUCCESS, deviceState);
            }
        });
    }
}
