// Stand-in for the ANT+ plugin library's RequestAccessResult.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult
{
    SUCCESS
}
