// Stand-in for the ANT Android API's ParcelUnpacker: reads the length written by ParcelPacker, and
// on finish() moves the parcel to the end of that frame, past any fields left unread.
package com.dsi.ant.channel.ipc.utility;

import android.os.Parcel;

public class ParcelUnpacker
{
    private final Parcel mParcel;
    private final int mEndPosition;

    public ParcelUnpacker(Parcel in)
    {
        mParcel = in;
        final int length = in.readInt();
        mEndPosition = in.dataPosition() + length;
    }

    public void finish()
    {
        mParcel.setDataPosition(mEndPosition);
    }
}
