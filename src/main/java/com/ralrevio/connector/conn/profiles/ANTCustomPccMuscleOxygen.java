/*
 * Muscle oxygen profile built on ANTCustomPcc, using the CHANNEL_CONFIG_MOXY channel
 * configuration. Device-type-specific payloads are parsed by the muscle oxygen page factory and
 * passed to the Parent. Acknowledged-send results and can-send notices also go to the Parent.
 * Every Parent call is posted through mHandler, so none runs inside the base class's channel
 * callbacks.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;

public class ANTCustomPccMuscleOxygen extends ANTCustomPcc {

    @NonNull
    private static final Logger logger = new Logger("ANTCustomPccMuscleOxygen");

    @Override
    @NonNull
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Receives parsed pages and acknowledged-send outcomes, always from Runnables posted on
     * mHandler.
     */
    public interface Parent {

        void onNewDataPage(@NonNull final ANTPlusMuscleOxygenDataPage dataPage);

        void onAcknowledgedDataRequestResult(@NonNull CommandRequestResult commandRequestResult);

        void onCanSendAcknowledgedData();

    }

    @NonNull
    private final Parent parent;

    public ANTCustomPccMuscleOxygen(@NonNull final Context context,
                                    @NonNull final ANTSensorConnectionParams savedParams,
                                    @NonNull final IDeviceStateChangeReceiver deviceStateChangeReceiver,
                                    @NonNull Parent parent) {
        super(context, savedParams, deviceStateChangeReceiver, ANTChannelCfg.CHANNEL_CONFIG_MOXY);
        this.parent = parent;
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Muscle Oxygen";
    }

    @Override
    protected void processDeviceTypeSpecificPage(@NonNull final ANTDataPage dataPage) {
        // The factory returns null for a payload it cannot parse; such pages are dropped without
        // logging.
        final ANTPlusMuscleOxygenDataPage muscleOxygenPage = ANTPlusMuscleOxygenDataPage.Factory.create(dataPage.getDataMessagePayload());

        if (muscleOxygenPage != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    parent.onNewDataPage(muscleOxygenPage);
                }
            });
        }
    }

    @Override
    protected void onAcknowledgedDataRequestResult(@NonNull final CommandRequestResult commandRequestResult) {
        logger.v("onAcknowledgedDataRequestResult", commandRequestResult);

        // The hook is re-posted so the Parent sees the result on mHandler; releaseAccess cancels
        // it if it has not yet run.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                parent.onAcknowledgedDataRequestResult(commandRequestResult);
            }
        });
    }

    @Override
    protected void onCanSendAcknowledgedData() {
        logger.v("onCanSendAcknowledgedData");

        // Posted like the result hook, so a can-send notice queued after a result reaches the
        // Parent in that order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                parent.onCanSendAcknowledgedData();
            }
        });
    }

}
