// Stand-in for the ANT Android API's EventBufferSettings, which the callers only log.
package com.dsi.ant.channel;

public class EventBufferSettings
{
}
