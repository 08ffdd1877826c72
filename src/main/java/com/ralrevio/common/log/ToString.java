/*
 * Static helpers that turn Android codes and loose values into short readable strings for log
 * messages. The methods are independent of one another and keep no state. Several fall back to a
 * form that includes the raw value, so unexpected inputs stay visible in logs. fromStrOrId also
 * reports a bad argument type through Logger.assert_.
 */
package com.ralrevio.common.log;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;

public class ToString {

    @NonNull
    public static String activityResultCode(int resultCode) {
        // Only the two framework constants get names; any other code, such as 1, prints as
        // "RESULT_1".
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";

            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";

            default:
                return "RESULT_" + resultCode;
        }
    }

    @NonNull
    public static String fromStrOrId(@NonNull Context context, @NonNull Object o) {
        // A String is returned as is and an Integer is treated as a string resource ID, where 0
        // means no resource and gives "".
        if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Integer) {
            final Integer id = (Integer) o;
            return id == 0 ? "" : context.getString(id);
        } else {
            // Any other type is reported through assert_, which throws AssertionError when
            // throwOnAssert is on; otherwise "er" is returned.
            Logger.assert_("fromStrOrId invalid type " + o + " " + o.getClass().getSimpleName());
            return "er";
        }
    }

    @NonNull
    public static String obj(@Nullable Object o) {
        // Object arrays print their elements; primitive arrays such as int[] are not Object[], so
        // they fall through to toString.
        if (o instanceof Object[]) {
            return Arrays.toString((Object[]) o);
        } else if (o != null) {
            return o.toString();
        } else {
            return "null";
        }
    }

    public static String collection(@Nullable Collection<?> collection) {
        if (collection == null) {
            return "null";
        } else {
            final StringBuilder sb = new StringBuilder();
            sb.append('[');

            for (Object o : collection) {
                // Each element is followed by a space, so [a, b] gives "[a b ]" and an empty
                // collection gives "[]".
                sb.append(o).append(" ");
            }
            sb.append(']');
            return sb.toString();
        }
    }

    public static String ok(boolean ok) {
        return ok ? "OK" : "FAILED";
    }

    public static String trimMemoryLevel(int level) {
        // Levels not listed, including any added later by the platform, print as "UNKNOWN_"
        // followed by the number.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "RUNNING_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "UI_HIDDEN";
            default:
                return "UNKNOWN_" + level;
        }
    }

}
