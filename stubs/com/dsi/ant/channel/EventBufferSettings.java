package com.dsi.ant.channel;

/**
 * Stand-in for the ANT Android API's EventBufferSettings, which the callers only log.
 */
public class EventBufferSettings
{
}
