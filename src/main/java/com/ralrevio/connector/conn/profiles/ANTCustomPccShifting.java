/*
 * Shifting profile built on ANTCustomPcc, using the CHANNEL_CONFIG_SHIFTING channel configuration.
 * Device-type-specific payloads are parsed by ANTPlusShiftingDataPageFactory and posted through
 * mHandler to the Parent. The acknowledged-send hooks are not overridden, so their base no-ops
 * apply and the Parent only gets data pages.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPageFactory;

public class ANTCustomPccShifting extends ANTCustomPcc  {

    @NonNull
    private static final Logger logger = new Logger("ANTCustomPccShifting");

    @Override
    @NonNull
    protected Logger getLogger() {
        return logger;
    }

    public interface Parent {

        void onNewDataPage(@NonNull final ANTPlusShiftingDataPage dataPage);

    }

    @NonNull
    private final Parent parent;

    public ANTCustomPccShifting(@NonNull final Context context,
                                @NonNull final ANTSensorConnectionParams savedParams,
                                @NonNull final IDeviceStateChangeReceiver deviceStateChangeReceiver,
                                @NonNull Parent parent) {
        super(context, savedParams, deviceStateChangeReceiver, ANTChannelCfg.CHANNEL_CONFIG_SHIFTING);
        this.parent = parent;
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Shifting";
    }

    @Override
    protected void processDeviceTypeSpecificPage(@NonNull final ANTDataPage dataPage) {
        // A null result means the factory could not parse the payload; that page is logged as an
        // error and dropped.
        final ANTPlusShiftingDataPage shiftingPage = ANTPlusShiftingDataPageFactory.create(dataPage.getDataMessagePayload());

        if (shiftingPage == null) {
            logger.e("processDeviceTypeSpecificPage ANTPlusShiftingDataPageFactory.create() FAILED");
        } else {
            // Posted instead of called directly, so the Parent receives pages from mHandler, and
            // releaseAccess can discard pages that have not been delivered yet.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    parent.onNewDataPage(shiftingPage);
                }
            });
        }
    }

}
