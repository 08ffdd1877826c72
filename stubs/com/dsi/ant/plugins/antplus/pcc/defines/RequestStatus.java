// Stand-in for the ANT+ plugin library's RequestStatus: how a request to a device ended.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus
{
    SUCCESS
}
