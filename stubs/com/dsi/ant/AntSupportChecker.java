// Stand-in for the ANT Android API's AntSupportChecker: whether the phone has ANT built in (a
// system feature), or an add-on adapter through the ANT USB Service.
package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

public class AntSupportChecker
{
    private static final String FEATURE_ANT = "com.dsi.ant.antradio_library";
    private static final String PACKAGE_NAME_ANT_USB_SERVICE = "com.dsi.ant.usbservice";

    public static boolean hasAntFeature(Context context)
    {
        return context.getPackageManager().hasSystemFeature(FEATURE_ANT);
    }

    public static boolean hasAntAddOn(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME_ANT_USB_SERVICE, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
