// Stand-in for the ANT Android API's IAntAdapterEventHandler: adapter-wide events.
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

public interface IAntAdapterEventHandler
{
    void onBackgroundScanStateChange(BackgroundScanState backgroundScanState);

    void onBurstStateChange(BurstState burstState);

    void onEventBufferSettingsChange(EventBufferSettings eventBufferSettings);

    void onLibConfigChange(LibConfig libConfig);
}
