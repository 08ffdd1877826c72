package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Stand-in for the ANT+ plugin library's RequestStatus: how a request to a device ended.
 */
public enum RequestStatus
{
    SUCCESS
}
