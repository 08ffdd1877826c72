// Stand-in for the ANT Radio Service's AntAdapterProvider: describes the one built-in adapter,
// which can scan in the background.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import java.util.Collection;
import java.util.Collections;

public class AntAdapterProvider
{
    public Collection<AdapterInfo> getAdaptersInfo(Context context) throws RemoteException, ChannelNotAvailableException
    {
        Capabilities capabilities = new Capabilities();
        capabilities.supportBackgroundScanning(true);
        return Collections.singletonList(new AdapterInfo("STAND-IN", capabilities, true, false));
    }
}
