package com.dsi.ant.message;

/**
 * Stand-in for the ANT Android API's LowPrioritySearchTimeout.
 */
public enum LowPrioritySearchTimeout
{
    TEN_SECONDS
}
