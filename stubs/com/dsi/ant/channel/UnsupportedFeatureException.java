// Stand-in for the ANT Android API's UnsupportedFeatureException: the adapter lacks an asked-for
// feature.
package com.dsi.ant.channel;

public class UnsupportedFeatureException extends Exception
{
}
