package com.dsi.ant.channel;

/**
 * Stand-in for the ANT Android API's UnsupportedFeatureException: the adapter lacks an asked-for
 * feature.
 */
public class UnsupportedFeatureException extends Exception
{
}
