// Stand-in for the ANT Android API's ChannelType.
package com.dsi.ant.message;

public enum ChannelType
{
    BIDIRECTIONAL_SLAVE
}
