// Stand-in for the ANT Android API's Capabilities: the features an adapter offers or a channel
// asks for.
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class Capabilities implements Parcelable
{
    private boolean mBackgroundScanning;

    public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>()
    {
        @Override
        public Capabilities createFromParcel(Parcel in)
        {
            Capabilities capabilities = new Capabilities();
            capabilities.mBackgroundScanning = in.readInt() != 0;
            return capabilities;
        }

        @Override
        public Capabilities[] newArray(int size)
        {
            return new Capabilities[size];
        }
    };

    public void supportBackgroundScanning(boolean supported)
    {
        mBackgroundScanning = supported;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes only the background scanning flag, as one int; the real class parcels more
        // features.
        dest.writeInt(mBackgroundScanning ? 1 : 0);
    }
}
