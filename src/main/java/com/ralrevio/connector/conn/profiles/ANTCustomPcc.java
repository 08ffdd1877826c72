/*
 * Adapts a custom ANT channel manager to the AntPlusCommonPcc interface. The constructor builds an
 * ANTChannelManagerDevice and gives it an inner Parent callback. Each incoming page is sorted by
 * page category. Common pages are decoded into battery, manufacturer and product events for the
 * subscribed receivers, and device-type-specific pages go to the subclass. Receiver fields are
 * shared across threads and guarded by locking on the holder. Acknowledged sends report back
 * through ackCallback, which maps the channel result to CommandRequestResult and calls an
 * overridable hook.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.Rssi;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelManagerDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeAnt;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.ANTPlusBatteryStatusPage;
import com.ralrevio.connector.pages.antplus.ANTPlusCommonPageType;
import com.ralrevio.connector.pages.antplus.ANTPlusDataPageCategory;
import com.ralrevio.connector.pages.antplus.ANTPlusManufacturersInformationPage;
import com.ralrevio.connector.pages.antplus.ANTPlusProductInformationPage;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class ANTCustomPcc extends AntPlusCommonPcc {

    /**
     * Groups the subscribed receivers so one lock covers them all; a null field means nobody is
     * subscribed to that event.
     */
    private class ReceiverHolder {

        IRssiReceiver rssiReceiver = null;

        IBatteryStatusReceiver batteryStatusReceiver = null;
        IManufacturerIdentificationReceiver manufacturerIdentificationReceiver = null;
        IProductInformationReceiver productInformationReceiver = null;

    }

    @NonNull
    private final Context context;

    @NonNull
    private final ANTChannelManagerDevice channelManager;
    @NonNull
    private final IDeviceStateChangeReceiver deviceStateChangeReceiver;

    @NonNull
    private final ReceiverHolder receivers = new ReceiverHolder();

    @NonNull
    protected final Handler mHandler = new Handler("ANTCustomPcc");

    public enum CommandRequestResult {

        SUCCESS,

        FAIL_NO_ACK,

        FAIL_BLOCKED,

        FAIL_EXISTING_ACK_PENDING,

        CANCELLED;

        @NonNull
        private static CommandRequestResult fromSendResult(@NonNull ANTChannelManagerDevice.SendAcknowledgedDataResult result) {
            switch (result) {

            case SUCCESS:
                return SUCCESS;

            case FAIL_NO_ACK:
                return FAIL_NO_ACK;

            // Not-connected is folded into FAIL_BLOCKED, so callers cannot tell a disconnected
            // channel from a blocked one.
            case FAIL_NOT_CONNECTED:
            case FAIL_BLOCKED:
                return FAIL_BLOCKED;

            case FAIL_EXISTING_ACK_PENDING:
                return FAIL_EXISTING_ACK_PENDING;

            case CANCELLED:
                return CANCELLED;

            // Any result value without a case is logged as an assertion and reported as CANCELLED,
            // so callers always get a non-null value.
            default:
                Logger.assert_(result.name());
                return CANCELLED;
            }
        }
    }

    /**
     * Default no-op hook, called from ackCallback with the mapped result of each
     * sendAcknowledgedData; subclasses override it to forward the result.
     */
    protected void onAcknowledgedDataRequestResult(@NonNull CommandRequestResult commandRequestResult) {}

    /**
     * Default no-op hook, called when the channel manager reports that acknowledged messages are
     * no longer blocked.
     */
    protected void onCanSendAcknowledgedData() {}

    @NonNull
    protected abstract Logger getLogger();

    public void start() {
        getLogger().i("start");
        // Only the channel is started here; receivers may be subscribed before or after this call,
        // because each event checks for a receiver when it arrives.
        channelManager.start();
    }

    public final ANTDeviceTypeAnt getAntPlusDeviceType() {
        return ANTDeviceTypeAnt.fromCode(getDeviceTypeCode());
    }

    @Override
    @NonNull
    public DeviceState getCurrentDeviceState() {
        return channelManager.getDeviceState();
    }

    public int getDeviceTypeCode() {
        // Taken from the saved connection parameters, not from anything the channel has received,
        // so it is known before any page arrives.
        return channelManager.getConnectionParams().getAntSensorType().getDeviceTypeCode();
    }

    @Override
    public void releaseAccess() {
        getLogger().v("releaseAccess");
        channelManager.stop();
        // Passing null removes all pending callbacks and messages, including RSSI and subclass
        // posts not yet run.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void sendAcknowledgedData(@NonNull ANTDataPage dataPage) {
        getLogger().v("sendAcknowledgedData", dataPage);
        // The outcome is not returned here; it arrives later through ackCallback and then
        // onAcknowledgedDataRequestResult.
        channelManager.sendAcknowledgedData(dataPage, ackCallback);
    }

    @Override
    public final void subscribeBatteryStatusEvent(IBatteryStatusReceiver batteryStatusReceiver) {
        synchronized (receivers) {
            // Replaces any earlier receiver; passing null stops delivery, because every dispatch
            // path checks for null under the same lock.
            receivers.batteryStatusReceiver = batteryStatusReceiver;
        }
    }

    @Override
    public final void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver manufacturerIdentificationReceiver) {
        synchronized (receivers) {
            receivers.manufacturerIdentificationReceiver = manufacturerIdentificationReceiver;
        }
    }

    @Override
    public final void subscribeProductInformationEvent(IProductInformationReceiver productInformationReceiver) {
        synchronized (receivers) {
            receivers.productInformationReceiver = productInformationReceiver;
        }
    }

    @Override
    public final boolean subscribeRssiEvent(IRssiReceiver rssiReceiver) {
        synchronized (receivers) {
            receivers.rssiReceiver = rssiReceiver;
            // Always reports success; only DBM readings ever reach the receiver.
            return true;
        }
    }

    @Override
    protected int getRequiredServiceVersionForBind() {
        // Data reaches this class through channelManager, not a bound plugin service, so these
        // overrides give no version and no intent.
        return 0;
    }

    @Override
    @Nullable
    protected Intent getServiceBindIntent() {
        return null;
    }

    /**
     * Plugin messages are ignored; every event reaches this class through channelManagerParent
     * instead.
     */
    @Override
    protected void handlePluginEvent(Message arg0) {
        // Do nothing
    }

    /**
     * Receives pages that onANTDataPage classed as device-type specific; the subclass decodes the
     * payload itself.
     */
    protected abstract void processDeviceTypeSpecificPage(@NonNull ANTDataPage dataPage);

    /**
     * Only BATTERY_STATUS, MANUFACTURERS_INFORMATION and PRODUCT_INFORMATION are decoded; other
     * common page types fall through the switch and are dropped.
     */
    private void processCommonPage(@NonNull ANTDataPage page) {
        final int pageNumber = page.getPageNumber();
        ANTPlusCommonPageType commonDataPage = ANTPlusCommonPageType.fromPageNumber(pageNumber);
        // Relies on the caller having already classed this page number as COMMON.
        assert commonDataPage != null;

        final byte[] payload = page.getDataMessagePayload();

        switch (commonDataPage) {
        case BATTERY_STATUS:
            // The page is decoded only when a receiver is subscribed. The lock is held while the
            // receiver runs, so a concurrent subscribe call waits until the callback returns.
            synchronized (receivers) {
                if (receivers.batteryStatusReceiver != null) {
                    ANTPlusBatteryStatusPage batteryStatusPage = new ANTPlusBatteryStatusPage(payload);

                    // The first argument is always 0 and the event flags are always empty, because
                    // no timestamp or flags come from the channel manager.
                    receivers.batteryStatusReceiver.onNewBatteryStatus(0,
                                                                       EnumSet.noneOf(EventFlag.class),
                                                                       batteryStatusPage.getCumulativeOperatingTimeSeconds(),
                                                                       BigDecimal.valueOf(batteryStatusPage.getBatteryVoltage()),
                                                                       batteryStatusPage.getBatteryStatus(),
                                                                       batteryStatusPage.getCumulativeOperatingTimeResolutionSeconds(),
                                                                       batteryStatusPage.getNumberOfBatteries(),
                                                                       batteryStatusPage.getIdentifier());
                }
            }
            break;

        case MANUFACTURERS_INFORMATION:
            synchronized (receivers) {
                if (receivers.manufacturerIdentificationReceiver != null) {
                    ANTPlusManufacturersInformationPage manufacturersPage =
                            new ANTPlusManufacturersInformationPage(payload);

                    receivers.manufacturerIdentificationReceiver.onNewManufacturerIdentification(0,
                                                                                                 EnumSet.noneOf(
                                                                                                         EventFlag.class),
                                                                                                 manufacturersPage.getHardwareRevision(),
                                                                                                 manufacturersPage.getManufacturerId(),
                                                                                                 manufacturersPage.getModelNumber());
                }
            }
            break;


        case PRODUCT_INFORMATION:
            synchronized (receivers) {
                if (receivers.productInformationReceiver != null) {
                    ANTPlusProductInformationPage productPage = new ANTPlusProductInformationPage(payload);

                    receivers.productInformationReceiver.onNewProductInformation(0,
                                                                                 EnumSet.noneOf(EventFlag.class),
                                                                                 productPage.getSoftwareRevisionMain(),
                                                                                 productPage.getSoftwareRevisionSupplemental(),
                                                                                 productPage.getSerialNumber());
                }
            }
            break;

        }
    }

    /**
     * Declared final, so subclasses cannot handle broadcast FIT pages; such pages are dropped.
     */
    protected final void processBroadcastFitPage(ANTDataPage dataPage) {
    }

    /**
     * Also final and empty, so manufacturer-specific pages are dropped for every subclass.
     */
    protected final void processManufacturerSpecificPage(ANTDataPage dataPage) {
    }

    protected void setBroadcast(@NonNull byte[] dataMessagePayload) {
        // Hands the payload straight to the channel manager, which owns what is broadcast on the
        // channel.
        channelManager.setBroadcast(dataMessagePayload);
    }

    @NonNull
    private final ANTChannelManagerDevice.Parent channelManagerParent = new ANTChannelManagerDevice.Parent() {

        @Override
        public void onAcknowledgedMessageBlocked(boolean onAckBlocked) {
            getLogger().v("onAckBlockChanged", onAckBlocked);

            // Only the change to unblocked notifies the subclass; becoming blocked is just logged.
            if (!onAckBlocked) {
                onCanSendAcknowledgedData();
            }
        }

        @Override
        @NonNull
        public Context getContext() {
            return ANTCustomPcc.this.context;
        }

        @Override
        public void onBurstDataReceived(@NonNull byte[] burstPayload) {

        }

        @Override
        public void onANTDataPage(@NonNull ANTDataPage dataPage) {

            final ANTPlusDataPageCategory category = ANTPlusDataPageCategory.fromPageNumber(dataPage.getPageNumber());

            getLogger().v("onDataReceived", dataPage, category);

            // Routes the page by the category derived from its page number; an unhandled category
            // is ignored.
            switch (category) {
            case BROADCAST_FIT:
                processBroadcastFitPage(dataPage);
                break;
            case MANUFACTURER_SPECIFIC:
                processManufacturerSpecificPage(dataPage);
                break;
            case COMMON:
                processCommonPage(dataPage);
                break;
            case DEVICE_TYPE_SPECIFIC:
                processDeviceTypeSpecificPage(dataPage);
                break;
            default:
                break;
            }
        }

        @Override
        public void onDeviceStateChanged(@NonNull DeviceState newState) {
            // State changes are passed on directly, without going through mHandler.
            deviceStateChangeReceiver.onDeviceStateChange(newState);
        }

        @Override
        public void onRssiUpdate(@NonNull Rssi rssi) {
            // Readings in any other measurement type are dropped. The value is copied into a final
            // local so the posted Runnable can use it.
            if (rssi.getMeasurementType() == Rssi.RssiMeasurementType.DBM) {
                final int rssiValue = rssi.getRssiValue();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The receiver is read when the Runnable runs, not when it is posted, so a
                        // receiver cleared in between is not called.
                        synchronized (receivers) {
                            if (receivers.rssiReceiver != null) {
                                receivers.rssiReceiver.onRssiData(0, EnumSet.noneOf(EventFlag.class), rssiValue);
                            }
                        }
                    }
                });
            }
        }
    };

    @NonNull
    private ANTChannelManagerDevice.IAckCallback ackCallback = new ANTChannelManagerDevice.IAckCallback() {
        @Override
        public void onAcknowledgedDataResultReceived(@NonNull ANTChannelManagerDevice.SendAcknowledgedDataResult result) {
            getLogger().v("onAcknowledgedDataResultReceived", result);
            CommandRequestResult requestResult = CommandRequestResult.fromSendResult(result);
            onAcknowledgedDataRequestResult(requestResult);
        }
    };

    public ANTCustomPcc(@NonNull Context context,
                        @NonNull ANTSensorConnectionParams connectionParams,
                        @NonNull IDeviceStateChangeReceiver deviceStateChangeReceiver,
                        @NonNull ANTChannelCfg channelConfig) {
        this.context = context;
        this.deviceStateChangeReceiver = deviceStateChangeReceiver;
        // The channel manager is created here and owns the channel from now on; start() must be
        // called before any data flows.
        this.channelManager = new ANTChannelManagerDevice(channelConfig, connectionParams, channelManagerParent);
    }

}
