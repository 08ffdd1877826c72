// Stand-in for the ANT Android API's PredefinedNetwork: the networks a channel can be acquired on
// without a network key of one's own.
package com.dsi.ant.channel;

public enum PredefinedNetwork
{
    PUBLIC,
    ANT_PLUS_1
}
