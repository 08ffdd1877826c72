package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Helper class to navigate to the app store and
 * show the desired package.
 */
public class StoreDownloader
{
    private final static String PACKAGE_NAME_ANT_RADIO_SERVICE = "com.dsi.ant.service.socket";
    private final static String PACKAGE_NAME_ANT_USB_SERVICE   = "com.dsi.ant.usbservice";

    /**
     * Opens the application store at the details page of the given package name.
     */
    private static void goToStore(Context context, String packageName)
    {
        // The market scheme needs an installed store app. Without one, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Lets this start from a non-Activity context, such as an application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Open store page for the ANT Radio Service.
     */
    public static void getAntRadioService(Context context)
    {
        goToStore(context,
                PACKAGE_NAME_ANT_RADIO_SERVICE);
    }

    /**
     * Open store page for the ANT USB Service.
     */
    public static void getAntUsbService(Context context)
    {
        goToStore(context,
                PACKAGE_NAME_ANT_USB_SERVICE);
    }
}
