// Stand-in for the ANT+ plugin library's EventFlag: flags that come with a plugin event. The
// callers only pass empty sets of them.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag
{
}
