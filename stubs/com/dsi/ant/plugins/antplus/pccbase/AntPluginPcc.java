// Stand-in for the ANT+ plugin library's AntPluginPcc: access to one device through the ANT+
// plugin service. There is no plugin service here: access is granted at once (the result comes on
// the main thread), and a test hands the subscribed receivers their data (getSubscriber).
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AntPluginPcc
{
    private static final String PACKAGE_NAME_ANT_PLUS_PLUGINS = "com.dsi.ant.plugins.antplus";

    public interface IDeviceStateChangeReceiver
    {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc>
    {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    /**
     * Stand-in: the pccs granted and not yet released, so a test can reach them.
     */
    public static final List<AntPluginPcc> GRANTED = new CopyOnWriteArrayList<>();

    private final Map<Class<?>, Object> mSubscribers = new HashMap<>();

    private DeviceState mDeviceState = DeviceState.TRACKING;

    /**
     * The installed ANT+ plugins' version name, or null when they are not installed.
     */
    public static String getInstalledPluginsVersionString(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(PACKAGE_NAME_ANT_PLUS_PLUGINS, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    protected static <T extends AntPluginPcc> void grantAccess(final T pcc, final IPluginAccessResultReceiver<T> resultReceiver)
    {
        GRANTED.add(pcc);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, pcc.getCurrentDeviceState());
            }
        });
    }

    protected <T> void subscribe(Class<T> receiverType, T receiver)
    {
        synchronized (mSubscribers)
        {
            mSubscribers.put(receiverType, receiver);
        }
    }

    /**
     * Stand-in: the receiver last subscribed for that event, or null.
     */
    public <T> T getSubscriber(Class<T> receiverType)
    {
        synchronized (mSubscribers)
        {
            return receiverType.cast(mSubscribers.get(receiverType));
        }
    }

    public DeviceState getCurrentDeviceState()
    {
        return mDeviceState;
    }

    public void releaseAccess()
    {
        mDeviceState = DeviceState.CLOSED;
        GRANTED.remove(this);
    }

    protected String getPluginPrintableName()
    {
        return getClass().getSimpleName();
    }

    protected int getRequiredServiceVersionForBind()
    {
        return 0;
    }

    protected Intent getServiceBindIntent()
    {
        return null;
    }

    protected void handlePluginEvent(Message message)
    {
    }
}
