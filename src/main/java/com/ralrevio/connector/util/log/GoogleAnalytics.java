/*
 * Reports connector events such as connections, device errors, firmware upgrades and calibration
 * results as analytics events through a pluggable sender. Each public method turns its arguments
 * into an action, a label and an optional numeric value and passes them to sendAction. sendAction
 * forwards them to the sender installed by setSender under the category "api". Until a sender is
 * set, or after it is set to null, events are dropped.
 */
package com.ralrevio.connector.util.log;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.conn.connections.params.ProductType;

public abstract class GoogleAnalytics {
    private static final Logger logger = new Logger("GoogleAnalytics");

    /**
     * Implemented by the host app to deliver events; this class only formats them.
     */
    public interface IGoogleAnalyticsSender {
        void sendEvent(@NonNull String category, @NonNull String action, @NonNull String label, @Nullable Long value);
    }

    /**
     * Read and written only through the synchronized getSender and setSender, so a sender set on
     * one thread is seen by others.
     */
    @Nullable
    private static IGoogleAnalyticsSender sender;

    public static void btConnected(@NonNull Context context, @NonNull ProductType productType) {
        String name = productType.name();
        assert (name != null);
        sendAction(context, "btConnected", name, null);
    }

    public static void deviceError(@NonNull Context context, @NonNull ProductType productType,
            @NonNull HardwareConnectorEnums.SensorConnectionError error) {
        // The label is the error name followed by the product type in parentheses.
        sendAction(context, "deviceError", error + " (" + productType + ")", null);
    }

    public static void discoveredDevice(@NonNull Context context, @NonNull ProductType productType) {
        String name = productType.name();
        assert (name != null);
        sendAction(context, "discoveredDevice", name, null);
    }

    public static void error(@NonNull Context context, @NonNull String clazzSimpleName, @NonNull String function,
            @NonNull Object... args) {
        // Builds "Class.function: arg1 arg2", so error(ctx, "Foo", "bar", 1, "x") yields "Foo.bar:
        // 1 x" once the trailing space is trimmed; with no args the message ends at the colon.
        StringBuilder sb = new StringBuilder();
        sb.append(clazzSimpleName).append(".");
        sb.append(function).append(": ");
        for (Object arg : args)
            sb.append(arg).append(" ");

        String message = sb.toString().trim();

        sendAction(context, "error", message, null);
        logger.e("error", clazzSimpleName, message);
    }

    public static void firmwareUpgradeResultCp(@NonNull Context context, @NonNull ProductType productType,
            @NonNull String result) {
        sendAction(context, "firmwareUpgradeResultCp", result + " (" + productType.name() + ")", null);
    }

    public static void firmwareUpgradeResultDfu(@NonNull Context context, @NonNull ProductType productType,
            @NonNull String result, int numDfuMisses, int dfuStackWaitCounter) {
        // Packs two counters into one value: misses times 10000 plus the wait counter, so 3 misses
        // and 42 waits give 30042. The sum is computed in int before boxing to Long.
        sendAction(context, "firmwareUpgradeResultDfu", result + " (" + productType.name() + ")", Long.valueOf(numDfuMisses * 10000 + dfuStackWaitCounter));
    }

    public static void firmwareUpgradeTime(@NonNull Context context, @NonNull ProductType productType,
            long upgradeTime) {
        String name = productType.name();
        assert (name != null);
        sendAction(context, "firmwareUpgradeTime", name, Long.valueOf(upgradeTime));
    }

    public static void rflktLoadResult(@NonNull Context context, @NonNull ProductType productType,
            Rflkt.LoadConfigResult loadConfigResult) {
        sendAction(context, "rflktLoadResult", loadConfigResult + " (" + productType.name() + ")", null);
    }

    public static void runCalibrationResult(@NonNull Context context, @NonNull RunCalibration.Result result) {
        String name = result.name();
        assert (name != null);
        sendAction(context, "runCalibrationResult", name, null);
    }

    public static void runCalibrationValue(@NonNull Context context, double calibC) {
        // The calibration factor is sent in hundredths, truncated toward zero by the cast, so
        // 1.237 is sent as 123.
        sendAction(context, "runCalibrationValue", "shiftMethod", (long) (calibC * 100));
    }

    public static synchronized void setSender(IGoogleAnalyticsSender sender) {
        GoogleAnalytics.sender = sender;
    }

    public static void spindownComplete(@NonNull Context context, @NonNull ProductType productType,
            long trainerSpindownTime) {
        String name = productType.name();
        assert (name != null);
        sendAction(context, "spindownComplete", name, Long.valueOf(trainerSpindownTime));
    }

    // PRIVATE

    @Nullable
    private static synchronized IGoogleAnalyticsSender getSender() {
        return sender;
    }

    private static void sendAction(@NonNull Context context, @NonNull String action, @NonNull String name,
            @Nullable Long value) {
        // The sender is read once into a local so a concurrent setSender cannot change it between
        // the null check and the call.
        IGoogleAnalyticsSender sender = getSender();

        if (sender != null) {
            logger.v("send action=", action, "name=", name, "value=", value);

            // Debug builds get "-dev" appended to the action, keeping their events apart from
            // release events under the same category.
            sender.sendEvent("api", action + (AppEnv.isDebug(context) ? "-dev" : ""), name, value);
        }
    }

}
