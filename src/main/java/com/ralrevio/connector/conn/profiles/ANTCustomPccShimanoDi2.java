/*
 * Keeps a set of bike data types that the Di2 device is asked to report, and sends that set back
 * to the device as a slave status broadcast after each page it receives. The constructor fills the
 * set with all thirteen types. Each parsed page drops the types it answers from the set and
 * schedules a delayed requester on mHandler that puts them back once they go stale. The handler
 * callbacks and page processing both change the set, always under a lock on requests. After the
 * update, a posted task encodes the set, sets it as the broadcast and hands the page to Parent.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage.Type;
import com.ralrevio.connector.pages.shimano.ShimanoDataPageFactory;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.BATTERY_INDICATOR;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_CURRENT;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_MAX;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_MIN;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.FRONT_SPEEDS_CURRENT;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.FRONT_SPEEDS_MAX;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_CURRENT;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_MAX;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_MIN;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.REAR_SPEEDS_CURRENT;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.REAR_SPEEDS_MAX;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.SUSPENSION_POSITION;
import static com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType.SYSTEM_STATUS;

/**
 * <p>
 * <b>Shimano Di2 device specific.</b>
 */
public class ANTCustomPccShimanoDi2 extends ANTCustomPcc {

    private final static Logger log = new Logger("ANTCustomPccShimanoDi2");

    /**
     * How long after a matching page arrives before the related types are asked for again: 10
     * minutes is 600000 ms, while current speeds are asked for again after only 5000 ms.
     */
    public static final long BATTERY_LEVEL_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(10);
    public static final long SYSTEM_STATUS_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);
    public static final long CURRENT_SPEEDS_STALE_TIME_MS = TimeUnit.SECONDS.toMillis(5);
    public static final long SPEEDS_MAX_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);
    public static final long GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);
    public static final long SUSPENSION_POSITION_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    @NonNull
    private final Parent parent;

    /**
     * The pending requests. This object is the lock that every requester below, the page switch
     * and the posted broadcast task synchronize on.
     */
    @NonNull
    private final BikeDataRequests requests = new BikeDataRequests();

    /**
     * Re-adds BATTERY_INDICATOR once a battery reading has gone stale. It only changes the set;
     * the set is encoded into a broadcast only when the next page is processed.
     */
    @NonNull
    private final Runnable batteryLevelRequester = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting BatteryLevelData");
            synchronized (requests) {
                requests.dataTypes.add(BATTERY_INDICATOR);
            }
        }
    };

    @NonNull
    private final Runnable speedsCurrentRequester = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting SpeedsCurrentData");
            synchronized (requests) {
                requests.dataTypes.add(FRONT_SPEEDS_CURRENT);
                requests.dataTypes.add(REAR_SPEEDS_CURRENT);
            }
        }
    };

    @NonNull
    private final Runnable speedsMaxRequester = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting SpeedsMaxData");
            synchronized (requests) {
                requests.dataTypes.add(FRONT_SPEEDS_MAX);
                requests.dataTypes.add(REAR_SPEEDS_MAX);
            }
        }
    };

    @NonNull
    private final Runnable systemStatusRequester = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting SystemStatusData");
            synchronized (requests) {
                requests.dataTypes.add(BikeDataType.SYSTEM_STATUS);
            }
        }
    };

    /**
     * Gear adjustment arrives as one page, so current, min and max for both front and rear are
     * re-requested together.
     */
    @NonNull
    private final Runnable gearShiftingAdjustmentRequester = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting GearShiftingAdjustmentData");
            synchronized (requests) {
                requests.dataTypes.add(FRONT_ADJUSTMENT_CURRENT);
                requests.dataTypes.add(REAR_ADJUSTMENT_CURRENT);
                requests.dataTypes.add(FRONT_ADJUSTMENT_MIN);
                requests.dataTypes.add(REAR_ADJUSTMENT_MIN);
                requests.dataTypes.add(FRONT_ADJUSTMENT_MAX);
                requests.dataTypes.add(REAR_ADJUSTMENT_MAX);
            }
        }
    };

    @NonNull
    private final Runnable suspensionStatusRequester = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting SuspensionStatusData");
            synchronized (requests) {
                requests.dataTypes.add(SUSPENSION_POSITION);
            }
        }
    };

    public ANTCustomPccShimanoDi2(@NonNull Context context,
            @NonNull ANTSensorConnectionParams savedParams,
            @NonNull IDeviceStateChangeReceiver deviceStateChangeReceiver,
            @NonNull Parent parent) {
        super(context, savedParams, deviceStateChangeReceiver,
                ANTChannelCfg.CHANNEL_CONFIG_SHIM);
        this.parent = parent;

        // Start with every type requested so the first broadcast asks for all data; the order of
        // these adds doesn't matter to the EnumSet.
        requests.dataTypes.add(BATTERY_INDICATOR);
        requests.dataTypes.add(FRONT_ADJUSTMENT_CURRENT);
        requests.dataTypes.add(FRONT_ADJUSTMENT_MAX);
        requests.dataTypes.add(FRONT_ADJUSTMENT_MIN);
        requests.dataTypes.add(FRONT_SPEEDS_CURRENT);
        requests.dataTypes.add(FRONT_SPEEDS_MAX);
        requests.dataTypes.add(REAR_ADJUSTMENT_CURRENT);
        requests.dataTypes.add(REAR_ADJUSTMENT_MAX);
        requests.dataTypes.add(REAR_ADJUSTMENT_MIN);
        requests.dataTypes.add(REAR_SPEEDS_CURRENT);
        requests.dataTypes.add(REAR_SPEEDS_MAX);
        requests.dataTypes.add(SUSPENSION_POSITION);
        requests.dataTypes.add(SYSTEM_STATUS);
    }

    @Override // ANTCustomPcc
    protected String getPluginPrintableName() {
        return "Shimano Di2";
    }

    @Override // ANTCustomPcc
    protected void processDeviceTypeSpecificPage(@NonNull ANTDataPage dataPage) {

        // A payload the factory can't parse gives null here. It is logged and dropped, with no
        // change to requests, no broadcast and no Parent callback.
        final ShimanoDataPage shimanoPage = ShimanoDataPageFactory.create(dataPage.getDataMessagePayload());
        if (shimanoPage == null) {
            log.e("processDeviceTypeSpecificPage ShimanoDataPageFactory.create() FAILED");
            return;
        }

        Type pageType = shimanoPage.getPageType();
        log.v("processDeviceTypeSpecificPage", pageType, dataPage);

        // Each case removes the types the page answers and restarts that group's stale timer. Page
        // types without a case leave the set unchanged but are still broadcast and forwarded
        // below.
        synchronized (requests) {

            switch (pageType) {
                case BIKE_STATUS:
                    requests.dataTypes.remove(FRONT_SPEEDS_MAX);
                    requests.dataTypes.remove(REAR_SPEEDS_MAX);
                    // Cancelling before posting keeps at most one pending requester per group, so
                    // the timer runs from the latest page: BIKE_STATUS pages at t=0 and t=30 min
                    // re-request max speeds at t=90 min, not t=60.
                    mHandler.removeCallbacks(speedsMaxRequester);
                    mHandler.postDelayed(speedsMaxRequester, SPEEDS_MAX_STALE_TIME_MS);
                    break;
                case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                    requests.dataTypes.remove(FRONT_SPEEDS_CURRENT);
                    requests.dataTypes.remove(REAR_SPEEDS_CURRENT);
                    mHandler.removeCallbacks(speedsCurrentRequester);
                    mHandler.postDelayed(speedsCurrentRequester, CURRENT_SPEEDS_STALE_TIME_MS);

                    requests.dataTypes.remove(BATTERY_INDICATOR);
                    mHandler.removeCallbacks(batteryLevelRequester);
                    mHandler.postDelayed(batteryLevelRequester, BATTERY_LEVEL_STALE_TIME_MS);

                    // System status has no page case of its own; this battery and speeds page
                    // clears it too, and it is asked for again 1 minute later.
                    requests.dataTypes.remove(SYSTEM_STATUS);
                    mHandler.removeCallbacks(systemStatusRequester);
                    mHandler.postDelayed(systemStatusRequester, SYSTEM_STATUS_STALE_TIME_MS);
                    break;
                case GEAR_SHIFTING_ADJUSTMENT:
                    requests.dataTypes.remove(FRONT_ADJUSTMENT_CURRENT);
                    requests.dataTypes.remove(REAR_ADJUSTMENT_CURRENT);
                    requests.dataTypes.remove(FRONT_ADJUSTMENT_MIN);
                    requests.dataTypes.remove(REAR_ADJUSTMENT_MIN);
                    requests.dataTypes.remove(FRONT_ADJUSTMENT_MAX);
                    requests.dataTypes.remove(REAR_ADJUSTMENT_MAX);
                    mHandler.removeCallbacks(gearShiftingAdjustmentRequester);
                    mHandler.postDelayed(gearShiftingAdjustmentRequester, GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS);
                    break;
                case SUSPENSION_STATUS:
                    requests.dataTypes.remove(SUSPENSION_POSITION);
                    mHandler.removeCallbacks(suspensionStatusRequester);
                    mHandler.postDelayed(suspensionStatusRequester, SUSPENSION_POSITION_STALE_TIME_MS);
                    break;
            }
        }

        // Encoding and sending are posted to mHandler rather than done inline, so the payload
        // reflects the set as it is when the task runs, including any requester that ran in
        // between.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (requests) {
                    // Building the payload and forwarding the page share one lock hold, so Parent
                    // receives the page on mHandler's thread while requests is locked.
                    byte[] payload = ShimanoAntSlaveStatusPage.encodePayload(requests.dataTypes);
                    setBroadcast(payload);
                    parent.onNewDataPage(shimanoPage);
                }
            }
        });
    }

    @Override // ANTCustomPcc
    @NonNull
    protected Logger getLogger() {
        return log;
    }

    //
    //
    // Parent
    //
    //

    public interface Parent {

        /**
         * Receives each Shimano page the factory could parse, after the reply broadcast for it has
         * been set, on mHandler's thread.
         */
        void onNewDataPage(@NonNull ShimanoDataPage shimanoPage);

    }

    //
    //
    // BikeDataRequests
    //
    //

    private static class BikeDataRequests {

        /**
         * EnumSet.noneOf starts empty. Adding a type already requested leaves a single entry, and
         * removing an absent one does nothing, which the requesters and the switch rely on.
         */
        @NonNull
        final Set<BikeDataType> dataTypes = EnumSet.noneOf(BikeDataType.class);

        BikeDataRequests() {
        }
    }

}
