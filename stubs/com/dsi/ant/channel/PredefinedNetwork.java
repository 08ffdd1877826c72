package com.dsi.ant.channel;

/**
 * Stand-in for the ANT Android API's PredefinedNetwork: the networks a channel can be acquired on
 * without a network key of one's own.
 */
public enum PredefinedNetwork
{
    PUBLIC,
    ANT_PLUS_1
}
