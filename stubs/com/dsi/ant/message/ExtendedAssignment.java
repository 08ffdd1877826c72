// Stand-in for the ANT Android API's ExtendedAssignment: extra features asked for when a channel
// is assigned.
package com.dsi.ant.message;

public class ExtendedAssignment
{
    private boolean mBackgroundScanning;

    public void enableBackgroundScanning()
    {
        mBackgroundScanning = true;
    }
}
