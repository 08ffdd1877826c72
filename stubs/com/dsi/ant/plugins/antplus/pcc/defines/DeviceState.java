// Stand-in for the ANT+ plugin library's DeviceState: the state of the link to a device.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState
{
    DEAD,
    CLOSED,
    SEARCHING,
    TRACKING,
    UNRECOGNIZED
}
