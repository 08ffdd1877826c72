// Stand-in for the ANT Android API's AntService: binding to the ANT Radio Service and its
// providers. The providers are the stand-ins of com.dsi.ant.channel, whatever binder is given.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.UnsupportedFeatureException;

public class AntService
{
    private static final String PACKAGE_NAME_ANT_RADIO_SERVICE = "com.dsi.ant.service.socket";

    private final AntChannelProvider mChannelProvider = new AntChannelProvider();
    private final AntAdapterProvider mAdapterProvider = new AntAdapterProvider();

    public AntService(IBinder binder)
    {
    }

    public static boolean bindService(Context context, ServiceConnection connection)
    {
        Intent intent = new Intent().setPackage(PACKAGE_NAME_ANT_RADIO_SERVICE);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The installed ANT Radio Service's version name, or null when it is not installed.
     */
    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(PACKAGE_NAME_ANT_RADIO_SERVICE, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public AntChannelProvider getChannelProvider() throws RemoteException
    {
        return mChannelProvider;
    }

    public AntAdapterProvider getAdapterProvider() throws RemoteException, UnsupportedFeatureException
    {
        return mAdapterProvider;
    }
}
