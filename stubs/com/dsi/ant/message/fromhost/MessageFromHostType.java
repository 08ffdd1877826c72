// Stand-in for the ANT Android API's MessageFromHostType: the kind of a command sent to the ANT
// adapter. The callers name no constant.
package com.dsi.ant.message.fromhost;

public enum MessageFromHostType
{
}
