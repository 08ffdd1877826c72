// Stand-in for the ANT Android API's ParcelPacker: frames what is written to a parcel between
// construction and finish() with its length, so a reader of an older layout can skip fields it
// does not know (see ParcelUnpacker).
package com.dsi.ant.channel.ipc.utility;

import android.os.Parcel;

public class ParcelPacker
{
    private final Parcel mParcel;
    private final int mLengthPosition;

    public ParcelPacker(Parcel out)
    {
        mParcel = out;
        mLengthPosition = out.dataPosition();
        out.writeInt(0); // length, filled in by finish()
    }

    public void finish()
    {
        final int end = mParcel.dataPosition();
        mParcel.setDataPosition(mLengthPosition);
        mParcel.writeInt(end - mLengthPosition - 4);
        mParcel.setDataPosition(end);
    }
}
