package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Static helpers that broadcast ANT active-state override requests. Each request carries the
 * caller's package name and a request ID.
 */
public class AntStateNotifierControl
{
    /**
     * While true, every request is logged at verbose level.
     */
    private final static boolean DEBUG = true;
    private final static String TAG = AntStateNotifierControl.class.getSimpleName();

    /**
     * Broadcasts return no reply, so the caller never learns whether any receiver acted on the
     * request.
     */
    private static Intent createOverrideIntent(Context context,
                                               String action,
                                               int requestId)
    {
        // create intent with action
        Intent intent = new Intent(action);

        // include calling package name and request ID
        intent.putExtra("OVERRIDE_SOURCE_PACKAGE",
                context.getPackageName());
        // A single request can only be cancelled by passing the same ID to
        // cancelOverrideStateActive.
        intent.putExtra("OVERRIDE_REQUEST_ID",
                requestId);

        return intent;
    }

    /**
     * Broadcasts a request to enable the override of the ANT active state
     *
     * @param context The {@link Context} to be used
     * @param requestId User defined request ID
     */
    public static void overrideStateActive(Context context, int requestId)
    {
        // create base intent ready to fill
        Intent intent = null;

        if(DEBUG) Log.v(TAG, "ANT override state active Enable requested.");

        // get the base intent
        intent = createOverrideIntent(context,
                "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_ENABLE",
                requestId);

        // send the intent
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a request to cancel the override of the ANT active state for the given request ID
     *
     * @param context The {@link Context} to be used
     * @param requestId User defined request ID
     */
    public static void cancelOverrideStateActive(Context context,
                                             int requestId)
    {
        // create base intent ready to fill
        Intent intent = null;

        if(DEBUG) Log.v(TAG, "ANT override state active Cancel requested.");

        // get the base intent
        intent = createOverrideIntent(context,
                "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_CANCEL",
                requestId);

        // send the intent
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a request to cancel all overrides of the ANT active state
     *
     * @param context The {@link Context} to be used
     */
    public static void cancelAllOverrideStateActive(Context context)
    {
        // create base intent ready to fill
        Intent intent = null;

        // The cancel-all broadcast is built with request ID 0.
        if(DEBUG) Log.v(TAG, "ANT override state active Cancel All requested.");

        // get the base intent
        intent = createOverrideIntent(context,
                "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_CANCEL_ALL",
                0);	// request ID not required

        // send the intent
        context.sendBroadcast(intent);
    }
}
