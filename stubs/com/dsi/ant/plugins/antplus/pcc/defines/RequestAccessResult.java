package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Stand-in for the ANT+ plugin library's RequestAccessResult.
 */
public enum RequestAccessResult
{
    SUCCESS
}
