// Stand-in for the ANT Android API's LowPrioritySearchTimeout.
package com.dsi.ant.message;

public enum LowPrioritySearchTimeout
{
    TEN_SECONDS
}
