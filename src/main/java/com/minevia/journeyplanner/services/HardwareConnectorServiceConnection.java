/*
 * Subclasses call bind with a Context, which starts the service if needed (BIND_AUTO_CREATE) and
 * keeps the Context for unbind. Android then calls onServiceConnected, which stores the service
 * and hands it to the subclass hook. getHardwareConnectorService returns null before that, and
 * after unbind or a disconnect.
 */
package com.minevia.journeyplanner.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a HardwareConnectorService and tells the subclass once it is connected.
 */
public abstract class HardwareConnectorServiceConnection implements ServiceConnection {

    private Context mContext;

    private HardwareConnectorService mService;

    protected abstract void onHardwareConnectorServiceConnected(HardwareConnectorService service);

    public void bind(Context context) {
        mContext = context;
        context.bindService(new Intent(context, HardwareConnectorService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * mContext is cleared, so a second unbind, or one before bind, does not reach unbindService.
     */
    public void unbind() {
        if (mContext != null) {
            mContext.unbindService(this);
            mContext = null;
        }
        mService = null;
    }

    public HardwareConnectorService getHardwareConnectorService() {
        return mService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = ((HardwareConnectorService.LocalBinder) binder).getService();
        onHardwareConnectorServiceConnected(mService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
}
